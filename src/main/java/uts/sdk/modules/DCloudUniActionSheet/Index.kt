/*
 * Shows an action sheet as a built-in dialog page and turns its answers into the caller's
 * callbacks. showActionSheet passes the display options to the page, then reports a tapped item's
 * index through success and complete, or a cancel through fail and complete. Closing without an
 * answer also counts as cancel, and a page that cannot open reports code 1001. hideActionSheet
 * closes the top such page, which then ends through that call's closed handler.
 */
package uts.sdk.modules.DCloudUniActionSheet

import io.dcloud.uniapp.IUniError
import io.dcloud.uniapp.UniError
import io.dcloud.uniapp.extapi.AsyncApiResult
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject
import io.dcloud.uts._uO
import uts.sdk.modules.DCloudUniDialogPage.SystemDialogPage

// uni.showActionSheet/hideActionSheet: the sheet is the built-in dialog page uni-actionSheet
// (UniActionSheetPageSharedData renders it, an item per UniActionSheetPageSharedData_VFor0); its script answers an
// item's tap with `success` {tapIndex}, the cancel button's or the mask's with `cancel`.

open class Popover(open var top: Number, open var left: Number, open var width: Number, open var height: Number) : UTSObject()

open class ShowActionSheetOptions(
    open var title: String? = null,
    open var alertText: String? = null,
    open var itemList: UTSArray<String>,
    open var itemColor: String? = null,
    open var popover: Popover? = null,
    open var titleColor: String? = null,
    open var cancelText: String? = null,
    open var cancelColor: String? = null,
    open var backgroundColor: String? = null,
    open var success: ((success: ShowActionSheetSuccess) -> Any?)? = null,
    open var fail: ((fail: ShowActionSheetFail) -> Any?)? = null,
    open var complete: ((complete: Any?) -> Any?)? = null,
) : UTSObject()

interface ShowActionSheetSuccess : AsyncApiResult {
    var tapIndex: Number
}

open class ShowActionSheetSuccessImpl(override var tapIndex: Number, override var errMsg: String = "showActionSheet:ok") :
    UTSObject(), ShowActionSheetSuccess

interface ShowActionSheetFail : IUniError

/** 1: cancelled (the cancel button, the mask, or the sheet closed without a tap); 1001: the sheet did not open. */
val ActionSheetErrors: Map<Int, String> = mapOf(1 to "cancel", 1001 to "the action sheet page could not be opened")

/**
 * Defaults to code 1 with its cancel message; failWith builds the message from the same map, e.g.
 * code 1001 gives "showActionSheet:fail the action sheet page could not be opened".
 */
open class ShowActionSheetFailImpl(errMsg: String = "showActionSheet:fail ${ActionSheetErrors[1]}", errCode: Number = 1) :
    UniError("uni-showActionSheet", errCode, errMsg), ShowActionSheetFail

private val actionSheetPage = SystemDialogPage("uni_modules/uni-actionSheet/pages/actionSheet/actionSheet")

private fun failWith(options: ShowActionSheetOptions, code: Int) {
    val err = ShowActionSheetFailImpl("showActionSheet:fail ${ActionSheetErrors[code]}", code)
    options.fail?.invoke(err)
    options.complete?.invoke(err)
}

val showActionSheet = fun(options: ShowActionSheetOptions): UniPage? {
    // Set by either answer before the page closes, so the closed handler, which also runs when an
    // answered page is destroyed, does not report cancel a second time.
    var answered = false
    val data = _uO(
        "title" to options.title, "alertText" to options.alertText, "itemList" to options.itemList, "itemColor" to options.itemColor,
        "titleColor" to options.titleColor, "cancelText" to options.cancelText, "cancelColor" to options.cancelColor,
        "backgroundColor" to options.backgroundColor,
    )
    return actionSheetPage.open(data, mapOf("success" to { page, result ->
        answered = true
        // The page's tapIndex is cast to Number and turned into an Int, e.g. 2.0 becomes 2.
        val res = ShowActionSheetSuccessImpl((result["tapIndex"] as Number).toInt())
        // The sheet is closed before success runs; the outcome of that close is ignored.
        actionSheetPage.close(page, {}, {})
        options.success?.invoke(res)
        options.complete?.invoke(res)
    }, "cancel" to { page, _ ->
        answered = true
        actionSheetPage.close(page, {}, {})
        failWith(options, 1)
    }), closed = {
        if (!answered) failWith(options, 1)
    }, opened = {}, failed = { failWith(options, 1001) })
}

/** Closes the current page's top action sheet, which answers cancel. */
val hideActionSheet = fun() {
    actionSheetPage.close(null, {}, {})
}
