/*
 * Sets and reads brightness and keep-screen-on through _uni-screenBrightness, checking the started
 * activity's window attributes. call() passes success and fail callbacks that both store their
 * argument in answer, then idles the main looper so work posted there is done before the asserts.
 */
package uts.sdk.modules.DCloudUniScreenBrightness

import android.os.Looper
import android.view.WindowManager
import io.dcloud.uniappxv.UniAppActivity
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** _uni-screenBrightness as the JS side calls it, on the started app's window. */
@RunWith(RobolectricTestRunner::class)
class ScreenBrightnessTest {
    private var answer: Any? = null
    private fun call(methodId: Int, vararg options: Pair<String, Any?>) {
        val callbacks = arrayOf("success" to UTSCallback({ answer = it[0] }, 1), "fail" to UTSCallback({ answer = it[0] }, 2))
        UTSBridge.invokeUTSMethod("_uni-screenBrightness", methodId, arrayOf(_uO(*options, *callbacks)))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun brightnessAndKeepScreenOnGoToTheCurrentWindow() {
        val launcher = Robolectric.buildActivity(UniAppActivity::class.java).setup().get()
        // 0.25 is written to the window's screenBrightness as a float, and method 1 reads the same
        // value back.
        call(0, "value" to 0.25)
        assertEquals(0.25f, launcher.window.attributes.screenBrightness)
        call(1)
        assertEquals(0.25f, (answer as GetScreenBrightnessSuccess).value)
        // A value above 1 is rejected, and fail gets INVALID_VALUE_CODE.
        call(0, "value" to 1.5)
        assertEquals(INVALID_VALUE_CODE, (answer as SetScreenBrightnessFail).errCode)
        call(2, "keepScreenOn" to true)
        // keepScreenOn true shows up as FLAG_KEEP_SCREEN_ON set in the window flags.
        assertTrue(launcher.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }
}
