/*
 * Implements the empty AnalyzerHook with a no-op constructor and no state.
 */
package scan.engine;

public final class AnalyzerListener implements AnalyzerHook{

    public AnalyzerListener(){

    }

}
