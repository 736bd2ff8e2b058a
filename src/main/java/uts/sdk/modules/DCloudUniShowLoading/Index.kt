/*
 * showLoading and hideLoading both work through one SystemDialogPage bound to the loading page's
 * path. showLoading passes title and mask, defaulting to empty text and false, returns what open
 * returns, and reports through open's opened and failed callbacks. hideLoading hands close a page,
 * or null, plus a success and a failure callback. In each outcome the matching callback runs
 * before complete, with the same object. The errors carry LoadingErrors codes: 1001 for
 * showLoading, 1002 for hideLoading.
 */
package uts.sdk.modules.DCloudUniShowLoading

import io.dcloud.uniapp.IUniError
import io.dcloud.uniapp.UniError
import io.dcloud.uniapp.extapi.AsyncApiResult
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uts.UTSObject
import io.dcloud.uts._uO
import uts.sdk.modules.DCloudUniDialogPage.SystemDialogPage

// uni.showLoading/hideLoading: the loading box is the built-in dialog page uni-showLoading
// (UniShowLoadingPageSharedData renders it); it stays until hidden.

open class ShowLoadingOptions(
    open var title: String? = null,
    open var mask: Boolean? = null,
    open var iosSpinner: Boolean? = null,
    open var success: ((res: ShowLoadingSuccess) -> Unit)? = null,
    open var fail: ((res: ShowLoadingFail) -> Unit)? = null,
    open var complete: ((res: Any) -> Unit)? = null,
) : UTSObject()

open class HideLoadingOptions(
    open var loadingPage: UniPage? = null,
    open var success: ((res: HideLoadingSuccess) -> Unit)? = null,
    open var fail: ((res: HideLoadingFail) -> Unit)? = null,
    open var complete: ((res: Any) -> Unit)? = null,
) : UTSObject()

interface ShowLoadingSuccess : AsyncApiResult

interface HideLoadingSuccess : AsyncApiResult

interface ShowLoadingFail : IUniError

interface HideLoadingFail : IUniError

open class ShowLoadingSuccessImpl(override var errMsg: String = "showLoading:ok") : UTSObject(), ShowLoadingSuccess

open class HideLoadingSuccessImpl(override var errMsg: String = "hideLoading:ok") : UTSObject(), HideLoadingSuccess

/** 1001: the loading page did not open; 1002: no loading page to close. */
val LoadingErrors: Map<Int, String> = mapOf(1001 to "the loading page could not be opened", 1002 to "no loading page to close")

/**
 * The default message is built from the map at construction, e.g. "showLoading:fail the loading
 * page could not be opened" with code 1001.
 */
open class ShowLoadingFailImpl(errMsg: String = "showLoading:fail ${LoadingErrors[1001]}", errCode: Number = 1001) :
    UniError("uni-showLoading", errCode, errMsg), ShowLoadingFail

open class HideLoadingFailImpl(errMsg: String = "hideLoading:fail ${LoadingErrors[1002]}", errCode: Number = 1002) :
    UniError("uni-hideLoading", errCode, errMsg), HideLoadingFail

/**
 * Shared by both functions, so hideLoading closes through the same instance that opened the page.
 */
private val loadingPage = SystemDialogPage("uni_modules/uni-showLoading/pages/showLoading/showLoading")

/** Opens the loading page and answers it (none when it did not open). */
val showLoading: (options: ShowLoadingOptions?) -> UniPage? = fun(options: ShowLoadingOptions?): UniPage? {
    // A null options still opens the page, with an empty title and no mask; iosSpinner is not
    // passed to the page.
    val data = _uO("title" to (options?.title ?: ""), "mask" to (options?.mask ?: false))
    // closed does nothing, so closing is reported only through hideLoading's callbacks.
    return loadingPage.open(data, emptyMap(), closed = {}, opened = {
        val res = ShowLoadingSuccessImpl()
        options?.success?.invoke(res)
        options?.complete?.invoke(res)
    }, failed = {
        val err = ShowLoadingFailImpl()
        options?.fail?.invoke(err)
        options?.complete?.invoke(err)
    })
}

/** Closes the given loading page, or else the current page's top one. */
val hideLoading: (options: HideLoadingOptions?) -> Unit = fun(options: HideLoadingOptions?) {
    // Every callback is reached through safe calls, so hideLoading(null) still closes a page, just
    // with nobody told.
    loadingPage.close(options?.loadingPage, {
        val res = HideLoadingSuccessImpl()
        options?.success?.invoke(res)
        options?.complete?.invoke(res)
    }, {
        val err = HideLoadingFailImpl()
        options?.fail?.invoke(err)
        options?.complete?.invoke(err)
    })
}
