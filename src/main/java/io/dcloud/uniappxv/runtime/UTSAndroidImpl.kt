/*
 * Fans out host activity events to lists of registered listeners. Three callback objects receive
 * lifecycle events, result, back and permission events, and trim-memory events. Each object
 * forwards its event to a dispatch method that calls every listener in its CopyOnWriteArrayList in
 * list order. init registers the three objects as keys of doActivityCallbackMap only once, using a
 * volatile flag and a lock on the map, but it installs a new UTSAndroidImplInitClosure as
 * UTSAndroid.utsAndroid on every call. The package-info helpers read the host application's
 * version and pick the platform API by SDK level.
 */
package io.dcloud.uniappxv.runtime

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import io.dcloud.uniappxv.DomThreadDispatcher
import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.utils.UniLog
import io.dcloud.uts.IUniActivityCallback
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import java.util.concurrent.CopyOnWriteArrayList

object UTSAndroidImpl {

    /**
     * Forwards destroy, pause, resume and stop events to the matching listener lists and ignores
     * the params argument.
     */
    private val activityLifecycleDispatcher = object : UniActivityLifeCycleCallback() {
        override fun onDestroy(params: UniActivityParams) {
            dispatchAppActivityDestroy()
        }

        override fun onPause(params: UniActivityParams) {
            dispatchAppActivityPause()
        }

        override fun onResume(params: UniActivityParams) {
            dispatchAppActivityResume()
        }

        override fun onStop(params: UniActivityParams) {
            dispatchAppActivityStop()
        }
    }

    /**
     * Forwards activity results, back presses and permission results; permission data is converted
     * to UTS arrays before dispatch.
     */
    private val activityDispatcher = object : UniActivityCallback() {
        override fun onActivityResult(params: UniActivityParams, requestCode: Int, resultCode: Int, data: Intent?) {
            dispatchAppActivityResult(requestCode, resultCode, data)
        }

        override fun onBackPressed(params: UniActivityParams) {
            dispatchAppActivityBack()
        }

        override fun onRequestPermissionsResult(
            params: UniActivityParams,
            requestCode: Int,
            permissions: List<String>,
            grantResults: IntArray
        ) {
            dispatchAppActivityRequestPermissionsResult(
                requestCode,
                UTSArray.fromNative(permissions),
                UTSArray.fromNative(grantResults.map { it }.toMutableList())
            )
        }
    }

    /**
     * Only trim-memory events are forwarded, and the level is passed on unchanged as a Number.
     */
    private val activityComponentDispatcher = object : UniActivityComponentCallback(){
        override fun onTrimMemory(params: UniActivityParams, level: Int) {
            dispatchAppTrimMemory(level)
        }
    }

    val onActivityResultLock = Object()
    val onBackLock = Object()
    val onDestroyLock = Object()
    val onPauseLock = Object()
    val onResumeLock = Object()
    val onStopLock = Object()
    val onAppConfigLock = Object()

    /**
     * Listeners may be added or removed while a dispatch is running, because each loop walks a
     * snapshot of the list taken when the loop starts.
     */
    var onAppTrimMemoryFuncList = CopyOnWriteArrayList<(number: Number) -> Unit>()


    var onDestroyFuncList = CopyOnWriteArrayList<() -> Unit>()
    val onPermissionResultLock = Object()

    /**
     * Calls each listener synchronously on the calling thread; an exception from one listener ends
     * the loop, so later listeners are not called.
     */
    internal fun dispatchAppTrimMemory(level: Number) {
        for (func in onAppTrimMemoryFuncList) {
            func(level)
        }
    }
    var onPauseFuncList = CopyOnWriteArrayList<() -> Unit>()
    var onResumeFuncList = CopyOnWriteArrayList<() -> Unit>()
    var onStopFuncList = CopyOnWriteArrayList<() -> Unit>()


    /**
     * Follows the same pattern as the trim-memory dispatch: listeners run in list order, and an
     * empty list makes the call a no-op.
     */
    internal fun dispatchAppActivityDestroy() {
        for (func in onDestroyFuncList) {
            func()
        }
    }

    internal fun dispatchAppActivityPause() {
        for (func in onPauseFuncList) {
            func()
        }
    }

