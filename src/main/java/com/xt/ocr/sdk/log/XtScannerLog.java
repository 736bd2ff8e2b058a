/*
 * Static wrapper over Android logging that tags each message with a fixed prefix plus the caller's
 * class name. Only debug output is gated by a global switch set through setEnable; warnings,
 * errors and exceptions are always written.
 */
package com.xt.ocr.sdk.log;

import android.util.Log;

public class XtScannerLog {
    /** if output log */
    private static boolean ENABLE = true;
    private static final String TAG = "TAG-" + "XtScannerLog";

    public static void d(Class<?> callClass, String info) {
        if (ENABLE) {
            Log.d(TAG + "-" + callClass.getName(), info);
        }
    }

    public static void e(Class<?> callClass, String info) {
        Log.e(TAG + "-" + callClass.getName(), info);
    }

    public static void printException(Class<?> callClass, Exception e) {
        e.printStackTrace();
        Log.e(TAG + "-" + callClass.getName(), "e:" + e.getLocalizedMessage());
    }

    public static void setEnable(boolean enable) {
        ENABLE = enable;
    }

    public static void w(Class<?> callClass, String info) {
        Log.w(TAG + "-" + callClass.getName(), info);
    }
}
