/*
 * Declares an empty interface that AnalyzerListener implements.
 */
package scan.engine;

public interface AnalyzerHook {
}
