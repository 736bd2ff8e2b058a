/*
 * Opens and closes loading pages in two ways: through _uni-showLoading's bridge methods 12 and 13
 * with a callback object, and through the extapi showLoading and hideLoading functions. Each show
 * returns the PageDialog, and the tests inspect its dialog and destroyed flag after Engine.idle
 * has run posted work. Callbacks append errMsg, plus errCode for errors, to results.
 */
package uts.sdk.modules.DCloudUniShowLoading

import io.dcloud.uniapp.IUniError
import io.dcloud.uniapp.extapi.AsyncApiResult
import io.dcloud.uniapp.extapi.hideLoading
import io.dcloud.uniapp.extapi.showLoading
import io.dcloud.uniappxv.Engine
import io.dcloud.uniappxv.PageDialog
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.DCloudUniDialogPage.SystemPageEngine

/** uni.showLoading/hideLoading as the JS side calls them (`_uni-showLoading`) and as app code does (extapi). */
@RunWith(RobolectricTestRunner::class)
class ShowLoadingTest {
    private val results = ArrayList<String>()

    private fun record(id: Int) = UTSCallback({ args ->
        results.add((args[0] as AsyncApiResult).errMsg + ((args[0] as? IUniError)?.let { " ${it.errCode}" } ?: ""))
    }, id)

    @Test
    fun aLoadingPageShowsItsTitleUntilHidden() {
        Engine.start()
        val loading = UTSBridge.invokeUTSMethod("_uni-showLoading", 12, arrayOf(UTSJSONObject(mapOf("title" to "Saving", "success" to record(1))))) as PageDialog
        Engine.idle()
        assertTrue(loading.dialog!!.isShowing)
        // Plays the page's script: the title from the page's options goes into shared data field
        // c, which the page shows as its one text.
        SystemPageEngine.render(loading, "UniShowLoadingPageSharedData", "b" to true, "c" to SystemPageEngine.optionsOf(loading)["title"])
        assertEquals(listOf("Saving"), SystemPageEngine.texts(loading))

        // hideLoading with no page given closes the loading page shown above.
        UTSBridge.invokeUTSMethod("_uni-showLoading", 13, arrayOf(UTSJSONObject(mapOf("success" to record(2)))))
        Engine.idle()
        assertTrue(loading.destroyed.get())
        assertEquals(listOf("showLoading:ok", "hideLoading:ok"), results)
    }

    @Test
    fun hideLoadingClosesTheGivenOrTheTopPageAndFailsWithNone() {
        Engine.start()
        // null options still open a page.
        val first = showLoading(null) as PageDialog
        val second = showLoading(ShowLoadingOptions(title = "Second")) as PageDialog
        // loadingPage picks which page to close, so the second page, opened later, stays.
        hideLoading(HideLoadingOptions(loadingPage = first))
        Engine.idle()
        assertTrue(first.destroyed.get())
        assertFalse(second.destroyed.get())
        // Without options, hide closes the remaining top page.
        hideLoading(null)
        Engine.idle()
        assertTrue(second.destroyed.get())
        // With no loading page left, fail gets code 1002.
        hideLoading(HideLoadingOptions(fail = { results.add("${it.errMsg} ${it.errCode}") }))
        assertEquals(listOf("hideLoading:fail no loading page to close 1002"), results)
    }
}
