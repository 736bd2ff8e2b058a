/*
 * Calls the action sheet module through UTSBridge by module name and method number, 8 to show and
 * 9 to hide, as the script side does. Each success or fail callback writes one line into results.
 * The first test builds the sheet's shared data from the options the dialog was opened with,
 * renders it, and finishes the call with SystemPageEngine.answer. The second test checks that both
 * the cancel answer and the hide call fail with cancel.
 */
package uts.sdk.modules.DCloudUniActionSheet

import io.dcloud.uniapp.IUniError
import io.dcloud.uniapp.extapi.UniActionSheetPageSharedData_VFor0
import io.dcloud.uniappxv.Engine
import io.dcloud.uniappxv.PageDialog
import io.dcloud.uniappxv.shareddata.ExtApiSharedDataNativeFactory
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.shareddata.UniSharedDataRegistry
import io.dcloud.uniappxv.shareddata.UniSharedDataVFor
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.DCloudUniDialogPage.SystemPageEngine

/** uni.showActionSheet/hideActionSheet as the JS side calls them (`_uni-actionSheet`); the test plays the sheet's script. */
@RunWith(RobolectricTestRunner::class)
class ActionSheetTest {
    /**
     * One line per callback, "errMsg tapIndex" on success or "errMsg errCode" on failure, in the
     * order the callbacks arrive.
     */
    private val results = ArrayList<String>()

    /**
     * The call answers the PageDialog that shows the sheet; tests read its dialog and destroyed
     * state and pass it to SystemPageEngine.
     */
    private fun showActionSheet(vararg items: String) = UTSBridge.invokeUTSMethod("_uni-actionSheet", 8, arrayOf(UTSJSONObject(mapOf(
        "itemList" to UTSArray(items.toList()), "cancelText" to "Cancel",
        "success" to UTSCallback({ results.add("${(it[0] as ShowActionSheetSuccess).errMsg} ${(it[0] as ShowActionSheetSuccess).tapIndex}") }, 1),
        "fail" to UTSCallback({ results.add("${(it[0] as IUniError).errMsg} ${(it[0] as IUniError).errCode}") }, 2),
    )))) as PageDialog

    @Test
    fun anActionSheetShowsItsItemsAndAnswersTheTappedIndex() {
        Engine.start()
        val sheet = showActionSheet("Camera", "Album")
        Engine.idle()
        assertTrue(sheet.dialog!!.isShowing)
        // The item texts and cancel text are taken from the options the dialog was opened with,
        // not repeated here.
        val options = SystemPageEngine.optionsOf(sheet)
        val data = ExtApiSharedDataNativeFactory.createFromNative("UniActionSheetPageSharedData", sheet.pageId.toLong(), SystemPageEngine.options) as UniSharedDataPage
        data.nativePtr = 1L
        val id = UniSharedDataRegistry.register(data)
        val items = UniSharedDataRegistry.register(UniSharedDataVFor<UniActionSheetPageSharedData_VFor0>(data))
        // Each entry of itemList becomes a registered list item, with its text as both "a" and
        // "e", and is ready before the list itself is.
        UniSharedDataRegistry.setVForData(items, (options["itemList"] as UTSArray<*>).map { text ->
            UniSharedDataRegistry.register(ExtApiSharedDataNativeFactory.createFromNative("UniActionSheetPageSharedData_VFor0", data, SystemPageEngine.options)!!)
                .also { UniSharedDataRegistry.setData(it, "a", text); UniSharedDataRegistry.setData(it, "e", text); UniSharedDataRegistry.setReady(it) }
        }.toLongArray())
        UniSharedDataRegistry.setReady(items)
        UniSharedDataRegistry.setSharedData(id, "g", items)
        UniSharedDataRegistry.setData(id, "r", options["cancelText"])
        UniSharedDataRegistry.setReady(id)
        UniSharedDataRegistry.renderAsync(id, 1L)
        Engine.idle()
        assertEquals(listOf("Camera", "Album", "Cancel"), SystemPageEngine.texts(sheet))

        // Answering success with tapIndex 1 calls success with "showActionSheet:ok" and index 1,
        // and the dialog ends up destroyed.
        SystemPageEngine.answer(sheet, "success", UTSJSONObject(mapOf("tapIndex" to 1)))
        assertEquals(listOf("showActionSheet:ok 1"), results)
        assertTrue(sheet.destroyed.get())
    }

    @Test
    fun theCancelTapAndHidingTheSheetFailWithCancel() {
        Engine.start()
        val tapped = showActionSheet("One")
        // The first sheet is answered with cancel before the second opens; method 9 is then called
        // with no arguments while "Two" is showing.
        SystemPageEngine.answer(tapped, "cancel")
        val hidden = showActionSheet("Two")
        UTSBridge.invokeUTSMethod("_uni-actionSheet", 9, arrayOf())
        Engine.idle()
        assertTrue(tapped.destroyed.get() && hidden.destroyed.get())
        // Both paths report the same failure, errMsg "showActionSheet:fail cancel" with errCode 1.
        assertEquals(listOf("showActionSheet:fail cancel 1", "showActionSheet:fail cancel 1"), results)
    }
}
