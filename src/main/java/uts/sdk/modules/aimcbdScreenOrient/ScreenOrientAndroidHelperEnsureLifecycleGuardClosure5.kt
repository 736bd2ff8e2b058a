/*
 * Lifecycle hooks that reapply saved orientation and fullscreen state to each activity. Most steps
 * are skipped when shouldSkipBottomChrome returns true. Pre-create and create patch the activity
 * through OrientLaunchHook once launchSplashReleased is set, then apply the saved orientation.
 * Create also applies fullscreen and prepares the first-frame chrome. Resume releases the launch
 * splash and enforces fullscreen again, and stop stamps lastStoppedAt.
 */
package uts.sdk.modules.aimcbdScreenOrient

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.SystemClock

class ScreenOrientAndroidHelperEnsureLifecycleGuardClosure5 internal constructor() : Application.ActivityLifecycleCallbacks {
	override fun onActivityPreCreated(a: Activity, savedInstanceState: Bundle?) {
		try {
			// Patch errors are swallowed so that a hook failure cannot block the skip check or the
			// orientation step below.
			if (ScreenOrientAndroidHelper.launchSplashReleased) {
				OrientLaunchHook.patch(a)
			}
		} catch (e: Throwable) {}
		if (ScreenOrientAndroidHelper.shouldSkipBottomChrome(a)) {
			return
		}
		ScreenOrientAndroidHelper.applyPersistedOrient(a)
	}
	override fun onActivityCreated(a: Activity, savedInstanceState: Bundle?) {
		try {
			if (ScreenOrientAndroidHelper.launchSplashReleased) {
				OrientLaunchHook.patch(a)
			}
		} catch (e: Throwable) {}
		if (ScreenOrientAndroidHelper.shouldSkipBottomChrome(a)) {
			return
		}
		ScreenOrientAndroidHelper.applyPersistedOrient(a)
		ScreenOrientAndroidHelper.applyPersistedFullscreen(a)
		// Reset first so that prepareChromeBeforeFirstFrame treats this activity's chrome as not
		// yet settled.
		ScreenOrientAndroidHelper.chromeSettled = false
		ScreenOrientAndroidHelper.prepareChromeBeforeFirstFrame(a)
	}
	override fun onActivityStarted(a: Activity) {}
	override fun onActivityResumed(a: Activity) {
		ScreenOrientAndroidHelper.releaseLaunchSplash(a)
		if (!ScreenOrientAndroidHelper.shouldSkipBottomChrome(a)) {
			ScreenOrientAndroidHelper.maybeWakeBlankResume(a)
		}
		if (!ScreenOrientAndroidHelper.shouldSkipBottomChrome(a)) {
			try {
				val persisted = ScreenOrientAndroidHelper.readPersistedFullscreenWant(a)
				// Either the saved flag or the in-memory wantFullscreen switches fullscreen on.
				// Nothing here sets it back to false, so later resumes keep enforcing the flags
				// and installing the keeper.
				if (persisted || ScreenOrientAndroidHelper.wantFullscreen) {
					ScreenOrientAndroidHelper.wantFullscreen = true
					a.getWindow()?.let { ScreenOrientAndroidHelper.enforceFullscreenFlags(it) }
					ScreenOrientAndroidHelper.installFullscreenKeeper(a)
				}
			} catch (e: Throwable) {}
		}
	}
	override fun onActivityPaused(a: Activity) {}
	override fun onActivityStopped(a: Activity) {
		if (ScreenOrientAndroidHelper.shouldSkipBottomChrome(a)) {
			return
		}
		ScreenOrientAndroidHelper.lastStoppedAt = SystemClock.elapsedRealtime()
	}
	override fun onActivitySaveInstanceState(a: Activity, outState: Bundle) {}
	override fun onActivityDestroyed(a: Activity) {
		ScreenOrientAndroidHelper.shouldSkipBottomChrome(a)
	}
}
