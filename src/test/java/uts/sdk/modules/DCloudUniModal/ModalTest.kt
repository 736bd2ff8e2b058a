/*
 * Shows modals through the bridge on a bare engine page, then acts as the modal page's script via
 * SystemPageEngine: it reads the options from the page URL, renders the page's shared data and
 * emits the page's answer. record() turns every answer into one line of text in results. Each test
 * then compares a whole ordered record of success, fail and hide answers.
 */
package uts.sdk.modules.DCloudUniModal

import io.dcloud.uniapp.IUniError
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

/** uni.showModal/hideModal as the JS side calls them (`_uni-modal`); the test plays the modal page's script. */
@RunWith(RobolectricTestRunner::class)
class ModalTest {
    private val results = ArrayList<String>()

    /**
     * Answers are told apart by type: ShowModalSuccess first, then any IUniError, and anything
     * else must be a HideModalSuccess or the cast fails.
     */
    private fun record(id: Int) = UTSCallback({ args ->
        results.add(when (val r = args[0]) {
            is ShowModalSuccess -> "${r.errMsg} confirm=${r.confirm} cancel=${r.cancel} content=${r.content}"
            is IUniError -> "${r.errMsg} ${r.errCode}"
            else -> (r as HideModalSuccess).errMsg
        })
    }, id)

    /**
     * showModal answers the PageDialog it opened; later calls use it as the page that answers or
     * is closed.
     */
    private fun showModal(vararg options: Pair<String, Any?>) =
        UTSBridge.invokeUTSMethod("_uni-modal", 18, arrayOf(UTSJSONObject(mapOf(*options, "success" to record(1))))) as PageDialog

    private fun hideModal(vararg options: Pair<String, Any?>) {
        UTSBridge.invokeUTSMethod("_uni-modal", 19, arrayOf(UTSJSONObject(mapOf(*options, "success" to record(2), "fail" to record(3)))))
        Engine.idle()
    }

    @Test
    fun aModalShowsItsOptionsAndAnswersTheConfirmTap() {
        val page = Engine.start()
        val modal = showModal("title" to "Delete?", "content" to "It cannot be undone", "confirmText" to "Delete")
        Engine.idle()
        assertTrue(modal.dialog!!.isShowing)
        assertEquals(page, modal.parentPage)
        val options = SystemPageEngine.optionsOf(modal)
        // The one-letter field names are used as they stand; most values come from the parsed
        // options, so the text check covers what showModal passed on.
        SystemPageEngine.render(modal, "UniUniModalPageSharedData", "a" to true, "b" to options["title"], "e" to true,
            "g" to options["content"], "h" to options["showCancel"], "k" to "Cancel", "s" to options["confirmText"])
        // "Cancel" is supplied directly to the render rather than taken from the options.
        assertEquals(listOf("Delete?", "It cannot be undone", "Cancel", "Delete"), SystemPageEngine.texts(modal))

        SystemPageEngine.answer(modal, "success", UTSJSONObject(mapOf("confirm" to true, "cancel" to false)))
        // content is null because the answer to a non-editable modal carried none.
        assertEquals(listOf("showModal:ok confirm=true cancel=false content=null"), results)
        // Answering success also destroys the modal page.
        assertTrue(modal.destroyed.get())
    }

    @Test
    fun anEditableModalAnswersItsTextAndACancelTapIsNoConfirm() {
        Engine.start()
        val editable = showModal("title" to "Name", "editable" to true)
        assertEquals(true, SystemPageEngine.optionsOf(editable)["editable"])
        SystemPageEngine.answer(editable, "success", UTSJSONObject(mapOf("confirm" to true, "content" to "Ada")))
        val plain = showModal("title" to "Leave?")
        SystemPageEngine.answer(plain, "success", UTSJSONObject(mapOf("confirm" to false, "cancel" to true)))
        assertEquals(listOf("showModal:ok confirm=true cancel=false content=Ada", "showModal:ok confirm=false cancel=true content=null"), results)
    }

    @Test
    fun hideModalClosesTheGivenOrTheTopModalWhichAnswersCancel() {
        Engine.start()
        val first = showModal("title" to "First")
        val second = showModal("title" to "Second")
        // Without modalPage the most recently shown modal closes; it answers its own showModal
        // with cancel=true before hideModal answers ok.
        hideModal()
        assertTrue(second.destroyed.get())
        assertFalse(first.destroyed.get())
        // modalPage closes a modal that is not on top.
        hideModal("modalPage" to first)
        assertTrue(first.destroyed.get())
        // With no modal left, hideModal goes to fail, recorded as its message and code 1002.
        hideModal()
        assertEquals(listOf("showModal:ok confirm=false cancel=true content=null", "hideModal:ok") +
            listOf("showModal:ok confirm=false cancel=true content=null", "hideModal:ok", "hideModal:fail no modal page to close 1002"), results)
    }
}
