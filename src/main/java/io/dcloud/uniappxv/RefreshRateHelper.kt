/*
 * Sets the window's preferred refresh rate to the fastest mode the display offers at its current
 * resolution. If a display is already known, requestHighestRefreshRate applies the rate at once.
 * Otherwise it retries both on decor attach and from a posted task; a flag makes whichever finds a
 * display first apply the rate once and remove the listener.
 */
@file:JvmName("RefreshRateHelper")

package io.dcloud.uniappxv

import android.app.Activity
import android.os.Build
import android.util.Log
import android.view.Display
import android.view.View
import io.dcloud.uniappxv.activity.UniPageActivity

/**
 * Request the highest refresh rate the current display can reach.
 *
 * Only modes with the same physical resolution as the current mode are considered.
 */
fun UniPageActivity.requestHighestRefreshRate() {
    val decor = window.decorView
    val displayNow = decor.display
        ?: if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) display else @Suppress("DEPRECATION") windowManager.defaultDisplay

    if (displayNow != null) {
        applyRefreshRate(displayNow)
        return
    }

    var attached = false
    // lateinit lets tryApply refer to the listener; the listener is assigned before tryApply can
    // run.
    lateinit var attachListener: View.OnAttachStateChangeListener

    // Applies the refresh rate once a display is available; runs at most once.
    fun tryApply(): Boolean {
        val current = window.decorView.display
            ?: if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) display else @Suppress("DEPRECATION") windowManager.defaultDisplay
        if (current == null) {
            return false
        }
        if (!attached) {
            attached = true
            decor.removeOnAttachStateChangeListener(attachListener)
            applyRefreshRate(current)
        }
        return true
    }

    attachListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            tryApply()
        }

        override fun onViewDetachedFromWindow(v: View) {}
    }
    decor.addOnAttachStateChangeListener(attachListener)
    // The posted retry covers the case where no attach callback arrives.
    decor.post {
        tryApply()
    }
}

fun Activity.applyRefreshRate(display: Display) {
    val maxRate = findMaxRefreshRate(display)
    Log.i("RefreshRate", "requestHighestRefreshRate: $maxRate")

    val params = window.attributes
    // The attributes are rewritten only when the rate differs by more than 0.1, so the same value
    // causes no window update.
    if (kotlin.math.abs(params.preferredRefreshRate - maxRate) > 0.1f) {
        params.preferredRefreshRate = maxRate
        window.attributes = params
    }
}

fun findMaxRefreshRate(display: Display): Float {
    val currentMode = display.mode
    val supportedModes = display.supportedModes

    // Example: modes of 1080x2400 at 60, 90 and 120 plus 1440x3200 at 144, with the current mode
    // at 1080x2400, give 120. An empty mode list falls back to display.refreshRate.
    return supportedModes
        .asSequence()
        .filter { hasSameResolution(it, currentMode) }
        .map { getModeRefreshRate(it) }
        .maxOrNull()
        ?: display.refreshRate
}

private fun hasSameResolution(mode: Display.Mode, currentMode: Display.Mode): Boolean {
    return mode.physicalWidth == currentMode.physicalWidth && mode.physicalHeight == currentMode.physicalHeight
}

private fun getModeRefreshRate(mode: Display.Mode): Float {
    return mode.refreshRate
}
