/*
 * Calls _uni-prompt's showToast (method 0) and hideToast (method 1) through the bridge on the
 * started engine and inspects the result. The result is either shownToast, a view the module adds
 * to the activity's decor view, or the platform Toast seen through ShadowToast. Callbacks append
 * errMsg, plus errCode for errors, to results, and each test ends by checking the answers in call
 * order.
 */
package uts.sdk.modules.DCloudUniPrompt

import android.graphics.drawable.BitmapDrawable
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import io.dcloud.uniapp.IUniError
import io.dcloud.uniapp.extapi.AsyncApiResult
import io.dcloud.uniappxv.Engine
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** uni.showToast/hideToast as the JS side calls them (`_uni-prompt`), on the started app's activity. */
@RunWith(RobolectricTestRunner::class)
class PromptTest {
    private val results = ArrayList<String>()

    private fun record(id: Int) = UTSCallback({ args ->
        results.add((args[0] as AsyncApiResult).errMsg + ((args[0] as? IUniError)?.let { " ${it.errCode}" } ?: ""))
    }, id)

    /**
     * Only success and fail are passed; there is no complete callback.
     */
    private fun call(methodId: Int, vararg options: Pair<String, Any?>) =
        UTSBridge.invokeUTSMethod("_uni-prompt", methodId, arrayOf(UTSJSONObject(mapOf(*options, "success" to record(1), "fail" to record(2)))))

    /**
     * Collects the text of every TextView in the tree depth-first, so the order follows the child
     * order of each group.
     */
    private fun texts(view: android.view.View): List<String> =
        if (view is TextView) listOf(view.text.toString()) else (view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } } ?: emptyList()

    @Test
    fun aToastShowsOverTheActivityForItsDurationAndTakesTouchesUnderAMask() {
        Engine.start()
        val decor = Engine.launcher.get().window.decorView as ViewGroup
        // The asserts below expect the toast still attached after one Engine.idle and gone after
        // two more, so the 3000 ms duration controls when it is removed.
        call(0, "title" to "Saved", "mask" to true, "duration" to 3000)
        val toast = shownToast!!
        assertSame(decor, toast.parent)
        // With no icon given, the first text is the default icon's character, followed by the
        // title.
        assertEquals(listOf("\u2713", "Saved"), texts(toast))
        // With mask true the toast view is clickable, so it takes touches instead of the views
        // under it.
        assertTrue(toast.isClickable)
        Engine.idle()
        assertSame(decor, toast.parent)
        Engine.idle()
        Engine.idle()
        assertNull(toast.parent)
        assertEquals(listOf("showToast:ok"), results)
    }

    @Test
    fun aToastShowsItsImageFromTheAppsWww() {
        Engine.start()
        call(0, "title" to "Logo", "image" to "/static/logo.png")
        val image = (shownToast!!.getChildAt(0) as ViewGroup).getChildAt(0) as ImageView
        // The image path is resolved in the app's www folder; a width of 8 checks that this
        // asset's bitmap was decoded.
        assertEquals(8, (image.drawable as BitmapDrawable).bitmap.width)
    }

    @Test
    fun hideToastHidesTheShownToastTheSystemOneWithAllTypeAndFailsWithNone() {
        Engine.start()
        // icon none still shows the module's own view, and the hideToast right after removes it.
        call(0, "title" to "Working", "icon" to "none")
        call(1)
        assertNull(shownToast)
        // position bottom shows a platform Toast instead; the plain hideToast then fails with
        // 1002, and only the allType call cancels it.
        call(0, "title" to "At the bottom", "position" to "bottom")
        assertEquals("At the bottom", ShadowToast.getTextOfLatestToast())
        call(1)
        call(1, "allType" to true)
        assertTrue(shadowOf(ShadowToast.getLatestToast()).isCancelled)
        assertEquals(listOf("showToast:ok", "hideToast:ok", "showToast:ok", "hideToast:fail no toast to hide 1002", "hideToast:ok"), results)
    }
}
