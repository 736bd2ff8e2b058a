/*
 * A TextWatcher for the dialog's input field. After every edit it first resets any error display
 * through clearErr, then updates the trailing buttons. With showPaste, syncPasteClearVisibility
 * decides which of the paste and clear buttons appear. Otherwise only the clear button changes: it
 * is visible for non-empty text and gone for empty or null text.
 */
package uts.sdk.modules.aimcbdNativeInput

import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class NativeInputAndroidHelperShowClosure1x5(
	private val showPaste: Boolean,
	private val edit: EditText,
	private val pasteBtn: ImageView,
	private val clearBtn: ImageView,
	private val errorView: TextView,
	private val normalHint: String,
	private val fieldBg: GradientDrawable,
	private val fieldWrap: LinearLayout,
) : TextWatcher {
	override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
	override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
	override fun afterTextChanged(s: Editable?) {
		NativeInputAndroidHelper.clearErr(errorView, edit, normalHint, fieldBg, fieldWrap)
		if (showPaste) {
			NativeInputAndroidHelper.syncPasteClearVisibility(edit, pasteBtn, clearBtn, true)
		} else {
			clearBtn.visibility = if ((s?.length ?: 0) > 0) View.VISIBLE else View.GONE
		}
	}
}
