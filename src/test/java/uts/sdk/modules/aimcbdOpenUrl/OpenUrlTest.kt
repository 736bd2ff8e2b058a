/*
 * Tests `aimcbd-open-url`. Method 0 trims the URL, starts a chooser that wraps an ACTION_VIEW
 * intent for it from the launcher and answers true; it answers false for a blank string. Method 1
 * takes a callback, an id and a URL, and in this setup answers null with an error message through
 * the callback.
 */
package uts.sdk.modules.aimcbdOpenUrl

import android.content.Intent
import android.os.Looper
import io.dcloud.uniappxv.UniAppActivity
import io.dcloud.uts.UTSBridge
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** aimcbd-open-url as the app's JavaScript calls it, with the app's launcher as the current activity. */
@RunWith(RobolectricTestRunner::class)
class OpenUrlTest {
    private fun call(methodId: Int, vararg args: Any?) = UTSBridge.invokeUTSMethod("aimcbd-open-url", methodId, arrayOf(*args))

    @Test
    fun anExternalUrlOpensInAChosenBrowserAndABlankOneIsRefused() {
        val launcher = Robolectric.buildActivity(UniAppActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The surrounding spaces are trimmed: the VIEW intent's data below has none.
        assertEquals(true, call(0, " https://example.com/a "))
        val chooser = shadowOf(launcher).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The VIEW intent is read from the chooser's EXTRA_INTENT with the typed, deprecated
        // getParcelableExtra.
        @Suppress("DEPRECATION") val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://example.com/a", view.dataString)
        // A string of only whitespace answers false.
        assertEquals(false, call(0, "  "))
    }

    @Test
    fun weChatCustomerServiceFailsWithoutTheOpenSdk() {
        Robolectric.buildActivity(UniAppActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val answers = ArrayList<Pair<Any?, Any?>>()
        // The list is checked right after the call with no idling, so the error answer arrives
        // within the call.
        call(1, { res: Any?, err: Any? -> answers.add(res to err) }, "ww123", "https://work.weixin.qq.com/kfid/x")
        assertEquals(listOf(null to "open wechat customer service failed"), answers)
    }
}
