package uts.sdk.modules.DCloudUniForm

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.InputType
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import io.dcloud.uniappxv.ColorGradientUtils
import io.dcloud.uniappxv.runtime.UniNativeViewElement
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray

/** A text input without the keyboard's suggestions (autocomplete off). */
val TEXT_INPUT_TYPE_NO_SUGGESTIONS: Int = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS

/** The input types of `<input type>`; others are plain text. */
val INPUT_TYPES: Map<String, Int> = mapOf(
	"text" to TEXT_INPUT_TYPE_NO_SUGGESTIONS,
	"number" to InputType.TYPE_CLASS_NUMBER,
	"digit" to (InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL),
	"tel" to InputType.TYPE_CLASS_PHONE,
	"idcard" to TEXT_INPUT_TYPE_NO_SUGGESTIONS,
	"email" to (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS),
	"url" to (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI),
	"safe-password" to (TEXT_INPUT_TYPE_NO_SUGGESTIONS or InputType.TYPE_TEXT_VARIATION_PASSWORD),
	"nickname" to (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME),
)

/** The keyboard's action key of `confirm-type`. */
val CONFIRM_TYPES: Map<String, Int> = mapOf(
	"send" to EditorInfo.IME_ACTION_SEND,
	"search" to EditorInfo.IME_ACTION_SEARCH,
	"next" to EditorInfo.IME_ACTION_NEXT,
	"go" to EditorInfo.IME_ACTION_GO,
	"done" to EditorInfo.IME_ACTION_DONE,
)

/** An attribute's truth as JS and the templates give it: booleans, numbers, and strings but "" and "false". */
fun toBoolean(value: Any?): Boolean = when (value) {
	null -> false
	is Boolean -> value
	is Number -> value.toDouble() != 0.0 && !value.toDouble().isNaN()
	is String -> value != "" && value != "false"
	else -> true
}

/** A CSS colour (#rgb, #rrggbb, rgb(), rgba(), names) as an Android colour; null if it is none. */
fun parseAndroidColorValue(value: String): Int? {
	val a = ColorGradientUtils.parseColor(value, 1)
	if (a != 1) return a
	return if (ColorGradientUtils.parseColor(value, 2) == 2) null else a
}

/** Logical (page) px to the window's px: the window's height in px over the page's logical height. */
fun resolveAndroidLogicalToNativeScale(nativeWindowHeight: Number, logicalWindowHeight: Number): Number =
	if (nativeWindowHeight.toDouble() > 0 && logicalWindowHeight.toDouble() > 0) nativeWindowHeight.toDouble() / logicalWindowHeight.toDouble()
	else UTSAndroid.getAppContext().resources.displayMetrics.density.toDouble()

fun convertAndroidLogicalToNativePx(value: Number, nativeWindowHeight: Number, logicalWindowHeight: Number): Number =
	value.toDouble() * resolveAndroidLogicalToNativeScale(nativeWindowHeight, logicalWindowHeight).toDouble()

fun convertAndroidNativePxToLogicalPx(value: Number, nativeWindowHeight: Number, logicalWindowHeight: Number): Number =
	value.toDouble() / resolveAndroidLogicalToNativeScale(nativeWindowHeight, logicalWindowHeight).toDouble()

/** The keyboard's height in px: what of the root view the visible frame leaves uncovered at the bottom. */
fun resolveAndroidRawKeyboardHeight(rootView: View, visibleFrame: android.graphics.Rect): Number =
	Math.max(0, rootView.rootView.height - visibleFrame.bottom)

/** The keyboard's height in the page's logical px. */
fun resolveAndroidKeyboardHeightInPage(rawKeyboardHeight: Number, rootHeight: Number, logicalWindowHeight: Number): Number =
	convertAndroidNativePxToLogicalPx(rawKeyboardHeight, rootHeight, logicalWindowHeight)

/** Tags of elements that scroll their content. */
fun isScrollAbleTagName(tagName: String): Boolean = when (tagName.uppercase()) {
	"SCROLL-VIEW", "LIST-VIEW", "WATERFALL", "NESTED-SCROLL-BODY", "SCROLLVIEW", "LISTVIEW" -> true
	else -> false
}

/** A cursor of [color]: 2dp wide, the text's height. */
fun createAndroidCursorDrawable(editText: EditText, color: Int): GradientDrawable = GradientDrawable().apply {
	setColor(color)
	setSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, editText.resources.displayMetrics).toInt(), Math.max(1, editText.lineHeight))
}

fun applyAndroidCursorDrawable(editText: EditText, drawable: GradientDrawable, color: Int) {
	drawable.setColor(color)
	if (Build.VERSION.SDK_INT >= 29) editText.textCursorDrawable = drawable
}

/** Whether the editor is the focused view of its window (the element's activity). */
fun isAndroidCurrentFocusView(element: UniNativeViewElement, editText: EditText): Boolean {
	val focused = element.getAndroidActivity()?.currentFocus ?: return editText.isFocused
	return focused === editText
}

