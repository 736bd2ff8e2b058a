/*
 * Hides the soft keyboard and reports changes in its height. hideKeyboard does its work on the UI
 * thread of the current activity. onKeyboardHeightChange stores a callback under a numeric id and,
 * when an activity exists, attaches a layout watcher to that activity's decor view once. The
 * watcher computes the keyboard height from the window insets and calls every listener when the
 * height changes. offKeyboardHeightChange removes one id or all of them, under the same lock on
 * listeners.
 */
package uts.sdk.modules.DCloudUniKeyboard

import android.app.Activity
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import io.dcloud.uniapp.IUniError
import io.dcloud.uniapp.UniError
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSObject
import java.util.WeakHashMap
import kotlin.math.roundToInt

// The soft keyboard of the current activity: hide it, and hear its height (logical px) from the window's IME insets.

open class HideKeyboardSuccess(@JsonNotNull open var errMsg: String = "hideKeyboard:ok") : UTSObject()

interface HideKeyboardFail : IUniError

open class HideKeyboardFailImpl(errCode: Number, errMsg: String) : UniError("uni-keyboard", errCode, errMsg), HideKeyboardFail

open class HideKeyboardOptions(
    open var success: ((res: HideKeyboardSuccess) -> Unit)? = null,
    open var fail: ((res: HideKeyboardFail) -> Unit)? = null,
    open var complete: ((res: Any) -> Unit)? = null,
) : UTSObject()

const val NO_ACTIVITY_CODE = 13001

val hideKeyboard: (options: HideKeyboardOptions?) -> Unit = { options ->
    val activity = UTSAndroid.getUniActivity()
    if (activity == null) {
        // With no activity the fail and complete callbacks run at once on the caller's thread.
        val error = HideKeyboardFailImpl(NO_ACTIVITY_CODE, "no activity is running")
        options?.fail?.invoke(error)
        options?.complete?.invoke(error)
    } else {
        // Focus and the input method are touched on the UI thread, so success and complete also
        // run there, after the hide request.
        activity.runOnUiThread {
            // With nothing focused, the decor view's window token is used.
            val view = activity.currentFocus ?: activity.window.decorView
            val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
            view.clearFocus()
            val res = HideKeyboardSuccess()
            options?.success?.invoke(res)
            options?.complete?.invoke(res)
        }
    }
}

/**
 * Listeners in insertion order, keyed by the id handed to callers; every access synchronizes on
 * the map itself.
 */
private val listeners = LinkedHashMap<Int, (res: OnKeyboardHeightChangeCallbackResult) -> Unit>()
private var nextListenerId = 1
/** The decor views watched, with the last IME height each reported. */
private val watched = WeakHashMap<View, IntArray>()

/** Reads the IME inset of [decor] after each layout, and tells the listeners when it changed. */
private fun watch(decor: View) {
    // Each decor view gets at most one layout listener; the weak map does not keep a destroyed
    // activity's view alive.
    if (watched.containsKey(decor)) return
    // A one-element array lets the listener lambda update the last height; starting at 0 means the
    // first nonzero height is reported.
    val last = intArrayOf(0)
    watched[decor] = last
    decor.viewTreeObserver.addOnGlobalLayoutListener(ViewTreeObserver.OnGlobalLayoutListener {
        val insets = ViewCompat.getRootWindowInsets(decor) ?: return@OnGlobalLayoutListener
        val ime = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
        val nav = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
        // The navigation bar's bottom inset is subtracted and the result kept at 0 or above: ime
        // 900 px with nav 63 px gives 837 px. While the IME is not visible the height is 0.
        val height = if (insets.isVisible(WindowInsetsCompat.Type.ime())) (ime - nav).coerceAtLeast(0) else 0
        if (height != last[0]) {
            last[0] = height
            // Converted to logical px: 837 px at density 2.625 rounds to 319.
            val res = OnKeyboardHeightChangeCallbackResult((height / decor.resources.displayMetrics.density).roundToInt())
            // Listeners are copied under the lock and called outside it, so a callback may add or
            // remove listeners.
            synchronized(listeners) { listeners.values.toList() }.forEach { it(res) }
        }
    })
}

val onKeyboardHeightChange: (callback: (result: OnKeyboardHeightChangeCallbackResult) -> Unit) -> Number = { callback ->
    UTSAndroid.getUniActivity()?.let { activity -> activity.runOnUiThread { watch(activity.window.decorView) } }
    synchronized(listeners) {
        // Ids start at 1 and only grow, so a removed id is never handed out again.
        val id = nextListenerId++
        listeners[id] = callback
        id
    }
}

/** Removes the listener [callbackId], or all of them without one. */
val offKeyboardHeightChange: (callbackId: Number?) -> Unit = { callbackId ->
    synchronized(listeners) {
        // An absent id removes nothing; the Number is truncated with toInt before lookup.
        if (callbackId == null) listeners.clear() else listeners.remove(callbackId.toInt())
    }
}
