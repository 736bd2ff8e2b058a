/*
 * Opens and closes the activities that show pages, doing the activity work on the UI thread. Each
 * caller's callback is parked in startTimeouts or closeTimeouts under the page id. A task posted
 * 1000 ms later removes and runs the callback if it is still there. Whoever removes the entry
 * first runs it, so it runs once. Both paths round the requested delay to 0, 50, 150 or 300 ms and
 * pass it, with the body mode, to PageAnimator for transition resources.
 */
package io.dcloud.uniappxv

import android.app.Activity
import android.app.ActivityOptions
import android.content.ComponentName
import android.content.Intent
import android.os.Build
import io.dcloud.uniappxv.activity.AppLaunchActivity
import io.dcloud.uniappxv.activity.IntentConst
import io.dcloud.uniappxv.activity.UniActivityLifecycle
import io.dcloud.uniappxv.activity.UniLandscapePageActivity
import io.dcloud.uniappxv.activity.UniPageActivity
import io.dcloud.uniappxv.activity.UniPortraitPageActivity
import io.dcloud.uniappxv.utils.ThreadManager
import io.dcloud.uniappxv.utils.UniLog
import java.util.concurrent.ConcurrentHashMap

/**
 * Starts and closes the activities that host pages.
 */
class UniActivityManager(val app: AppRuntime) {
    /**
     * A second start for the same page id replaces the earlier callback, so the earlier one never
     * runs from here.
     */
    val startTimeouts by lazy { createStartMap() }
    val closeTimeouts by lazy { createCloseMap() }
    private val timeoutMillis = 1000L

    companion object {
        private const val TAG = "UniActivityManager"

        private fun createStartMap(): ConcurrentHashMap<Int, () -> Unit> {
            return ConcurrentHashMap()
        }

        private fun createCloseMap(): ConcurrentHashMap<Int, () -> Unit> {
            return ConcurrentHashMap()
        }
    }

    fun startPageActivity(page: UniPageImpl2, bodyMode: Int, delayTime: Int, callback: () -> Unit) {
        if (ThreadManager.isUIThread()) {
            return startPageActivityOnUI(page, bodyMode, delayTime, callback)
        }

        ThreadManager.runOnUI {
            startPageActivityOnUI(page, bodyMode, delayTime, callback)
        }
    }

    fun startPageActivityOnUI(page: UniPageImpl2, bodyMode: Int, delayTime: Int, callback: () -> Unit) {
        page.bodyMode = bodyMode
        // Values of 0, 50, 150 and 300 pass through unchanged. Otherwise, anything up to 0 becomes
        // 0, 1–100 becomes 50, 101–225 becomes 150, and larger values become 300. So 120 gives 150
        // and 400 gives 300.
        page.layoutDelay = when (delayTime) {
            0, 50, 150, 300 -> delayTime
            else -> when (delayTime.toLong()) {
                in Long.MIN_VALUE..0L -> 0
                in 1L..100L -> 50
                in 101L..225L -> 150
                else -> 300
            }
        }

        val foregroundActivity = UniActivityLifecycle.getTopActivity()
        // A foreground page activity with no page yet is reused. The page loads into it and the
        // callback runs at once, with no timeout registered.
        if (foregroundActivity is UniPageActivity && foregroundActivity.page == null) {
            foregroundActivity.loadPage(page, true)
            callback()
            return
        }

        val intent = Intent()
        intent.putExtra(IntentConst.PAGE_ID, page.pageId)
        intent.putExtra(IntentConst.APPID_INT, app.id)
        intent.putExtra(IntentConst.PAGE_ORIENTATION, page.pageOrientation)

        startTimeouts[page.pageId] = callback

        // Any orientation other than "landscape" or "auto" opens the portrait activity.
        val targetActivity: Class<*> = when (page.pageOrientation) {
            "landscape" -> UniLandscapePageActivity::class.java
            "auto" -> UniPageActivity::class.java
            else -> UniPortraitPageActivity::class.java
        }
        if (null != foregroundActivity) {
            intent.component = ComponentName(foregroundActivity!!, targetActivity)
            foregroundActivity.startActivity(
                intent,
                ActivityOptions.makeCustomAnimation(
                    foregroundActivity,
                    PageAnimator.enterAnimation(1, bodyMode, page.layoutDelay),
                    PageAnimator.exitAnimation(1, bodyMode, page.layoutDelay)
                ).toBundle()
            )
        } else {
            intent.component = ComponentName(HostEngine.getApplication(), targetActivity)

            // Starting from the application context needs a new task
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            HostEngine.getApplication().startActivity(intent)
        }

        // If nothing has claimed the callback within timeoutMillis, it is removed and run here
        // with a warning.
        ThreadManager.runOnUIDelayed({
            val pendingCallback = startTimeouts.remove(page.pageId)
            if (pendingCallback != null) {
                UniLog.w(TAG, "startPageActivity for page ${page.pageId} timeout.")
                pendingCallback()
            }
        }, timeoutMillis)
    }

    fun closePageActivity(
        page: UniPageImpl2,
        targetRenderMode: Int,
        delayTime: Int,
        keepDom: Boolean,
        callback: () -> Unit
    ) {
        // The no-activity and AppLaunchActivity paths run the callback at once on the calling
        // thread. Only the remaining path moves to the UI thread.
        val activity = page.activity

        if (null == activity) {
            callback()
            return
        }

        // Without keepDom, an AppLaunchActivity is not finished. The page is notified and detached
        // from it instead.
        if (activity is AppLaunchActivity && !keepDom) {
            page.notifyClose()
            activity.detachPagePreservingLaunchActivity(page)
            callback()
            return
        }

        // 18 reuses the body mode the page was opened with
        val bodyMode = when (targetRenderMode) {
            18 -> page.bodyMode
            else -> targetRenderMode
        }
        val layoutDelay = when (delayTime) {
            0, 50, 150, 300 -> delayTime
            else -> when (delayTime.toLong()) {
                in Long.MIN_VALUE..0L -> 0
                in 1L..100L -> 50
                in 101L..225L -> 150
                else -> 300
            }
        }

        // The callback is registered before the UI-thread hop, but its timeout is only scheduled
        // once the close work actually runs.
        closeTimeouts[page.pageId] = callback

        fun onCloseUiThread() {
            page.notifyClose()

            if (activity is UniPageActivity) {
                activity.closePageActivity(keepDom)
            } else {
                activity.finish()
            }

            // dynamical change activity animation
            val enterResId = PageAnimator.enterAnimation(2, bodyMode, layoutDelay)
            val exitResId = PageAnimator.exitAnimation(2, bodyMode, layoutDelay)
            // The transition is overridden after finishing. API 34 and later use
            // overrideActivityTransition for the close transition; older versions use
            // overridePendingTransition.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                activity.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, enterResId, exitResId)
            } else {
                @Suppress("DEPRECATION")
                activity.overridePendingTransition(enterResId, exitResId)
            }

            ThreadManager.runOnUIDelayed({
                val pendingCallback = closeTimeouts.remove(page.pageId)
                if (pendingCallback != null) {
                    UniLog.w(TAG, "closePageActivity for page ${page.pageId} timeout.")
                    pendingCallback()
                }
            }, timeoutMillis)
        }

        if (ThreadManager.isUIThread()) {
            onCloseUiThread()
        } else {
            ThreadManager.runOnUI {
                onCloseUiThread()
            }
        }
    }
}
