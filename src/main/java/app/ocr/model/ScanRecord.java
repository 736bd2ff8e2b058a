/*
 * Holds a record's position and done flag, plus a shared id counter.
 */
package app.ocr.model;

/**
 * OCR 扫描记录
 */
public final class ScanRecord {
    public static volatile int nextId = 1;
    public int position;
    public boolean done;
}
