// Stand-in for Umeng's APM/crash SDK (com.umeng.umcrash, not served): an analytics service; calls are accepted, nothing is sent.
package com.umeng.umcrash;

import android.content.Context;
import android.os.Bundle;

public class UMCrash {
    public static void setDebug(boolean debug) {}
    public static void enableANRLog(boolean enabled) {}
    public static void enableNativeLog(boolean enabled) {}
    public static void enableMemoryMonitor(boolean enabled) {}
    public static void enableKillProcessAfterCrash(boolean enabled) {}
    public static void setPaTimeoutTime(long millis) {}
    public static void initConfig(Bundle config) {}
    public static void init(Context context, String appKey, String channel) {}
    public static void addCustomInfo(String key, String value) {}
    public static void generateCustomLog(String log, String type) {}
}
