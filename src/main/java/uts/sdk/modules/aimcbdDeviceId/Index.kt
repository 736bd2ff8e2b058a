/*
 * Returns the trimmed Android ID, or an empty string when the context is missing or anything
 * throws.
 */
package uts.sdk.modules.aimcbdDeviceId

import io.dcloud.uts.UTSAndroid

val readStableDeviceId = fun(vendor: String): String {
	try {
		val ctx = UTSAndroid.getAppContext()
		if (ctx == null) {
			return ""
		}
		val raw = AimcbdDeviceIdAndroid.readAndroidId(ctx)
		return ("" + (raw ?: "")).trim()
	} catch (_: Throwable) {
	}
	return ""
}