    internal fun dispatchAppActivityResume() {
        for (func in onResumeFuncList) {
            func()
        }
    }

    internal fun dispatchAppActivityStop() {
        for (func in onStopFuncList) {
            func()
        }
    }
    var onBackFuncList = CopyOnWriteArrayList<() -> Unit>()

    internal fun dispatchAppActivityBack() {
        for (func in onBackFuncList) {
            func()
        }
    }

    val helper = DomThreadDispatcher()

    /**
     * These permission hook lists are val, so the list objects stay fixed, unlike the var listener
     * lists, which can be replaced as a whole.
     */
    public val permissionRequestFunc = CopyOnWriteArrayList<(permissions: UTSArray<String>) -> Unit>()
    public val permissionConfirmFunc = CopyOnWriteArrayList<(permissions: UTSArray<String>) -> Unit>()
    public val permissionRequestFinishedFunc = CopyOnWriteArrayList<(permissions: UTSArray<String>) -> Unit>()
    var onActivityPermissionResultFuncList = CopyOnWriteArrayList<(requestCode: Int, permissions: UTSArray<String>, grantResults: UTSArray<Number>) -> Unit>()

    /**
     * grantResults arrive already converted to Numbers by activityDispatcher, while requestCode
     * stays an Int.
     */
    internal fun dispatchAppActivityRequestPermissionsResult(requestCode: Int, permissions: UTSArray<String>, grantResults: UTSArray<Number>) {
        for (func in onActivityPermissionResultFuncList) {
            func(requestCode, permissions, grantResults)
        }
    }

    var onActivityResultFuncList = CopyOnWriteArrayList<(requestCode: Int, resultCode: Int, data: Intent?) -> Unit>()

    /**
     * data can be null when the activity returned no Intent, and listeners receive it unchanged.
     */
    internal fun dispatchAppActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        for (func in onActivityResultFuncList) {
            func(requestCode, resultCode, data)
        }
    }

    var onAppConfigFuncList = CopyOnWriteArrayList<(appConfig: UTSJSONObject) -> Unit>()
    /**
     * Keys are the activity callbacks registered by init, and their values stay null.
     */
    val doActivityCallbackMap = mutableMapOf<IUniActivityCallback, String?>()

    // Returns null when the host application is unavailable or the package lookup fails
    internal fun getApkPackageInfo(): PackageInfo? {
        // The host application lookup can throw, so it is tried on its own, and a failure there
        // returns null without logging.
        val application: Context
        try {
            application = HostEngine.application
        } catch (e: Exception) {
            return null
        }
        return try {
            // API 33 added the PackageInfoFlags overload, so older levels use the int-flags form;
            // both calls pass no extra flags.
            if (Build.VERSION.SDK_INT >= 33) {
                application.packageManager.getPackageInfo(application.packageName, PackageManager.PackageInfoFlags.of(0L))
            } else {
                application.packageManager.getPackageInfo(application.packageName, 0)
            }
        } catch (e: Exception) {
            UniLog.w("UTSAndroidImpl", "read apk version failed", e)
            null
        }
    }

    internal fun getApkVersionCode(info: PackageInfo): String {
        // From API 28 longVersionCode also carries the major version bits; older levels read the
        // int versionCode, so a versionCode of 120 yields "120".
        if (Build.VERSION.SDK_INT >= 28) {
            return info.longVersionCode.toString()
        }
        return info.versionCode.toString()
    }

    /**
     * Volatile so that the unlocked first check in init sees a write made by another thread.
     */
    @Volatile
    private var initialized: Boolean = false
    fun init(){
        if(!initialized){
            // Double-checked locking: the second check inside the lock stops two racing threads
            // from both registering the callbacks.
            synchronized(doActivityCallbackMap) {
                if(!initialized) {
                    doActivityCallbackMap[activityLifecycleDispatcher] = null
                    doActivityCallbackMap[activityDispatcher] = null
                    doActivityCallbackMap[activityComponentDispatcher] = null
                    initialized = true
                }
            }
        }
        // This runs on every init call, outside the guard, so UTSAndroid.utsAndroid gets a new
        // closure each time.
        UTSAndroid.utsAndroid = UTSAndroidImplInitClosure()
    }
}
