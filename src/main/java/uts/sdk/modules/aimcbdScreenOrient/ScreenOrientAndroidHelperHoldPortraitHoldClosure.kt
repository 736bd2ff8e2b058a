/*
 * While holdingPortrait stays set, forces portrait every 80 ms on exitActivityRef's activity, or
 * on fallback if there is none. Once holdMs have passed since startedAt, it clears holdingPortrait
 * and exitHoldRunnable.
 */
package uts.sdk.modules.aimcbdScreenOrient

import android.app.Activity

class ScreenOrientAndroidHelperHoldPortraitHoldClosure internal constructor(private val fallback: Activity, private val startedAt: Long, private val holdMs: Int) : Runnable {
	override fun run() {
		if (!ScreenOrientAndroidHelper.holdingPortrait) {
			return
		}
		val a = ScreenOrientAndroidHelper.exitActivityRef?.get() ?: fallback
		ScreenOrientAndroidHelper.forcePortrait(a)
		val elapsed = System.currentTimeMillis() - startedAt
		if (elapsed >= holdMs) {
			ScreenOrientAndroidHelper.holdingPortrait = false
			ScreenOrientAndroidHelper.exitHoldRunnable = null
			return
		}
		ScreenOrientAndroidHelper.mainHandler.postDelayed(this, 80)
	}
}
