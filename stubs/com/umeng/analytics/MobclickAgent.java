// Stand-in for Umeng's analytics agent (com.umeng.analytics, not served): an analytics service; calls are accepted, nothing is sent.
package com.umeng.analytics;

import android.content.Context;
import java.util.Map;

public class MobclickAgent {
    public enum PageMode { AUTO, MANUAL }

    private static PageMode pageMode = PageMode.AUTO;

    /**
     * In Umeng's SDK, MANUAL collects pages through onPageStart/onPageEnd; both are empty here.
     */
    public static void setPageCollectionMode(PageMode mode) { pageMode = mode; }
    public static void onKillProcess(Context context) {}
    public static void onProfileSignIn(String id) {}
    public static void onProfileSignIn(String provider, String id) {}
    public static void onProfileSignOff() {}
    public static void userProfileMobile(String mobile) {}
    public static void userProfileEMail(String email) {}
    public static void userProfile(String type, String value) {}
    public static void onPageStart(String page) {}
    public static void onPageEnd(String page) {}
    public static void onEvent(Context context, String eventId) {}
    public static void onEventObject(Context context, String eventId, Map<String, Object> values) {}
}
