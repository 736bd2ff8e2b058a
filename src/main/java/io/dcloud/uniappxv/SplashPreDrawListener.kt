/*
 * Holds back the first draw of the launch activity's window while the splash must stay. Each
 * pre-draw pass returns false to skip drawing until the activity stops keeping the splash and, in
 * onShow close mode, the gate page is ready. Once drawing is allowed, it sets a themed window
 * background and unregisters itself.
 */
package io.dcloud.uniappxv

import android.view.View
import android.view.ViewTreeObserver
import io.dcloud.uniappxv.activity.AppLaunchActivity
import io.dcloud.uniappxv.utils.UniLog

internal class SplashPreDrawListener(
    private val activity: AppLaunchActivity,
    private val task: AppRuntime,
    private val observer: ViewTreeObserver,
    private val view: View,
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        var pageReady = false
        var page: IPage? = null

        page = activity.resolveSplashGatePage(task)
        if (page != null) {
            pageReady = page.pageReady
        }

        // 检查是否需要保持屏幕状态
        if (activity.shouldKeepOnScreen) {
            return false // 阻止绘制
        }

        // 检查是否需要自动关闭
        if (activity.shouldAutoClose && activity.splashCloseMode == "onShow") {
            // 如果有自定义页面但页面未准备好，继续保持
            if (page != null && !pageReady!!) {
                return false // 阻止绘制，继续显示splash
            }
        }

        // 按主题设置窗口背景：深色主题为黑色，否则为白色
        var backgroundColor = task.appTheme
        // An app theme of -1 falls back to the OS theme. A resulting 0 gives black, and any other
        // value gives white.
        if (backgroundColor == -1) {
            backgroundColor = task.osTheme
        }


        var backgroundResId: Int
        if (backgroundColor == 0) {
            backgroundResId = android.R.color.black
        } else {
            backgroundResId = android.R.color.white
        }

        activity.window.setBackgroundDrawableResource(backgroundResId)

        // 移除监听器，避免重复执行
        try {
            // A dead observer throws when used, so removal falls back to the view's current
            // observer.
            if (observer.isAlive()) {
                observer.removeOnPreDrawListener(this)
            } else {
                view.getViewTreeObserver().removeOnPreDrawListener(this)
            }
        } catch (e: Exception) {
            UniLog.e("AppLaunchActivity", "removeOnPreDrawListener failed", e)
        }
        activity.preDrawListener = null
        return true
    }
}
