/*
 * Brings a running app's task to the foreground and stores its launch URI and a pending new-intent
 * on the app. bringAppToFront activates the app, picks the target activity and moves that
 * activity's task to the front. If the target is already resumed, it posts runPendingCallback,
 * which calls notifyShow only when the app is initialized and an intent is pending.
 */
package io.dcloud.uniappxv

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import io.dcloud.uniappxv.activity.UniActivityLifecycle
import io.dcloud.uniappxv.utils.UniLog

object ActivityTaskHelper {
fun bringAppToFront(activity: Activity, app: AppRuntime, intent: Intent?, tag: String): Boolean {
    HostEngine.activateApp(app)
    // Use the activity of the app's current page; otherwise the top activity, if this app is the current one.
    val target = (app.pageManager.topPage())?.activity
        ?: UniActivityLifecycle.getTopActivity()?.takeIf { HostEngine.currentApp == app }
        ?: return false
    try {
        val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        // The task is matched by id to the target's taskId. With no match it returns false before
        // any intent state is written.
        val task = am.appTasks.firstOrNull { it.taskInfo.id == target.taskId } ?: return false
        task.moveToFront()
    } catch (e: Exception) {
        UniLog.e(tag, "moveTaskToFront failed", e)
        return false
    }
    app.launchUri = intent?.data
    app.pendingNewIntent = PendingNewIntentOptions(intent?.data?.toString())
    if (target is LifecycleOwner && target.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
        target.window.decorView.post { runPendingCallback(app) }
    }
    return true
}

fun finishWithoutAnimation(activity: Activity) {
    activity.finish()
    // Passing 0, 0 right after finish suppresses the exit transition.
    activity.overridePendingTransition(0, 0)
}

fun runPendingCallback(app: AppRuntime) {
    if (!app.initialized) return
    if (app.pendingNewIntent == null) return
    app.notifyShow()
}
}
