// Stand-in for DCloud's UTS runtime (io.dcloud.uts), written from its callers in this tree:
// the host runtime as UTS code sees it; each call goes to the IUTSAndroid the host installs (UTSAndroidImpl.init).
package io.dcloud.uts

import android.app.Activity
import android.content.Context

object UTSAndroid {
    lateinit var utsAndroid: IUTSAndroid

    fun getAppId(): String = utsAndroid.getAppId()

    fun getAppContext(): Context = utsAndroid.getAppContext()

    fun getUniActivity(): Activity? = utsAndroid.getUniActivity()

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
}
