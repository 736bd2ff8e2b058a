/*
 * Memory callbacks that set the shared uiTrimmedHard flag on onLowMemory or on a hard enough trim
 * level, and ignore configuration changes.
 */
package uts.sdk.modules.aimcbdScreenOrient

import android.content.ComponentCallbacks2
import android.content.res.Configuration

class ScreenOrientAndroidHelperEnsureLifecycleGuardClosure3 internal constructor() : ComponentCallbacks2 {
	override fun onConfigurationChanged(newConfig: Configuration) {}
	override fun onLowMemory() {
		// Nothing in this class clears the flag again.
		ScreenOrientAndroidHelper.uiTrimmedHard = true
	}
	override fun onTrimMemory(level: Int) {
		// Background or worse, plus the critical/low running levels, count as a hard trim
		if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW || level == ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
			ScreenOrientAndroidHelper.uiTrimmedHard = true
		}
	}
}
