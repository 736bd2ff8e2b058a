package io.dcloud.uniappxv

import android.app.Activity
import android.util.DisplayMetrics

/** Full screen size of the activity's display, in pixels, and whether it shows a navigation bar. */
object ScreenUtils {
    private fun realMetrics(activity: Activity): DisplayMetrics {
        val metrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getRealMetrics(metrics)
        return metrics
    }

    fun getScreenWidth(activity: Activity): Int = realMetrics(activity).widthPixels

    fun getScreenHeight(activity: Activity): Int = realMetrics(activity).heightPixels

    fun hasNavigationBar(activity: Activity): Boolean {
        val resources = activity.resources
        val id = resources.getIdentifier("config_showNavigationBar", "bool", "android")
        return id > 0 && resources.getBoolean(id)
    }
}
