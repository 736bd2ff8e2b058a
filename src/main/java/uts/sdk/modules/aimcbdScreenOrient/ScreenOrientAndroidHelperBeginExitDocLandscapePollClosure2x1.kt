/*
 * Polls on the main handler every 32 ms. Each time it calls forcePortrait, and it stops once
 * isPortraitNow reports portrait or tOut ms have passed since startedAt. It then stores the token
 * in exitPortraitToken and removes and clears the saved poll and timeout runnables.
 */
package uts.sdk.modules.aimcbdScreenOrient

import java.util.concurrent.atomic.AtomicReference

class ScreenOrientAndroidHelperBeginExitDocLandscapePollClosure2x1 internal constructor(private val token: AtomicReference<Int?>, private val startedAt: Long, private val tOut: Int) : Runnable {
	override fun run() {
		// A newer exit request changes exitToken, so a stale poll stops here without touching any
		// shared state.
		if (token.get() != ScreenOrientAndroidHelper.exitToken) {
			return
		}
		val activity = ScreenOrientAndroidHelper.exitActivityRef?.get()
		if (activity == null || activity.isFinishing) {
			ScreenOrientAndroidHelper.exitPortraitToken = token.get()!!
			return
		}
		ScreenOrientAndroidHelper.forcePortrait(activity)
		if (!ScreenOrientAndroidHelper.isPortraitNow(activity) && System.currentTimeMillis() - startedAt < tOut) {
			ScreenOrientAndroidHelper.mainHandler.postDelayed(this, 32)
			return
		}
		ScreenOrientAndroidHelper.exitPortraitToken = token.get()!!
		ScreenOrientAndroidHelper.exitPollRunnable = null
		ScreenOrientAndroidHelper.exitTimeoutRunnable?.let { ScreenOrientAndroidHelper.mainHandler.removeCallbacks(it) }
		ScreenOrientAndroidHelper.exitTimeoutRunnable = null
	}
}
