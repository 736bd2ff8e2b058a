/*
 * Options flow from showModal into a data object for the dialog page, with showCancel defaulting
 * to true and editable to false. Each showModal call keeps an answered flag so that its callbacks
 * run once. A success message from the page answers and then closes it, and a close without an
 * answer reports cancel. hideModal closes a page through the same shared SystemDialogPage and maps
 * the outcome to success or fail.
 */
package uts.sdk.modules.DCloudUniModal

import io.dcloud.uniapp.IUniError
import io.dcloud.uniapp.UniError
import io.dcloud.uniapp.extapi.AsyncApiResult
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uts.UTSObject
import io.dcloud.uts._uO
import uts.sdk.modules.DCloudUniDialogPage.SystemDialogPage

// uni.showModal/hideModal: the modal is the built-in dialog page uni-modal (UniUniModalPageSharedData renders it); its
// script answers the button tapped: `success` with {confirm, cancel, content} (content: an editable modal's text).

open class ShowModalOptions(
    open var title: String? = null,
    open var content: String? = null,
    open var showCancel: Boolean? = null,
    open var cancelText: String? = null,
    open var cancelColor: String? = null,
    open var confirmText: String? = null,
    open var confirmColor: String? = null,
    open var editable: Boolean? = null,
    open var placeholderText: String? = null,
    open var success: ((result: ShowModalSuccess) -> Unit)? = null,
    open var fail: ((result: ShowModalFail) -> Unit)? = null,
    open var complete: ((result: Any) -> Unit)? = null,
) : UTSObject()

/**
 * In the results built here, confirm and cancel are always opposites, and content is non-null only
 * for editable modals.
 */
interface ShowModalSuccess : AsyncApiResult {
    var confirm: Boolean
    var cancel: Boolean
    var content: String?
}

open class ShowModalSuccessImpl(
    override var confirm: Boolean,
    override var cancel: Boolean,
    override var content: String?,
    override var errMsg: String = "showModal:ok",
) : UTSObject(), ShowModalSuccess

interface ShowModalFail : IUniError

open class HideModalOptions(
    open var modalPage: UniPage? = null,
    open var success: ((result: HideModalSuccess) -> Unit)? = null,
    open var fail: ((result: HideModalFail) -> Unit)? = null,
    open var complete: ((result: Any) -> Unit)? = null,
) : UTSObject()

interface HideModalSuccess : AsyncApiResult

open class HideModalSuccessImpl(override var errMsg: String = "hideModal:ok") : UTSObject(), HideModalSuccess

interface HideModalFail : IUniError

/** 1001: the modal page did not open; 1002: no modal page to close. */
val ModalErrors: Map<Int, String> = mapOf(1001 to "the modal page could not be opened", 1002 to "no modal page to close")

/**
 * The defaults build the message from ModalErrors: "showModal:fail the modal page could not be
 * opened" with code 1001.
 */
open class ShowModalFailImpl(errMsg: String = "showModal:fail ${ModalErrors[1001]}", errCode: Number = 1001) :
    UniError("uni-showModal", errCode, errMsg), ShowModalFail

open class HideModalFailImpl(errMsg: String = "hideModal:fail ${ModalErrors[1002]}", errCode: Number = 1002) :
    UniError("uni-hideModal", errCode, errMsg), HideModalFail

/**
 * One page descriptor, shared by every showModal and hideModal call.
 */
private val modalPage = SystemDialogPage("uni_modules/uni-modal/pages/uniModal/uniModal")

/** Opens the modal; a page closed without an answer answers cancel. */
val showModal: (options: ShowModalOptions?) -> UniPage? = fun(options: ShowModalOptions?): UniPage? {
    // Set by the page's success, so the close that follows it does not add a second, cancel
    // answer.
    var answered = false
    fun answer(res: ShowModalSuccess) {
        answered = true
        options?.success?.invoke(res)
        options?.complete?.invoke(res)
    }
    // Options left null are passed to the page as null, apart from showCancel and editable, which
    // get their defaults.
    val data = _uO(
        "title" to options?.title, "content" to options?.content, "showCancel" to (options?.showCancel ?: true),
        "cancelText" to options?.cancelText, "cancelColor" to options?.cancelColor, "confirmText" to options?.confirmText,
        "confirmColor" to options?.confirmColor, "editable" to (options?.editable ?: false), "placeholderText" to options?.placeholderText,
    )
    // Inside the success handler, answer runs before close, so answered is already true when the
    // closed callback fires.
    return modalPage.open(data, mapOf("success" to { page, result ->
        val confirm = result["confirm"] == true
        // For an editable modal a missing content becomes ""; for any other modal, content is
        // null.
        answer(ShowModalSuccessImpl(confirm, !confirm, if (options?.editable == true) result["content"] as String? ?: "" else null))
        modalPage.close(page, {}, {})
    }), closed = {
        if (!answered) answer(ShowModalSuccessImpl(false, true, null))
    }, opened = {}, failed = {
        val err = ShowModalFailImpl()
        options?.fail?.invoke(err)
        options?.complete?.invoke(err)
    })
}

/** Closes the given modal page, or else the current page's top one. */
val hideModal: (options: HideModalOptions?) -> Unit = fun(options: HideModalOptions?) {
    // A null modalPage is passed through unchanged; the first lambda is the success path and the
    // second the failure path.
    modalPage.close(options?.modalPage, {
        val res = HideModalSuccessImpl()
        options?.success?.invoke(res)
        options?.complete?.invoke(res)
    }, {
        val err = HideModalFailImpl()
        options?.fail?.invoke(err)
        options?.complete?.invoke(err)
    })
}
