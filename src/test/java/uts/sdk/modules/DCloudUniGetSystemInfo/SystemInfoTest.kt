/*
 * Calls the sync and async system-info methods through the bridge on a Robolectric device of
 * 400×800 dp at xhdpi, and checks the answers against that configuration and the OS build.
 */
package uts.sdk.modules.DCloudUniGetSystemInfo

import android.os.Build
import android.os.Looper
import io.dcloud.uniappxv.UniAppActivity
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uO
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** _uni-getSystemInfo as the JS side calls it, on a 400×800 dp screen at density 2. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class SystemInfoTest {
    @Test
    fun answersTheRunningActivitysScreenAndTheOsVersion() {
        Robolectric.buildActivity(UniAppActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val info = UTSBridge.invokeUTSMethod("_uni-getSystemInfo", 1, arrayOf()) as GetSystemInfoResult
        // Sizes are in dp: xhdpi is density 2, so 800×1600 physical pixels divide down to 400×800.
        assertEquals(400, info.screenWidth)
        assertEquals(800, info.screenHeight)
        assertEquals(2f, info.devicePixelRatio)
        assertEquals(Build.VERSION.RELEASE, info.osVersion)
        // The qualifiers ask for no night mode, so the theme answers light.
        assertEquals("light", info.osTheme)

        var async: GetSystemInfoResult? = null
        // The async form takes one options object; async is read right after the call, so its
        // success has to fire before invokeUTSMethod returns.
        UTSBridge.invokeUTSMethod("_uni-getSystemInfo", 0, arrayOf(_uO("success" to UTSCallback({ async = it[0] as GetSystemInfoResult }, 1))))
        assertEquals(400, async!!.windowWidth)
    }
}
