/*
 * Shows and hides toasts, always on the UI thread. showToast first removes any overlay toast. It
 * then either replaces the system Toast (when position is set) or builds an overlay with
 * toastView, attaches it full-screen to the decor view and schedules its removal after the
 * duration. The module fields shownToast and systemToast hold the toast currently shown of each
 * kind; showToast sets them and hideToast clears them. Results go to the success or fail callback
 * and then to complete.
 */
package uts.sdk.modules.DCloudUniPrompt

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import io.dcloud.uniapp.IUniError
import io.dcloud.uniapp.UniError
import io.dcloud.uniapp.extapi.AsyncApiResult
import io.dcloud.uniappxv.UniResource
import io.dcloud.uniappxv.runtime.ui.RingLoadingView
import io.dcloud.uniappxv.utils.ThreadManager
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSObject

// uni.showToast/hideToast on the current activity. A toast with a `position` is the system's (Android's Toast, title
// only); any other is drawn over the activity's content: the title under its icon (success, error, loading) or image,
// over a mask that takes the touches when `mask` is set. One toast shows at a time: a new one replaces the shown one.

open class ShowToastOptions(
    open var title: String,
    open var icon: String? = null,
    open var image: String? = null,
    open var mask: Boolean? = null,
    open var duration: Number? = null,
    open var position: String? = null,
    open var success: ((param: ShowToastSuccess) -> Unit)? = null,
    open var fail: ((param: IPromptError) -> Unit)? = null,
    open var complete: ((param: Any) -> Unit)? = null,
) : UTSObject()

open class HideToastOptions(
    open var allType: Boolean? = null,
    open var success: ((param: HideToastSuccess) -> Unit)? = null,
    open var fail: ((param: IPromptError) -> Unit)? = null,
    open var complete: ((param: Any) -> Unit)? = null,
) : UTSObject()

open class ShowToastSuccess(override var errMsg: String = "showToast:ok") : UTSObject(), AsyncApiResult

open class HideToastSuccess(override var errMsg: String = "hideToast:ok") : UTSObject(), AsyncApiResult

interface IPromptError : IUniError

/** 1001: no activity to show the toast on; 1002: no toast to hide. */
val PromptErrors: Map<Int, String> = mapOf(1001 to "no activity to show the toast on", 1002 to "no toast to hide")

/**
 * The message joins the subject with the table text, so ("hideToast", 1002) gives "hideToast:fail
 * no toast to hide".
 */
open class PromptErrorImpl(errSubject: String, errCode: Number) :
    UniError(errSubject, errCode, "$errSubject:fail ${PromptErrors[errCode.toInt()]}"), IPromptError

/** The toast drawn over an activity's content, and the system toast, while they show. */
internal var shownToast: FrameLayout? = null
/**
 * Each positioned toast cancels and replaces this one; only hideToast with allType sets it back to
 * null.
 */
internal var systemToast: Toast? = null

/**
 * Scales by the display density and truncates, so 16 at density 2.75 gives 44 pixels.
 */