/**
 * Takes the focus from the editor: an invisible focusable view in the editor's parent takes it, so that no other
 * field gets it. Answers that view (made once, then reused).
 */
fun blurAndroidEditor(editText: EditText, focusSink: View?): View? {
	var sink = focusSink
	val parent = editText.parent as? ViewGroup
	if (sink == null && parent != null) {
		sink = View(editText.context).apply { isFocusable = true; isFocusableInTouchMode = true }
		parent.addView(sink, 0, ViewGroup.LayoutParams(0, 0))
	}
	if (sink == null || !sink.requestFocus()) editText.clearFocus()
	return sink
}

fun removeAndroidEditorFocusSink(focusSink: View?) {
	(focusSink?.parent as? ViewGroup)?.removeView(focusSink)
}

/** The typeface of the CSS font family (the app's or page's fonts, then the system's), weight and style. */
fun resolveAndroidTypeface(fontFamily: String?, fontWeight: String?, fontStyle: String?): Typeface {
	val family = fontFamily?.split(",")?.map { it.trim().trim('"', '\'') }?.firstOrNull { it.isNotEmpty() }
	val base = family?.let { UTSAndroid.utsAndroid.getFontFamily(it) } ?: Typeface.DEFAULT
	val weight = when (fontWeight) {
		null, "", "normal" -> 400
		"bold" -> 700
		else -> fontWeight.toIntOrNull()?.coerceIn(1, 1000) ?: 400
	}
	return Typeface.create(base, weight, fontStyle == "italic" || fontStyle == "oblique")
}

/**
 * How to bring the editor's cursor above the keyboard: scroll the scrolling parents (innermost first) as far as they
 * can, then, if still covered and allowed, move the page body up (at most [maxAdjustDistance]).
 */
fun createAndroidAdjustPositionPlan(
	windowHeight: Number, keyboardHeight: Number, rectY: Number, cursorBottomOffset: Number, cursorSpacing: Number,
	parentSnapshots: UTSArray<UniAndroidAdjustPositionParentSnapshot>, allowRootTranslate: Boolean,
	allowRootTranslateAfterParentScroll: Boolean, maxAdjustDistance: Number,
): UniAndroidAdjustPositionPlan {
	val plan = UniAndroidAdjustPositionPlan()
	var overlap = rectY.toDouble() + cursorBottomOffset.toDouble() + cursorSpacing.toDouble() - (windowHeight.toDouble() - keyboardHeight.toDouble())
	if (keyboardHeight.toDouble() <= 0 || overlap <= 0) return plan
	for (snapshot in parentSnapshots) {
		if (overlap <= 0) break
		val room = Math.max(0.0, snapshot.scrollHeight.toDouble() - snapshot.height.toDouble() - snapshot.scrollTop.toDouble())
		val delta = Math.min(room, overlap)
		if (delta <= 0) continue
		plan.parentPlans.push(UniAndroidAdjustPositionParentPlan().also { it.index = snapshot.index; it.scrollTop = snapshot.scrollTop.toDouble() + delta })
		overlap -= delta
	}
	if (overlap > 0 && allowRootTranslate && (plan.parentPlans.isEmpty() || allowRootTranslateAfterParentScroll)) {
		plan.rootTranslateY = Math.min(overlap, Math.max(0.0, maxAdjustDistance.toDouble()))
	}
	plan.shouldAdjust = plan.parentPlans.isNotEmpty() || plan.rootTranslateY.toDouble() > 0
	return plan
}

fun summarizeAndroidParentSnapshots(snapshots: UTSArray<UniAndroidAdjustPositionParentSnapshot>): String =
	snapshots.joinToString(";") { "#${it.index}(y=${it.y},h=${it.height},top=${it.scrollTop},sh=${it.scrollHeight})" }

fun summarizeAndroidParentPlans(plans: UTSArray<UniAndroidAdjustPositionParentPlan>): String =
	plans.joinToString(";") { "#${it.index}(top=${it.scrollTop})" }

/** The adjust-position traces go to the log at debug level, per kind of editor. */
private const val INPUT_ADJUST_TAG = "UniInputAdjust"
private const val TEXTAREA_ADJUST_TAG = "UniTextareaAdjust"

fun shouldTraceAndroidInputAdjust(tagName: String): Boolean = tagName.uppercase() == "INPUT" && Log.isLoggable(INPUT_ADJUST_TAG, Log.DEBUG)

fun shouldTraceAndroidTextareaAdjust(tagName: String): Boolean = tagName.uppercase() == "TEXTAREA" && Log.isLoggable(TEXTAREA_ADJUST_TAG, Log.DEBUG)

fun logAndroidInputAdjust(message: String) {
	if (Log.isLoggable(INPUT_ADJUST_TAG, Log.DEBUG)) Log.d(INPUT_ADJUST_TAG, message)
}

fun logAndroidTextareaAdjust(message: String) {
	if (Log.isLoggable(TEXTAREA_ADJUST_TAG, Log.DEBUG)) Log.d(TEXTAREA_ADJUST_TAG, message)
}
