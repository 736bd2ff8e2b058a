/*
 * Three callback-style functions read or change the current activity's window: setScreenBrightness
 * writes the window's screenBrightness, getScreenBrightness reads it back with the system setting
 * as fallback, and setKeepScreenOn adds or clears FLAG_KEEP_SCREEN_ON. Each goes through
 * withActivity, which runs the window work on the UI thread, so success and complete arrive later
 * on that thread. A missing activity answers fail and complete at once, on the caller's thread. In
 * every outcome the matching callback runs first and complete second, with the same object.
 */
package uts.sdk.modules.DCloudUniScreenBrightness

import android.app.Activity
import android.provider.Settings
import android.view.WindowManager
import io.dcloud.uniapp.IUniError
import io.dcloud.uniapp.UniError
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSObject

// Brightness (0–1) and keep-screen-on of the current activity's window.

open class SetScreenBrightnessSuccess(@JsonNotNull open var errMsg: String = "setScreenBrightness:ok") : UTSObject()
open class GetScreenBrightnessSuccess(@JsonNotNull open var value: Number) : UTSObject()
open class SetKeepScreenOnSuccess(@JsonNotNull open var errMsg: String = "setKeepScreenOn:ok") : UTSObject()

/**
 * Marker interfaces with no members; ScreenBrightnessFailImpl implements all three, so one error
 * object fits any of the three fail callbacks.
 */
interface SetScreenBrightnessFail : IUniError
interface GetScreenBrightnessFail : IUniError
interface SetKeepScreenOnFail : IUniError

/** The error of a call that finds no activity, or a brightness outside 0–1. */
open class ScreenBrightnessFailImpl(errCode: Number, errMsg: String) : UniError("uni-screenBrightness", errCode, errMsg),
    SetScreenBrightnessFail, GetScreenBrightnessFail, SetKeepScreenOnFail

/**
 * 12001 comes only from withActivity, 12002 only from the range check in setScreenBrightness.
 */
const val NO_ACTIVITY_CODE = 12001
const val INVALID_VALUE_CODE = 12002

open class SetScreenBrightnessOptions(
    @JsonNotNull open var value: Number,
    open var success: ((res: SetScreenBrightnessSuccess) -> Unit)? = null,
    open var fail: ((error: SetScreenBrightnessFail) -> Unit)? = null,
    open var complete: ((res: Any?) -> Unit)? = null,
) : UTSObject()

open class GetScreenBrightnessOptions(
    open var success: ((res: GetScreenBrightnessSuccess) -> Unit)? = null,
    open var fail: ((error: GetScreenBrightnessFail) -> Unit)? = null,
    open var complete: ((res: Any?) -> Unit)? = null,
) : UTSObject()

open class SetKeepScreenOnOptions(
    @JsonNotNull open var keepScreenOn: Boolean,
    open var success: ((res: SetKeepScreenOnSuccess) -> Unit)? = null,
    open var fail: ((error: SetKeepScreenOnFail) -> Unit)? = null,
    open var complete: ((res: Any?) -> Unit)? = null,
) : UTSObject()

/** Runs [block] on the UI thread with the current activity, or answers [fail] when there is none. */
private fun withActivity(fail: (ScreenBrightnessFailImpl) -> Unit, block: (Activity) -> Unit) {
    val activity = UTSAndroid.getUniActivity()
    if (activity == null) {
        fail(ScreenBrightnessFailImpl(NO_ACTIVITY_CODE, "no activity is running"))
        return
    }
    /**
     * runOnUiThread runs block at once when already on the UI thread, else posts it there.
     */
    activity.runOnUiThread { block(activity) }
}

val setScreenBrightness: (options: SetScreenBrightnessOptions) -> Unit = { options ->
    val failed = { e: ScreenBrightnessFailImpl -> options.fail?.invoke(e); options.complete?.invoke(e); Unit }
    val value = options.value.toFloat()
    if (value < 0f || value > 1f) {
        // The range is inclusive: 0 and 1 pass, while -0.5 or 1.01 fail here without touching the
        // window. The check comes before withActivity, so a bad value is reported even with no
        // activity running.
        failed(ScreenBrightnessFailImpl(INVALID_VALUE_CODE, "value must be between 0 and 1"))
    } else {
        withActivity(failed) { activity ->
            val attributes = activity.window.attributes
            attributes.screenBrightness = value
            // Assigning window.attributes back is what hands the changed brightness to the window.
            activity.window.attributes = attributes
            val res = SetScreenBrightnessSuccess()
            options.success?.invoke(res)
            options.complete?.invoke(res)
        }
    }
}

val getScreenBrightness: (options: GetScreenBrightnessOptions) -> Unit = { options ->
    withActivity({ e -> options.fail?.invoke(e); options.complete?.invoke(e) }) { activity ->
        // the window's own brightness, else the system's (0–255)
        val own = activity.window.attributes.screenBrightness
        // A negative value (BRIGHTNESS_OVERRIDE_NONE is -1) means the window sets no brightness of
        // its own. The system setting is then scaled: 128 gives 128/255 ≈ 0.502, and a missing
        // setting defaults to 255, giving 1.0.
        val value = if (own >= 0f) own else {
            Settings.System.getInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 255) / 255f
        }
        val res = GetScreenBrightnessSuccess(value)
        options.success?.invoke(res)
        options.complete?.invoke(res)
    }
}

val setKeepScreenOn: (options: SetKeepScreenOnOptions) -> Unit = { options ->
    withActivity({ e -> options.fail?.invoke(e); options.complete?.invoke(e) }) { activity ->
        if (options.keepScreenOn) {
            // The flag holds only while this window is shown; clearing it restores the normal
            // screen timeout.
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        val res = SetKeepScreenOnSuccess()
        options.success?.invoke(res)
        options.complete?.invoke(res)
    }
}
