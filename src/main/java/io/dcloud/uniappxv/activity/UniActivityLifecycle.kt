package io.dcloud.uniappxv.activity

import android.app.Activity
import android.app.Application
import android.os.Bundle
import io.dcloud.uniappxv.HostEngine
import java.lang.ref.WeakReference

/** Tracks the app's activities so that pages can be started from the one in front. */
object UniActivityLifecycle : Application.ActivityLifecycleCallbacks {
    private val activities = ArrayList<WeakReference<Activity>>()
    /** Started activities: the app is in the foreground while one is started (each page has its own activity). */
    private var started = 0

    fun registerActivityLifecycle(application: Application) {
        application.unregisterActivityLifecycleCallbacks(this)
        application.registerActivityLifecycleCallbacks(this)
        started = 0
    }

    /** The newest activity that is still alive. */
    fun getTopActivity(): Activity? {
        synchronized(activities) {
            activities.removeAll { it.get().let { a -> a == null || a.isFinishing || a.isDestroyed } }
            return activities.lastOrNull()?.get()
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        synchronized(activities) { activities.add(WeakReference(activity)) }
    }

    override fun onActivityResumed(activity: Activity) {
        // the resumed activity is the one in front
        synchronized(activities) {
            activities.removeAll { it.get() === activity }
            activities.add(WeakReference(activity))
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        synchronized(activities) { activities.removeAll { it.get().let { a -> a == null || a === activity } } }
    }

    override fun onActivityStarted(activity: Activity) {
        if (started++ == 0) HostEngine.currentApp?.notifyShow()
    }
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {
        if (--started == 0) HostEngine.currentApp?.notifyHide()
    }
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
