/*
 * Opens and closes the image preview as a system dialog page, and reports each outcome by calling
 * the matching success or fail callback first and then complete. previewImage checks the urls and
 * clamps the start index. It then packs the display settings into a UTS object and opens the page.
 * It also wires the page's longPress and longPressCancel events to the long-press action
 * callbacks. Both functions use the one module-level previewPage, so closePreviewImage acts on the
 * same dialog page that previewImage opens.
 */
package uts.sdk.modules.DCloudUniPreviewImage

import io.dcloud.uniapp.IUniError
import io.dcloud.uniapp.UniError
import io.dcloud.uniapp.extapi.AsyncApiResult
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject
import io.dcloud.uts._uO
import uts.sdk.modules.DCloudUniDialogPage.SystemDialogPage

// uni.previewImage/closePreviewImage: the preview is the built-in dialog page uni-previewImage
// (UniPreviewImagePageSharedData renders it, an image per UniPreviewImagePageSharedData_VFor0); on a long press its
// script shows the long-press actions and answers `longPress` {tapIndex, index} or `longPressCancel`.

open class LongPressActionsOptions(
    open var itemList: UTSArray<String>,
    open var itemColor: String? = null,
    open var success: ((result: LongPressActionsSuccessResult) -> Unit)? = null,
    open var fail: ((result: IPreviewImageError) -> Unit)? = null,
    open var complete: ((result: Any) -> Unit)? = null,
) : UTSObject()

/** The long-press action tapped ([tapIndex]) on the image at [index]. */
open class LongPressActionsSuccessResult(open var tapIndex: Number, open var index: Number) : UTSObject()

open class PreviewImageOptions(
    open var current: Any? = null,
    open var urls: UTSArray<String>,
    open var showmenu: Boolean? = null,
    open var indicator: String? = null,
    open var loop: Boolean? = null,
    open var longPressActions: LongPressActionsOptions? = null,
    open var success: ((callback: PreviewImageSuccess) -> Unit)? = null,
    open var fail: ((callback: IPreviewImageError) -> Unit)? = null,
    open var complete: ((callback: Any) -> Unit)? = null,
) : UTSObject()

open class ClosePreviewImageOptions(
    open var success: ((callback: ClosePreviewImageSuccess) -> Unit)? = null,
    open var fail: ((callback: IPreviewImageError) -> Unit)? = null,
    open var complete: ((callback: Any) -> Unit)? = null,
) : UTSObject()

open class PreviewImageSuccess(open var errMsg: String = "previewImage:ok") : UTSObject()

open class ClosePreviewImageSuccess(open var errMsg: String = "closePreviewImage:ok") : UTSObject()

interface IPreviewImageError : IUniError

/** 1: a long-press action cancelled; 1001: the preview did not open; 1002: no preview to close; 1003: no urls. */
val PreviewImageErrors: Map<Int, String> = mapOf(
    1 to "cancel", 1001 to "the preview page could not be opened", 1002 to "no preview page to close", 1003 to "urls is empty",
)

/**
 * The message joins the subject, ":fail " and the table text, so ("previewImage", 1003) gives
 * "previewImage:fail urls is empty".
 */
open class PreviewImageErrorImpl(errSubject: String, errCode: Number) :
    UniError(errSubject, errCode, "$errSubject:fail ${PreviewImageErrors[errCode.toInt()]}"), IPreviewImageError

private val previewPage = SystemDialogPage("uni_modules/uni-previewImage/pages/previewImage/previewImage")

/**
 * Either callback may be null and is then skipped; complete always receives the same object the
 * specific callback got.
 */
private fun <T> finish(res: T, callback: ((T) -> Unit)?, complete: ((Any) -> Unit)?) {
    callback?.invoke(res)
    complete?.invoke(res as Any)
}

/** Opens the preview at `current` (an index or one of the urls). */
val previewImage = fun(options: PreviewImageOptions): UniPage? {
    // Empty urls fail with 1003 before any page opens, and the caller gets null instead of a page.
    if (options.urls.isEmpty()) {
        finish(PreviewImageErrorImpl("previewImage", 1003), options.fail, options.complete)
        return null
    }
    // A Number is truncated, a String is looked up among the urls (-1 when absent), and anything
    // else becomes 0, and the result is then clamped. With 5 urls, 9 becomes 4 and an unknown url
    // becomes 0. The range is valid because urls is non-empty here.
    val current = when (val c = options.current) {
        is Number -> c.toInt()
        is String -> options.urls.indexOf(c)
        else -> 0
    }.coerceIn(0, options.urls.size - 1)
    val actions = options.longPressActions
    // Defaults are filled in here: showmenu true, indicator "default", loop false. Only itemList
    // and itemColor go to the page; the long-press callbacks stay in the captured actions.
    val data = _uO(
        "urls" to options.urls, "current" to current, "showmenu" to (options.showmenu ?: true), "indicator" to (options.indicator ?: "default"),
        "loop" to (options.loop ?: false), "longPressActions" to actions?.let { _uO("itemList" to it.itemList, "itemColor" to it.itemColor) },
    )
    // The page's events map to callbacks: longPress passes its tapIndex and index to the action
    // success, and longPressCancel passes the cancel code 1 to the action fail. opened reports the
    // preview's success, failed reports 1001, and closed reports nothing.
    return previewPage.open(data, mapOf("longPress" to { _, result ->
        val tapIndex = (result["tapIndex"] as Number).toInt()
        finish(LongPressActionsSuccessResult(tapIndex, (result["index"] as Number).toInt()), actions?.success, actions?.complete)
    }, "longPressCancel" to { _, _ ->
        finish(PreviewImageErrorImpl("longPressActions", 1), actions?.fail, actions?.complete)
    }), closed = {}, opened = {
        finish(PreviewImageSuccess(), options.success, options.complete)
    }, failed = {
        finish(PreviewImageErrorImpl("previewImage", 1001), options.fail, options.complete)
    })
}

/** Closes the current page's top preview. */
val closePreviewImage = fun(options: ClosePreviewImageOptions) {
    // The first lambda reports success; the second reports 1002, used when there is no preview to
    // close.
    previewPage.close(null, {
        finish(ClosePreviewImageSuccess(), options.success, options.complete)
    }, {
        finish(PreviewImageErrorImpl("closePreviewImage", 1002), options.fail, options.complete)
    })
}
