// Stand-in for Umeng's common SDK configuration (com.umeng.commonsdk, not served): an analytics service; calls are accepted, nothing is sent.
package com.umeng.commonsdk;

import android.content.Context;
import com.umeng.commonsdk.listener.OnGetOaidListener;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;
    public static final int DEVICE_TYPE_BOX = 2;

    public static void preInit(Context context, String appKey, String channel) {}
    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {}
    public static void setLogEnabled(boolean enabled) {}
    public static void setProcessEvent(boolean enabled) {}
    public static void submitPolicyGrantResult(Context context, boolean granted) {}
    public static void enableImsiCollection(boolean enabled) {}
    public static void enableIccidCollection(boolean enabled) {}
    public static void enableImeiCollection(boolean enabled) {}
    public static void enableWiFiMacCollection(boolean enabled) {}

    /** No OAID provider here: the listener hears null. */
    public static void getOaid(Context context, OnGetOaidListener listener) {
        if (listener != null) listener.onGetOaid(null);
    }

    /** Nothing is registered with the service, so there is no UMID. */
    public static String getUMIDString(Context context) { return null; }
}