private fun dp(activity: Activity, value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()

/**
 * The field is cleared before the view is detached. The Boolean result tells hideToast whether
 * there was anything to hide.
 */
private fun removeShownToast(): Boolean {
    val toast = shownToast ?: return false
    shownToast = null
    (toast.parent as? ViewGroup)?.removeView(toast)
    return true
}

/**
 * Builds a centered, rounded, translucent box inside a full-screen frame: an optional 40dp image
 * or icon, then the title.
 */
private fun toastView(activity: Activity, options: ShowToastOptions): FrameLayout {
    val box = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setPadding(dp(activity, 16), dp(activity, 12), dp(activity, 16), dp(activity, 12))
        background = GradientDrawable().apply {
            setColor(Color.argb(0xb3, 0x11, 0x11, 0x11))
            cornerRadius = dp(activity, 8).toFloat()
        }
    }
    val size = dp(activity, 40)
    // The image path is made absolute before it is opened. A missing stream or an undecodable file
    // leaves image null, and the icon rules below then apply.
    val image = options.image?.let { UniResource.openStream(UTSAndroid.convert2AbsFullPath(it))?.use { s -> BitmapFactory.decodeStream(s) } }
    when {
        // An image wins over any icon, and "loading" shows a spinner. Every other icon except
        // "none" gets a text glyph: error and fail share one, exception has another, and any other
        // value, null included, gets the default glyph.
        image != null -> box.addView(ImageView(activity).apply { setImageBitmap(image) }, LinearLayout.LayoutParams(size, size))
        options.icon == "loading" -> box.addView(RingLoadingView(activity).apply { setRingColor(Color.WHITE) }, LinearLayout.LayoutParams(size, size))
        options.icon != "none" -> box.addView(TextView(activity).apply {
            text = when (options.icon) { "error", "fail" -> "\u2715"; "exception" -> "!"; else -> "\u2713" }
            setTextColor(Color.WHITE)
            textSize = 32f
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(size, size))
    }
    box.addView(TextView(activity).apply {
        text = options.title
        setTextColor(Color.WHITE)
        textSize = 16f
        gravity = Gravity.CENTER
        // The title may wrap to two lines only when nothing was placed above it.
        maxLines = if (box.childCount == 0) 2 else 1
    })
    return FrameLayout(activity).apply {
        // With mask, the clickable full-screen frame consumes touches so the content beneath gets
        // none; without it, touches pass through.
        isClickable = options.mask == true
        addView(box, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }
}

val showToast = fun(options: ShowToastOptions) {
    ThreadManager.runOnUI {
        val activity = UTSAndroid.getUniActivity()
        // With no activity, the call reports 1001 to fail and complete and shows nothing.
        if (activity == null) {
            val err = PromptErrorImpl("showToast", 1001)
            options.fail?.invoke(err)
            options.complete?.invoke(err)
            return@runOnUI
        }
        // Duration is in milliseconds and defaults to 1500.
        val duration = options.duration?.toLong() ?: 1500L
        // Any overlay toast is removed even when the new toast is a system one.
        removeShownToast()
        if (options.position != null) {
            systemToast?.cancel()
            // Toast offers only two lengths: 1500 maps to LENGTH_SHORT and 3000 to LENGTH_LONG
            // (the cut is above 2000).
            systemToast = Toast.makeText(activity, options.title, if (duration > 2000) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).apply {
                // "top" and "center" pick that edge; any other position falls to the bottom,
                // always centered horizontally.
                setGravity(when (options.position) { "top" -> Gravity.TOP; "center" -> Gravity.CENTER; else -> Gravity.BOTTOM } or Gravity.CENTER_HORIZONTAL, 0, 0)
                show()
            }
        } else {
            val toast = toastView(activity, options)
            (activity.window.decorView as ViewGroup).addView(toast, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            shownToast = toast
            // The identity check stops an older timer from removing a newer toast. For example,
            // toast A is shown at 0 ms for 1500 and toast B at 1000; A's timer fires at 1500, sees
            // B and leaves it.
            ThreadManager.runOnUIDelayed({ if (shownToast === toast) removeShownToast() }, duration)
        }
        // Success is reported as soon as the toast is shown, for both kinds.
        val res = ShowToastSuccess()
        options.success?.invoke(res)
        options.complete?.invoke(res)
    }
}

/** Hides the toast shown over the activity; with `allType`, the system toast as well. */
val hideToast = fun(options: HideToastOptions?) {
    ThreadManager.runOnUI {
        // The system toast is cancelled only when allType is true.
        var hidden = removeShownToast()
        if (options?.allType == true && systemToast != null) {
            systemToast?.cancel()
            systemToast = null
            hidden = true
        }
        // The call succeeds if either kind was hidden and otherwise reports 1002; complete gets
        // that same object. With null options, the toasts are still hidden but no callback runs.
        val res: Any = if (hidden) HideToastSuccess().also { options?.success?.invoke(it) } else PromptErrorImpl("hideToast", 1002).also { options?.fail?.invoke(it) }
        options?.complete?.invoke(res)
    }
}
