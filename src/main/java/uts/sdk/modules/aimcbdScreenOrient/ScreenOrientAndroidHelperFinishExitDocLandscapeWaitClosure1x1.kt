/*
 * Waits up to 420 ms from startedAt for portrait, forcing portrait and reposting every 32 ms. It
 * then clears exitFinishWaitRunnable, forces portrait once more and calls revealAfterExit.
 */
package uts.sdk.modules.aimcbdScreenOrient

class ScreenOrientAndroidHelperFinishExitDocLandscapeWaitClosure1x1 internal constructor(private val token: Int, private val startedAt: Long) : Runnable {
	override fun run() {
		if (token != ScreenOrientAndroidHelper.exitToken) {
			return
		}
		val activity = ScreenOrientAndroidHelper.exitActivityRef?.get()
		// The wait also ends early once the poll has stored this same token in exitPortraitToken.
		if (activity != null && !activity.isFinishing && ScreenOrientAndroidHelper.exitPortraitToken != token && !ScreenOrientAndroidHelper.isPortraitNow(activity) && System.currentTimeMillis() - startedAt < 420) {
			ScreenOrientAndroidHelper.forcePortrait(activity)
			ScreenOrientAndroidHelper.mainHandler.postDelayed(this, 32)
			return
		}
		ScreenOrientAndroidHelper.exitFinishWaitRunnable = null
		if (activity != null && !activity.isFinishing) {
			try {
				ScreenOrientAndroidHelper.forcePortrait(activity)
			} catch (e: Throwable){
			}
		}
		ScreenOrientAndroidHelper.revealAfterExit(activity)
	}
}
