package app.scan;

/**
 * 不含任何成员的空类。
 */
public final class ScanMarker {}
