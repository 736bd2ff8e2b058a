/*
 * Opens and closes dialog pages by handing their options to the native JS bridge and turning its
 * two answers into callbacks. Both calls report success or fail, followed by complete with the
 * same result object. A fail takes the bridge's errMsg when it is a String, or else a fixed fail
 * message. openDialogPage answers whatever page the bridge returns.
 */
package uts.sdk.modules.DCloudUniDialogPage

import io.dcloud.uniapp.extapi.AsyncApiResult
import io.dcloud.uniapp.extapi.AsyncApiSuccessResult
import io.dcloud.uniappxv.js_invoke.nativeCloseDialogPage
import io.dcloud.uniappxv.js_invoke.nativeOpenDialogPage
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uts.UTSObject
import io.dcloud.uts._uO

open class OpenDialogPageOptions(
    open var url: String,
    open var animationType: String? = null,
    open var animationDuration: Number? = null,
    open var disableEscBack: Boolean? = null,
    open var parentPage: UniPage? = null,
    open var triggerParentHide: Boolean? = null,
    open var success: ((res: OpenDialogPageSuccess) -> Unit)? = null,
    open var fail: ((res: OpenDialogPageFail) -> Unit)? = null,
    open var complete: ((res: AsyncApiResult) -> Unit)? = null,
) : UTSObject()

open class CloseDialogPageOptions(
    open var dialogPage: UniPage? = null,
    open var animationType: String? = null,
    open var animationDuration: Number? = null,
    open var success: ((res: AsyncApiSuccessResult) -> Unit)? = null,
    open var fail: ((res: CloseDialogPageFail) -> Unit)? = null,
    open var complete: ((res: AsyncApiResult) -> Unit)? = null,
) : UTSObject()

open class OpenDialogPageSuccess(errMsg: String) : AsyncApiSuccessResult(errMsg)

open class OpenDialogPageFail(override var errMsg: String) : AsyncApiResult

open class CloseDialogPageFail(override var errMsg: String) : AsyncApiResult

/** Opens the page of `options.url` as a dialog over its parent page (the current page unless given): the JS side creates and shows it. */
val openDialogPage: (options: OpenDialogPageOptions) -> UniPage? = fun(options: OpenDialogPageOptions): UniPage? {
    // Only these fields go to the JS side; the success, fail and complete callbacks stay here and
    // are run from the bridge's answers.
    val jsOptions = _uO(
        "url" to options.url,
        "animationType" to options.animationType,
        "animationDuration" to options.animationDuration,
        "disableEscBack" to options.disableEscBack,
        "parentPage" to options.parentPage,
        "triggerParentHide" to options.triggerParentHide,
    )
    return nativeOpenDialogPage(jsOptions, {
        val res = OpenDialogPageSuccess("openDialogPage:ok")
        options.success?.invoke(res)
        options.complete?.invoke(res)
    }, { error ->
        val res = OpenDialogPageFail(error["errMsg"] as? String ?: "openDialogPage:fail")
        options.fail?.invoke(res)
        options.complete?.invoke(res)
    })
}

/** Closes `options.dialogPage` (the current page's top dialog page unless given). */
val closeDialogPage: (options: CloseDialogPageOptions?) -> Unit = fun(options: CloseDialogPageOptions?) {
    // With null options these three keys are still sent, each null, which leaves the choice of
    // page to the JS side.
    val jsOptions = _uO(
        "dialogPage" to options?.dialogPage,
        "animationType" to options?.animationType,
        "animationDuration" to options?.animationDuration,
    )
    // Each callback is reached through options?., so a call with no options closes without
    // reporting anything.
    nativeCloseDialogPage(jsOptions, {
        val res = AsyncApiSuccessResult("closeDialogPage:ok")
        options?.success?.invoke(res)
        options?.complete?.invoke(res)
    }, { error ->
        val res = CloseDialogPageFail(error["errMsg"] as? String ?: "closeDialogPage:fail")
        options?.fail?.invoke(res)
        options?.complete?.invoke(res)
    })
}
