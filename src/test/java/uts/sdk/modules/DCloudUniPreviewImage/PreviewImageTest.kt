/*
 * Calls _uni-previewImage method 0 to open a preview and method 1 to close it, then plays the
 * preview page's script through SystemPageEngine by rendering its shared data and sending
 * long-press answers back. Every callback appends one string to results, and each test checks the
 * whole order at the end: the API call's own success or fail, its complete, then the
 * longPressActions callbacks.
 */
package uts.sdk.modules.DCloudUniPreviewImage

import io.dcloud.uniapp.IUniError
import io.dcloud.uniappxv.Engine
import io.dcloud.uniappxv.PageDialog
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.DCloudUniDialogPage.SystemPageEngine

/** uni.previewImage/closePreviewImage as the JS side calls them (`_uni-previewImage`); the test plays the preview's script. */
@RunWith(RobolectricTestRunner::class)
class PreviewImageTest {
    private val results = ArrayList<String>()

    /**
     * Turns each result into one line: errors become message plus code, a long-press success
     * becomes its tapIndex and index, and the success types give their errMsg; any other type
     * fails the cast.
     */
    private fun record(id: Int) = UTSCallback({ args ->
        results.add(when (val r = args[0]) {
            is IUniError -> "${r.errMsg} ${r.errCode}"
            is LongPressActionsSuccessResult -> "long press ${r.tapIndex} on ${r.index}"
            is PreviewImageSuccess -> r.errMsg
            else -> (r as ClosePreviewImageSuccess).errMsg
        })
    }, id)

    /**
     * success, fail and complete use callback ids 1, 2 and 5; the first test gives ids 3 and 4 to
     * longPressActions.
     */
    private fun call(methodId: Int, vararg options: Pair<String, Any?>) = UTSBridge.invokeUTSMethod("_uni-previewImage", methodId,
        arrayOf(UTSJSONObject(mapOf(*options, "success" to record(1), "fail" to record(2), "complete" to UTSCallback({ results.add("complete") }, 5)))))

    @Test
    fun aPreviewOpensAtTheCurrentImageAndAnswersItsLongPressActions() {
        Engine.start()
        val urls = UTSArray(listOf("/static/a.png", "/static/b.png", "/static/c.png"))
        val actions = UTSJSONObject(mapOf("itemList" to UTSArray(listOf("Save")), "success" to record(3), "fail" to record(4)))
        // current is given as a url, and the preview's options store its index in urls, which is 1
        // here.
        val preview = call(0, "urls" to urls, "current" to "/static/b.png", "longPressActions" to actions) as PageDialog
        Engine.idle()
        assertTrue(preview.dialog!!.isShowing)
        val options = SystemPageEngine.optionsOf(preview)
        assertEquals(1, options["current"])
        // Plays the page's script: e is current+1 over the url count, so 1+1 and 3 give 2/3, the
        // one text the page then shows.
        SystemPageEngine.render(preview, "UniPreviewImagePageSharedData", "d" to true, "e" to "${options["current"] as Int + 1}/${(options["urls"] as UTSArray<*>).size}")
        assertEquals(listOf("2/3"), SystemPageEngine.texts(preview))

        // A longPress answer reaches the longPressActions success callback, and longPressCancel
        // reaches its fail with code 1, as the expected list shows.
        SystemPageEngine.answer(preview, "longPress", UTSJSONObject(mapOf("tapIndex" to 0, "index" to 1)))
        SystemPageEngine.answer(preview, "longPressCancel")
        call(1)
        Engine.idle()
        assertTrue(preview.destroyed.get())
        // longPressActions adds no complete line; only the previewImage and closePreviewImage
        // calls add 'complete'.
        assertEquals(listOf("previewImage:ok", "complete", "long press 0 on 1", "longPressActions:fail cancel 1", "closePreviewImage:ok", "complete"), results)
    }

    @Test
    fun noUrlsOrNoPreviewToCloseFail() {
        Engine.start()
        // An empty urls array returns null instead of a page and fails with code 1003; the close
        // that follows fails with 1002 because no preview is open.
        assertNull(call(0, "urls" to UTSArray<String>()))
        call(1)
        Engine.idle()
        assertEquals(listOf("previewImage:fail urls is empty 1003", "complete", "closePreviewImage:fail no preview page to close 1002", "complete"), results)
    }
}
