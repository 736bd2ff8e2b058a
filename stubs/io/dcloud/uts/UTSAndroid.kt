// Stand-in for DCloud's UTS runtime (io.dcloud.uts), written from its callers in this tree:
// the host runtime as UTS code sees it; each call goes to the IUTSAndroid the host installs (UTSAndroidImpl.init).
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicInteger

object UTSAndroid {
    lateinit var utsAndroid: IUTSAndroid

    fun getAppId(): String = utsAndroid.getAppId()

    fun getAppContext(): Context = utsAndroid.getAppContext()

    fun getUniActivity(): Activity? = utsAndroid.getUniActivity()

    /** Lifecycle and result callbacks of the app's activities, for the page of that route (any page: null). */
    fun onActivityCallback(callback: IUniActivityCallback, pageRoute: String? = null) = utsAndroid.registerActivityCallback(callback, pageRoute)

    fun offActivityCallback(callback: IUniActivityCallback) = utsAndroid.unRegisterActivityCallback(callback)

    /** Forgets a UTS class instance that the JS side may hold by id. */
    fun destroyInstance(instance: Any?) = UTSBridge.destroyInstance(instance)

    fun getDeviceID(context: Context): String = utsAndroid.getDeviceID(context)

    fun convert2AbsFullPath(relativePath: String): String = utsAndroid.convert2AbsFullPath(relativePath)

    fun getAppRootPath(appId: String?): String = utsAndroid.getAppRootPath(appId)

    fun setAppPath(appId: String, versionName: String, path: String): Number = utsAndroid.setAppPath(appId, versionName, path)

    fun getAppWgtVersion(appId: String? = null): String = utsAndroid.getAppWgtVersion(appId)

    fun getUniCompilerRuleVersion(): Number = utsAndroid.getUniCompilerRuleVersion()

    fun isSyncDebug(): Boolean = utsAndroid.isSyncDebug()

    /** No privacy prompt is configured for apps of this runtime, so none is waiting to be agreed to. */
    fun isPrivacyAgree(): Boolean = true

    /** JS typeof. */
    fun `typeof`(value: Any?): String = when (value) {
        null -> "object"
        is String -> "string"
        is Number -> "number"
        is Boolean -> "boolean"
        is Function<*> -> "function"
        else -> "object"
    }

    /** Whether every one of [permissions] is granted to the app. */
    fun checkSystemPermissionGranted(context: Context, permissions: UTSArray<String>): Boolean =
        permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    private val permissionRequestCodes = AtomicInteger(0x5500)

    /**
     * Asks the user for [permissions] through [activity]: [success] hears (all granted, the granted ones) when any is
     * granted, [fail] hears (never ask again, the denied ones) when any is denied. What is granted already answers at once.
     */
    fun requestSystemPermission(
        activity: Activity, permissions: UTSArray<String>,
        success: (allRight: Boolean, granted: UTSArray<String>) -> Unit,
        fail: (doNotAskAgain: Boolean, denied: UTSArray<String>) -> Unit,
        requestPermissionIfDeny: Boolean = false
    ) {
        if (checkSystemPermissionGranted(activity, permissions)) {
            success(true, permissions)
            return
        }
        val code = permissionRequestCodes.incrementAndGet() and 0xffff
        lateinit var listener: (Int, UTSArray<String>, UTSArray<Number>) -> Unit
        listener = { requestCode, names, results ->
            if (requestCode == code) {
                utsAndroid.offAppActivityRequestPermissionsResult(listener)
                utsAndroid.execPermissionRequestListener("complete", permissions)
                val granted = UTSArray<String>()
                val denied = UTSArray<String>()
                names.forEachIndexed { i, name ->
                    if (results.getOrNull(i)?.toInt() == PackageManager.PERMISSION_GRANTED) granted.add(name) else denied.add(name)
                }
                if (granted.isNotEmpty()) success(denied.isEmpty(), granted)
                if (denied.isNotEmpty() || names.isEmpty()) {
                    fail(denied.any { !ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }, denied)
                }
            }
        }
        utsAndroid.execPermissionRequestListener("request", permissions)
        utsAndroid.onAppActivityRequestPermissionsResult(listener)
        ActivityCompat.requestPermissions(activity, permissions.toTypedArray(), code)
    }

    /** The dispatcher of the thread named [name] ("main", or any other name for a background thread). */
    fun getDispatcher(name: String?): UTSTaskDispatcher = UTSTaskDispatcher(name ?: "main")
}
