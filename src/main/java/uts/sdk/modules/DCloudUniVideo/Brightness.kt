/*
 * Reads the window's own brightness, else the system setting scaled from 0–255; setting clamps to
 * 0–1 and does nothing without an activity.
 */
package uts.sdk.modules.DCloudUniVideo

import android.provider.Settings
import android.view.WindowManager
import io.dcloud.uts.UTSAndroid

/** The screen brightness of the app's window (0 to 1); unset, the system's. */
open class Brightness {
	fun getBrightness(): Number {
		val window = UTSAndroid.getUniActivity()?.window
		val own = window?.attributes?.screenBrightness ?: WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
		if (own >= 0) return own.toDouble()
		// A missing setting defaults to 128, which gives 128/255 ≈ 0.502.
		val system = Settings.System.getInt(UTSAndroid.getAppContext().contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128)
		return system / 255.0
	}

	fun setBrightness(value: Number) {
		val window = UTSAndroid.getUniActivity()?.window ?: return
		// Assigning attributes back applies the change; 1.4 is stored as 1.0.
		window.attributes = window.attributes.also { it.screenBrightness = value.toFloat().coerceIn(0f, 1f) }
	}
}
