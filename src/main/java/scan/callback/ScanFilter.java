/*
 * Declares an empty interface with no methods, serving only as a type.
 */
package scan.callback;

public interface ScanFilter {
}
