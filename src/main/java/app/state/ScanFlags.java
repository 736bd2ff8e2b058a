/*
 * Four shared readiness flags start false. set() raises all of them together, and no code here
 * lowers them again.
 */
package app.state;

/**
 * 状态标记
 */
public class ScanFlags {

    public static volatile boolean modelReady = false;
    public static volatile boolean recognizerReady = false;
    public static volatile boolean engineReady = false;
    public static volatile boolean resultReady = false;

    public static void set() {
        engineReady = true;
        modelReady = true;
        recognizerReady = true;
        resultReady = true;
    }
}
