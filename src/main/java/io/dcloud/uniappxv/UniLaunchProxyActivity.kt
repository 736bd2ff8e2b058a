/*
 * Works as a trampoline activity. On creation and on every new intent, it asks the host engine for
 * the topmost running app and tries to bring that task to the front with the incoming intent. If
 * no app is running or the restore fails, it starts the launcher activity with the intent's
 * action, data and extras. It then finishes itself without animation.
 */
package io.dcloud.uniappxv

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import io.dcloud.uniappxv.utils.UniLog

/**
 * 启动代理 Activity：
 * 若已有运行中的应用任务则将其切回前台，否则转发到 launcher activity，随后结束自身。
 */
class UniLaunchProxyActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val intent = getIntent()
        val topTask = HostEngine.findTopRunningApp()

        if (topTask != null) {
            // Only a successful restore ends here. A failed one logs a warning and falls through
            // to the launcher path.
            if (ActivityTaskHelper.bringAppToFront(this, topTask, intent, TAG)) {
                ActivityTaskHelper.finishWithoutAnimation(this)
                return
            }
            UniLog.w(TAG, "running task not restored, forward to launcher activity")
        }
        // Forward to the app's launcher activity
        forwardToLauncher(intent)
        ActivityTaskHelper.finishWithoutAnimation(this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see the new one.
        setIntent(intent)

        // Same handling for a new intent
        val topTask = HostEngine.findTopRunningApp()
        if (topTask != null) {
            if (ActivityTaskHelper.bringAppToFront(this, topTask, intent, TAG)) {
                ActivityTaskHelper.finishWithoutAnimation(this)
                return
            }
            UniLog.w(TAG, "running task not restored, forward to launcher activity")
        }
        forwardToLauncher(intent)
        ActivityTaskHelper.finishWithoutAnimation(this)
    }

    /**
     * Fallback: start the launcher activity, carrying over the incoming
     * intent's action, data and extras.
     */
    private fun forwardToLauncher(intent: Intent?) {
        // Without a launch intent nothing is started, but the caller still finishes this activity.
        val launcherIntent = packageManager.getLaunchIntentForPackage(packageName) ?: run {
            UniLog.w(TAG, "launcher activity not found for package=$packageName")
            return
        }

        Intent(launcherIntent).apply {
            if (intent != null) {
                action = intent.action
                data = intent.data
                intent.extras?.let { putExtras(it) }
            }
            // CLEAR_TOP together with SINGLE_TOP reuses an existing launcher instance. It clears
            // the activities above that instance and delivers the intent to its onNewIntent rather
            // than creating a new one.
            addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_NO_ANIMATION,
            )
            startActivity(this)
        }
    }

    companion object {
        private const val TAG = "UniLaunchProxyActivity"
    }
}
