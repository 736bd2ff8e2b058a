/*
 * Shows a native Android text-input dialog and wraps it in promises that resolve with the entered
 * text or reject with "cancelled". Both entry points call openNative, which normalises options,
 * passes callbacks to NativeInputAndroidHelper and stores the caller's reject in the shared
 * pendingReject.
 */
package uts.sdk.modules.aimcbdNativeInput

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.compareTo

/**
 * Reject of the promise whose dialog is open, or null when none is pending.
 */
var pendingReject: ((error: Any?) -> Unit)? = null

fun clearPending() {
	pendingReject = null
}

fun openNative(
	options: NativeInputDialogOptions,
	validate: ((text: String) -> String)?,
	resolve: (text: String) -> Unit,
	reject: (error: Any?) -> Unit,
) {
	val activity = UTSAndroid.getUniActivity()
	if (activity == null || activity.isFinishing || activity.isDestroyed) {
		reject("cancelled")
		return
	}
	val title = (options.title ?: "").trim()
	val placeholder = (options.placeholder ?: "").trim()
	val initial = options.value
	val confirmText = (options.confirmText ?: "").trim()
	val cancelText = (options.cancelText ?: "").trim()
	// A non-positive maxlength falls back to 140, so maxlength 0 gives a 140-character limit.
	val maxlen: Number = if (options.maxlength > 0) options.maxlength else 140
	val filterMode = (options.filterMode ?: "").trim()
	val showPaste = options.showPaste
	val locale = (options.locale ?: "").trim()
	// the new dialog closes a pending one, whose promise is cancelled
	val previousReject = pendingReject
	pendingReject = reject
	if (previousReject != null) {
		previousReject("cancelled")
	}
	val shown = NativeInputAndroidHelper.show(
		activity,
		title,
		placeholder,
		initial,
		if (confirmText == "") "确认" else confirmText,
		if (cancelText == "") "取消" else cancelText,
		maxlen.toInt(),
		filterMode,
		showPaste,
		locale,
		fun(text: String): String {
			if (validate == null) {
				return ""
			}
			try {
				// No validator, a null result or a thrown exception all yield an empty string.
				return (validate("" + text) ?: "").trim()
			} catch (e: Throwable) {
				return ""
			}
		},
		fun(text: String) {
			clearPending()
			resolve("" + text)
		},
		fun() {
			val r = pendingReject
			clearPending()
			if (r != null) {
				r("cancelled")
			}
		},
	)
	// The helper could not show the dialog, so the slot is cleared and no later call rejects this
	// promise again.
	if (!shown) {
		clearPending()
		reject("cancelled")
	}
}

val showNativeInputDialog = fun(options: NativeInputDialogOptions): UTSPromise<String> {
	return UTSPromise<String>(fun(resolve, reject) {
		try {
			openNative(options, null, resolve, reject)
		} catch (e: Throwable) {
			clearPending()
			reject("cancelled")
		}
	})
}

fun showNativeInputDialogWithValidate(
	options: NativeInputDialogOptions,
	validate: ((text: String) -> String)?,
): UTSPromise<String> {
	return UTSPromise<String>(fun(resolve, reject) {
		try {
			openNative(options, validate, resolve, reject)
		} catch (e: Throwable) {
			clearPending()
			reject("cancelled")
		}
	})
}

val dismissNativeInputDialog = fun() {
	try {
		NativeInputAndroidHelper.dismiss()
	} catch (e: Throwable) {
	}
	// Runs even if dismiss threw, so the pending promise is still cancelled.
	val r = pendingReject
	clearPending()
	if (r != null) {
		r("cancelled")
	}
}
