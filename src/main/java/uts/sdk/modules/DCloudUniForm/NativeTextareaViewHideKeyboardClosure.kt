/*
 * Runnable that hides the soft keyboard through the given InputMethodManager, using the EditText's
 * window token.
 */
package uts.sdk.modules.DCloudUniForm

import android.view.inputmethod.InputMethodManager
import android.widget.EditText

/**
 * 收起 textarea 对应的软键盘。
 */
class NativeTextareaViewHideKeyboardClosure internal constructor(
	private val imm: InputMethodManager,
	private val editText: EditText
) : Runnable {
	override fun run() {
		imm.hideSoftInputFromWindow(editText.windowToken, 0)
	}
}
