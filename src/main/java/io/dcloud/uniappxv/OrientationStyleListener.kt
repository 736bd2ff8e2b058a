/*
 * Classifies each orientation sensor reading as landscape or portrait, then writes the native
 * view's current width and height back as style properties on the UI thread. onOrientationChanged
 * stores the mode in currentMode and then calls applyOrientationLayout. It calls it directly when
 * already on the UI thread and otherwise posts it through ThreadManager.runOnUI. The mode never
 * changes the values written, only the order in which Width and Height are applied.
 */
package io.dcloud.uniappxv

import android.app.Activity
import android.view.OrientationEventListener
import android.widget.RelativeLayout
import io.dcloud.uniappxv.runtime.UniCSSPropertyID
import io.dcloud.uniappxv.utils.ThreadManager

internal class OrientationStyleListener(
    activity: Activity,
    layout: RelativeLayout,
    private val styleController: UniElementImpl
) : OrientationEventListener(activity) {
    /**
     * Starts at -1 before the first valid reading, and any value other than landscapeMode is
     * treated as portrait.
     */
    private var currentMode: Int = -1
    private val landscapeMode: Int = 1

    override fun onOrientationChanged(orientation: Int) {
        // -1 is OrientationEventListener's unknown reading, given for example when the device lies
        // flat, so the previous mode is kept.
        if (orientation == -1) {
            return
        }
        // Degrees 45 to 134 and 225 to 314 count as landscape, so 90 gives 1, while 135 and 200
        // give 0.
        currentMode = if (orientation in 45 until 135 || orientation in 225 until 315) {
            landscapeMode
        } else {
            0
        }
        // The style update works on the view, so it must run on the UI thread, and the direct call
        // avoids a post when it is already there.
        if (ThreadManager.isUIThread()) {
            applyOrientationLayout()
            return
        }
        ThreadManager.runOnUI {
            applyOrientationLayout()
        }
    }

    private fun applyOrientationLayout() {
        // Both sizes fall back to 0 when there is no native view or no Android view.
        val height = styleController.nativeView?.getAndroidView()?.height ?: 0
        val width = styleController.nativeView?.getAndroidView()?.width ?: 0
        val isLandscapeLayout = currentMode == landscapeMode
        // Height goes first when the view's shape disagrees with the mode, for example landscape
        // mode with a 400x800 view, and Width goes first otherwise.
        if (isLandscapeLayout) {
            if (width < height) {
                styleController.applyStyleProperty(UniCSSPropertyID.Height, height)
                styleController.applyStyleProperty(UniCSSPropertyID.Width, width)
            } else {
                styleController.applyStyleProperty(UniCSSPropertyID.Width, width)
                styleController.applyStyleProperty(UniCSSPropertyID.Height, height)
            }
        } else {
            if (width > height) {
                styleController.applyStyleProperty(UniCSSPropertyID.Height, height)
                styleController.applyStyleProperty(UniCSSPropertyID.Width, width)
            } else {
                styleController.applyStyleProperty(UniCSSPropertyID.Width, width)
                styleController.applyStyleProperty(UniCSSPropertyID.Height, height)
            }
        }
    }
}
