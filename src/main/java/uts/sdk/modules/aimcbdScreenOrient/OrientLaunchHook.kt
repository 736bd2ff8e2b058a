package uts.sdk.modules.aimcbdScreenOrient

import android.app.Activity
import android.os.Build
import android.window.SplashScreen
import java.util.WeakHashMap

/**
 * Once the launch splash has been released, later activities must not hold a system splash of their own:
 * each activity is patched once so that its splash screen is removed as soon as it would start its exit.
 */
object OrientLaunchHook {
    private val patched = WeakHashMap<Activity, Boolean>()

    @JvmStatic
    fun patch(activity: Activity) {
        synchronized(patched) {
            if (patched.put(activity, true) == true) return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            activity.splashScreen.setOnExitAnimationListener { view -> view.remove() }
        }
    }
}
