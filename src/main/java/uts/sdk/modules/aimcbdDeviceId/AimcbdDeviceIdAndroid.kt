package uts.sdk.modules.aimcbdDeviceId

import android.content.Context
import android.provider.Settings

/** The device's Android ID (Settings.Secure), the module's stable id. */
object AimcbdDeviceIdAndroid {
    @JvmStatic
    fun readAndroidId(context: Context): String? =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
}
