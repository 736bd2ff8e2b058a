/*
 * Tests `aimcbd-screen-orient` on the started launcher. Method 0 maps an orientation name to the
 * activity's requested orientation and answers true. Method 13, called after method 12 has been
 * given two numbers and a callback, answers true and leaves the window without FLAG_FULLSCREEN
 * once the looper has run for a second.
 */
package uts.sdk.modules.aimcbdScreenOrient

import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.WindowManager
import io.dcloud.uniappxv.UniAppActivity
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** aimcbd-screen-orient as the app's JavaScript calls it, on the app's launcher. */
@RunWith(RobolectricTestRunner::class)
class ScreenOrientTest {
    @Test
    fun theLockSetsTheActivitysRequestedOrientation() {
        val launcher = Robolectric.buildActivity(UniAppActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // "landscape" maps to SCREEN_ORIENTATION_LANDSCAPE.
        assertEquals(true, UTSBridge.invokeUTSMethod("aimcbd-screen-orient", 0, arrayOf("landscape")))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, launcher.requestedOrientation)
        // "portrait-secondary" maps to reverse portrait.
        assertEquals(true, UTSBridge.invokeUTSMethod("aimcbd-screen-orient", 0, arrayOf("portrait-secondary")))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, launcher.requestedOrientation)
    }

    @Test
    fun closingTheDocumentShowsTheSystemBarsAgain() {
        val launcher = Robolectric.buildActivity(UniAppActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // Method 12 gets 900, 700 and a callback that returns null; the idle after it lets
        // anything it posted run before method 13.
        UTSBridge.invokeUTSMethod("aimcbd-screen-orient", 12, arrayOf(900, 700, UTSCallback({ null }, 1)))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true, UTSBridge.invokeUTSMethod("aimcbd-screen-orient", 13, arrayOf()))
        // One second of looper time lets delayed window changes run before the flags are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Masking with FLAG_FULLSCREEN gives 0 only when that flag is cleared.
        assertEquals(0, launcher.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }
}
