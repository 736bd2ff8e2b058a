/*
 * Attach listener that fires once. When the decor view attaches, it unregisters itself first and
 * then runs prepareChromeBeforeFirstFrame for the activity.
 */
package uts.sdk.modules.aimcbdScreenOrient

import android.app.Activity
import android.view.View

class ScreenOrientAndroidHelperPrepareChromeBeforeFirstFrameClosure internal constructor(private val decor: View, private val activity: Activity) : View.OnAttachStateChangeListener {
	override fun onViewAttachedToWindow(v: View) {
		try {
			decor.removeOnAttachStateChangeListener(this)
		} catch (e: Throwable){
		}
		ScreenOrientAndroidHelper.prepareChromeBeforeFirstFrame(activity)
	}
	override fun onViewDetachedFromWindow(v: View) {}
}
