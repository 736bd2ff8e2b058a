/*
 * Checks that `aimcbd-device-id` method 0 answers the Settings.Secure.ANDROID_ID value, which the
 * test writes through the launcher's content resolver after the app has started.
 */
package uts.sdk.modules.aimcbdDeviceId

import android.os.Looper
import android.provider.Settings
import io.dcloud.uniappxv.UniAppActivity
import io.dcloud.uts.UTSBridge
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** aimcbd-device-id as the app's JavaScript calls it, registered at the app's start. */
@RunWith(RobolectricTestRunner::class)
class DeviceIdTest {
    @Test
    fun theStableDeviceIdIsTheAndroidId() {
        val launcher = Robolectric.buildActivity(UniAppActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // Written after start-up, so the matching answer shows the value is read when method 0 is
        // called.
        Settings.Secure.putString(launcher.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        assertEquals("9774d56d682e549c", UTSBridge.invokeUTSMethod("aimcbd-device-id", 0, arrayOf("any")))
    }
}
