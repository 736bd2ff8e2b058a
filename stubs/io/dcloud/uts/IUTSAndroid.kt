// Stand-in for DCloud's UTS runtime (io.dcloud.uts), written from its callers in this tree:
// what the host runtime provides to UTS code; implemented by the tree's UTSAndroidImplInitClosure.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.view.View
import kotlinx.coroutines.CoroutineDispatcher

interface IUTSAndroid {
    fun getAppId(): String
    fun getUniCompilerVersion(): String
    fun getUniRuntimeVersion(): String
    fun getAppContext(): Context
    fun convert2AbsFullPath(relativePath: String): String
    fun convertToNativeColor(color: String, defaultColor: Int): Int
    fun convertToNativePx(value: String, defaultPx: Int): Int
    fun getAppRootPath(appId: String?): String
    fun setAppPath(appId: String, versionName: String, path: String): Number
    fun getAppName(): String
    fun getInnerVersion(): String
    fun getAppVersion(): UTSJSONObject
    fun getAppWgtVersion(appId: String?): String
    fun getUniCompilerRuleVersion(): Number
    fun getTopPageActivity(): Activity?
    fun getTopPageView(): View?
    fun registerActivityCallback(callback: IUniActivityCallback, pageRoute: String?)
    fun unRegisterActivityCallback(callback: IUniActivityCallback)
    fun getResourcePath(resourceName: String): String
    fun getWebViewInfo(context: Context): UTSJSONObject
    fun onAppActivityResult(callback: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit)
    fun offAppActivityResult(callback: ((requestCode: Int, resultCode: Int, data: Intent?) -> Unit)?)
    fun onAppActivityBack(callback: () -> Unit)
    fun offAppActivityBack(callback: (() -> Unit)?)
    fun onAppActivityDestroy(callback: () -> Unit)
    fun offAppActivityDestroy(callback: (() -> Unit)?)
    fun onAppActivityPause(callback: () -> Unit)
    fun offAppActivityPause(callback: (() -> Unit)?)
    fun onAppActivityResume(callback: () -> Unit)
    fun offAppActivityResume(callback: (() -> Unit)?)
    fun onAppActivityStop(callback: () -> Unit)
    fun offAppActivityStop(callback: () -> Unit)
    fun onAppConfigChange(callback: (UTSJSONObject) -> Unit)
    fun offAppConfigChange(callback: ((UTSJSONObject) -> Unit)?)
    fun onAppTrimMemory(callback: (Number) -> Unit)
    fun offAppTrimMemory(callback: ((Number) -> Unit)?)
    fun isSyncDebug(): Boolean
    fun execPermissionRequestListener(type: String, permissions: UTSArray<String>)
    fun onPermissionRequest(listener: (permissionList: UTSArray<String>) -> Unit)
    fun onPermissionConfirm(listener: (permissionList: UTSArray<String>) -> Unit)
    fun onPermissionComplete(listener: (permissionList: UTSArray<String>) -> Unit)
    fun offPermissionRequest(listener: (permissionList: UTSArray<String>) -> Unit)
    fun offPermissionConfirm(listener: (permissionList: UTSArray<String>) -> Unit)
    fun offPermissionComplete(listener: (permissionList: UTSArray<String>) -> Unit)
    fun getAppScheme(): String
    fun offAppActivityRequestPermissionsResult(callback: ((requestCode: Int, permissions: UTSArray<String>, grantResults: UTSArray<Number>) -> Unit)?)
    fun onAppActivityRequestPermissionsResult(callback: (requestCode: Int, permissions: UTSArray<String>, grantResults: UTSArray<Number>) -> Unit)
    fun getScreenInfo(): UTSJSONObject
    fun getStatusBarHeight(): Int
    fun getWindowHeight(): Int
    fun getFontFamily(name: String): Typeface?
    fun setAppTheme(theme: String)
    fun onAppThemeChanged(callback: (UTSJSONObject) -> Unit): Number
    fun onOsThemeChanged(callback: (UTSJSONObject) -> Unit): Number
    fun offAppThemeChanged(unRegisterId: Number)
    fun offOsThemeChanged(unRegisterId: Number)
    fun getUniActivity(): Activity?
    fun getLanguageInfo(context: Context): UTSJSONObject
    fun getOAID(): String
    fun isUniAppX(): Boolean
    fun isUniMp(): Boolean
    fun getDeviceID(context: Context): String
    fun getAppTheme(): String
    fun getOsTheme(): String
    fun getNavigationMode(): String
    fun isUIThread(): Boolean
    fun getDomCoroutineDispatcher(): CoroutineDispatcher
    fun isTabBarShow(): Boolean
    fun destroyInstance(obj: Any)
    fun isTitleNViewShow(): Boolean
    fun quitApp()
    fun getSafeAreaInsets(): UTSJSONObject
}
