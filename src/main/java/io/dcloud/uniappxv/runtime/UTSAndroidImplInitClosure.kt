/*
 * Implements IUTSAndroid by forwarding each call to the host runtime's shared singletons:
 * HostEngine.currentApp for app, page and environment data, UTSAndroidImpl for the shared callback
 * lists, CallbackRegistry for theme listeners, and DeviceInfo and ScreenUtils for measurements.
 * The on* methods add lambdas to lists held on UTSAndroidImpl. Most off* methods either remove one
 * lambda or, when given null, clear the whole list under the same lock that the add uses. Geometry
 * methods turn Android pixels into logical units by dividing by `scale`, which is read from the
 * top activity's display. Most getters fall back to an empty string, 0 or "light" when no app,
 * page or activity is current.
 */
package io.dcloud.uniappxv.runtime

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import io.dcloud.uniappxv.APKConfig
import io.dcloud.uniappxv.CallbackRegistry
import io.dcloud.uniappxv.ColorGradientUtils
import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.LocaleTags
import io.dcloud.uniappxv.LocaleUtils
import io.dcloud.uniappxv.AppInfoHolder
import io.dcloud.uniappxv.SafeAreaHelper
import io.dcloud.uniappxv.ScreenUtils
import io.dcloud.uniappxv.UniPageImpl2
import io.dcloud.uniappxv.UniTabBarPageImpl
import io.dcloud.uniappxv.activity.UniActivityLifecycle
import io.dcloud.uniappxv.bridge.Bridge
import io.dcloud.uniappxv.utils.AppThemeUtil
import io.dcloud.uniappxv.utils.DeviceInfo
import io.dcloud.uniappxv.utils.ThreadManager
import io.dcloud.uniappxv.utils.TypefaceManager
import io.dcloud.uniappxv.utils.ValueHelper
import io.dcloud.uts.IUTSAndroid
import io.dcloud.uts.IUniActivityCallback
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSJSONObject

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineDispatcher

/**
 * Keeps no state of its own: every result is read from global runtime objects when the call is
 * made, and `scale` is recomputed on each access.
 */
class UTSAndroidImplInitClosure : IUTSAndroid {
    override fun getAppId(): String {
        // Returns an empty string when no app is current. The same fallback applies to the name
        // and compiler-version getters.
        return HostEngine.currentApp?.appId ?: ""
    }

    override fun getUniCompilerVersion(): String {
        return HostEngine.currentApp?.environment?.compilerVersion ?: ""
    }

    override fun getUniRuntimeVersion(): String {
        return AppInfoHolder.sdkVersionName
    }

    override fun getAppContext(): Context {
        return HostEngine.application
    }

    override fun convert2AbsFullPath(relativePath: String): String {
        // If no app is current, the input path is returned unchanged rather than resolved.
        return HostEngine.currentApp?.environment?.resolveUrl(
            relativePath,
            false
        ) ?: relativePath
    }

    override fun convertToNativeColor(color: String, defaultColor: Int): Int {
        return ColorGradientUtils.parseColor(color, defaultColor)
    }

    override fun convertToNativePx(value: String, defaultPx: Int): Int {
        // value2px yields a float, and toInt truncates toward zero, so 12.9 becomes 12.
        return ValueHelper.value2px(value, defaultPx.toFloat()).toInt()
    }

    override fun getAppRootPath(appId: String?): String {
        return UniAppResourceUpdateManager.getAppRootPath(HostEngine.application, appId)
    }

    override fun setAppPath(appId: String, versionName: String, path: String): Number {
        return UniAppResourceUpdateManager.setAppPath(HostEngine.application, appId, versionName, path)
    }

    override fun getAppName(): String {
        return HostEngine.currentApp?.config?.name ?: ""
    }

    override fun getInnerVersion(): String {
        return AppInfoHolder.appVersionName
    }

    override fun getAppVersion(): UTSJSONObject {
        // If the package info is null, both "code" and "name" are set to empty strings.
        // `with(UTSAndroidImpl)` only brings getApkVersionCode into scope.
        val packageInfo = UTSAndroidImpl.getApkPackageInfo()
        return UTSJSONObject().apply {
            set("code", with(UTSAndroidImpl) {
                packageInfo?.let { getApkVersionCode(it) }
            }.orEmpty())
            set("name", packageInfo?.versionName.orEmpty())
        }
    }

    override fun getAppWgtVersion(appId: String?): String {
        // A null appId means the current app. Otherwise the app is looked up by id, and an unknown
        // id gives "".
        return if (appId == null) {
            HostEngine.currentApp?.environment?.versionName
        } else {
            HostEngine.findAppByAppId(appId)?.environment?.versionName
        }.orEmpty()
    }

    override fun getUniCompilerRuleVersion(): Number {
        return 1
    }

    override fun getTopPageActivity(): Activity? {
        // The top page must be a UniPageImpl2, because `as` is a hard cast. A null page manager or
        // top page gives null.
        return HostEngine.currentApp?.pageManager?.topPage()?.run { this as UniPageImpl2 }?.activity
    }

    override fun getTopPageView(): View? {
        return HostEngine.currentApp?.pageManager?.topPage()?.run { this as UniPageImpl2 }?.pageView
    }

    override fun registerActivityCallback(
        callback: IUniActivityCallback,
        pageRoute: String?
    ) {
        // Stored as a map from callback to route, so registering the same callback again only
        // replaces its route. A null route is stored as-is.
        UTSAndroidImpl.doActivityCallbackMap[callback] = pageRoute
    }

    override fun unRegisterActivityCallback(callback: IUniActivityCallback) {
        if (UTSAndroidImpl.doActivityCallbackMap.containsKey(callback)) {
            UTSAndroidImpl.doActivityCallbackMap.remove(callback)
        }
    }

    override fun getResourcePath(resourceName: String): String {
        // No separator is inserted, so resourceName must carry its own leading separator if wwwDir
        // lacks a trailing one.
        return HostEngine.currentApp?.environment?.wwwDir + resourceName
    }

    /**
     * The context argument is not used. Only "ua" is filled, and "version" and "kernel" are always
     * empty.
     */
    override fun getWebViewInfo(context: Context): UTSJSONObject {
        return UTSJSONObject().apply {
            set("ua", HostEngine.getDefaultUerAgent())
            set("version", "")
            set("kernel", "")
        }
    }

    override fun onAppActivityResult(callback: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
        // Adds under onActivityResultLock so registration does not race with other users of the
        // list.
        synchronized(UTSAndroidImpl.onActivityResultLock) {
            UTSAndroidImpl.onActivityResultFuncList.add(callback)
        }
    }

    override fun offAppActivityResult(callback: ((requestCode: Int, resultCode: Int, data: Intent?) -> Unit)?) {
        // Passing null removes every registered result callback. Otherwise removal matches by
        // equality, so the caller must pass the same function object it registered.
        if (callback == null) {
            synchronized(UTSAndroidImpl.onActivityResultLock) {
                UTSAndroidImpl.onActivityResultFuncList.clear()
            }
            return
        }
        UTSAndroidImpl.onActivityResultFuncList.remove(callback)
    }

    override fun onAppActivityBack(callback: () -> Unit) {
        synchronized(UTSAndroidImpl.onBackLock) {
            UTSAndroidImpl.onBackFuncList.add(callback)
        }
    }

    override fun offAppActivityBack(callback: (() -> Unit)?) {
        if (callback == null) {
            synchronized(UTSAndroidImpl.onBackLock) {
                UTSAndroidImpl.onBackFuncList.clear()
            }
            return
        }
        UTSAndroidImpl.onBackFuncList.remove(callback)
    }

    override fun onAppActivityDestroy(callback: () -> Unit) {
        synchronized(UTSAndroidImpl.onDestroyLock) {
            UTSAndroidImpl.onDestroyFuncList.add(callback)
        }
    }

    override fun offAppActivityDestroy(callback: (() -> Unit)?) {
        if (callback == null) {
            synchronized(UTSAndroidImpl.onDestroyLock) {
                UTSAndroidImpl.onDestroyFuncList.clear()
            }
            return
        }
        UTSAndroidImpl.onDestroyFuncList.remove(callback)
    }

    override fun onAppActivityPause(callback: () -> Unit) {
        synchronized(UTSAndroidImpl.onPauseLock) {
            UTSAndroidImpl.onPauseFuncList.add(callback)
        }
    }

    override fun offAppActivityPause(callback: (() -> Unit)?) {
        if (callback == null) {
            synchronized(UTSAndroidImpl.onPauseLock) {
                UTSAndroidImpl.onPauseFuncList.clear()
            }
            return
        }
        UTSAndroidImpl.onPauseFuncList.remove(callback)
    }

    override fun onAppActivityResume(callback: () -> Unit) {
        synchronized(UTSAndroidImpl.onResumeLock) {
            UTSAndroidImpl.onResumeFuncList.add(callback)
        }
    }

    override fun offAppActivityResume(callback: (() -> Unit)?) {
        if (callback == null) {
            synchronized(UTSAndroidImpl.onResumeLock) {
                UTSAndroidImpl.onResumeFuncList.clear()
            }
            return
        }
        UTSAndroidImpl.onResumeFuncList.remove(callback)
    }

    override fun onAppActivityStop(callback: () -> Unit) {
        synchronized(UTSAndroidImpl.onStopLock) {
            UTSAndroidImpl.onStopFuncList.add(callback)
        }
    }

    /**
     * Unlike the other lifecycle pairs, this takes a non-null callback, so there is no clear-all
     * path.
     */
    override fun offAppActivityStop(callback: () -> Unit) {
        synchronized(UTSAndroidImpl.onStopLock) {
            UTSAndroidImpl.onStopFuncList.remove(callback)
        }
    }

    override fun onAppConfigChange(callback: (UTSJSONObject) -> Unit) {
        synchronized(UTSAndroidImpl.onAppConfigLock) {
            UTSAndroidImpl.onAppConfigFuncList.add(callback)
        }
    }

    override fun offAppConfigChange(callback: ((UTSJSONObject) -> Unit)?) {
        if (callback == null) {
            synchronized(UTSAndroidImpl.onAppConfigLock) {
                UTSAndroidImpl.onAppConfigFuncList.clear()
            }
            return
        }
        UTSAndroidImpl.onAppConfigFuncList.remove(callback)
    }

    override fun onAppTrimMemory(callback: (Number) -> Unit) {
        // The trim-memory list is changed without a lock, unlike the lifecycle lists above.
        UTSAndroidImpl.onAppTrimMemoryFuncList.add(callback)
    }

    override fun offAppTrimMemory(callback: ((Number) -> Unit)?) {
        UTSAndroidImpl.onAppTrimMemoryFuncList.remove(callback)
    }

    override fun isSyncDebug(): Boolean {
        return APKConfig.DEBUG
    }

    /**
     * Picks one of three listener lists by type and calls each listener in list order on the
     * calling thread. Any other type string is ignored.
     */
    override fun execPermissionRequestListener(type: String, permissions: UTSArray<String>) {
        when (type) {
            "request" -> {
                for (listener in UTSAndroidImpl.permissionRequestFunc) {
                    listener(permissions)
                }
            }

            "confirm" -> {
                for (listener in UTSAndroidImpl.permissionConfirmFunc) {
                    listener(permissions)
                }
            }

            "complete" -> {
                for (listener in UTSAndroidImpl.permissionRequestFinishedFunc) {
                    listener(permissions)
                }
            }
        }
    }

    override fun onPermissionRequest(listener: (permissionList: UTSArray<String>) -> Unit) {
        UTSAndroidImpl.permissionRequestFunc.add(listener)
    }

    override fun onPermissionConfirm(listener: (permissionList: UTSArray<String>) -> Unit) {
        UTSAndroidImpl.permissionConfirmFunc.add(listener)
    }

    override fun onPermissionComplete(listener: (permissionList: UTSArray<String>) -> Unit) {
        UTSAndroidImpl.permissionRequestFinishedFunc.add(listener)
    }

    override fun offPermissionRequest(listener: (permissionList: UTSArray<String>) -> Unit) {
        UTSAndroidImpl.permissionRequestFunc.remove(listener)
    }

    override fun offPermissionConfirm(listener: (permissionList: UTSArray<String>) -> Unit) {
        UTSAndroidImpl.permissionConfirmFunc.remove(listener)
    }

    override fun offPermissionComplete(listener: (permissionList: UTSArray<String>) -> Unit) {
        UTSAndroidImpl.permissionRequestFinishedFunc.remove(listener)
    }

    override fun getAppScheme(): String {
        // The launch URI as a string, or "" when there is no app or no URI.
        return HostEngine.currentApp?.launchUri?.toString() ?: ""
    }

    override fun offAppActivityRequestPermissionsResult(callback: ((requestCode: Int, permissions: UTSArray<String>, grantResults: UTSArray<Number>) -> Unit)?) {
        if (callback == null) {
            synchronized(UTSAndroidImpl.onPermissionResultLock) {
                UTSAndroidImpl.onActivityPermissionResultFuncList.clear()
            }
            return
        }
        UTSAndroidImpl.onActivityPermissionResultFuncList.remove(callback)
    }

    override fun onAppActivityRequestPermissionsResult(callback: (requestCode: Int, permissions: UTSArray<String>, grantResults: UTSArray<Number>) -> Unit) {
        synchronized(UTSAndroidImpl.onPermissionResultLock) {
            UTSAndroidImpl.onActivityPermissionResultFuncList.add(callback)
        }
    }

    override fun getScreenInfo(): UTSJSONObject {
        // Width and height are 0 when no activity is on top.
        val activity = getUniActivity()
        val scale = this.scale
        val screenWidth = if (activity != null) {
            // Rounds up after scaling. For example, 1080 px / 2.75 = 392.7 gives 393.
            io.dcloud.uts.Math.ceil(ScreenUtils.getScreenWidth(activity) / scale).toInt()
        } else 0
        val screenHeight = if (activity != null) {
            io.dcloud.uts.Math.ceil(ScreenUtils.getScreenHeight(activity) / scale).toInt()
        } else 0
        return UTSJSONObject().apply {
            set("screenWidth", screenWidth)
            set("screenHeight", screenHeight)
        }
    }

    /**
     * Scaled density of the top activity's default display, read fresh on every access. Callers
     * copy it into a local so one computation uses a single value.
     */
    val scale: Float
        get() {
            val wm = getUniActivity()?.getSystemService(Context.WINDOW_SERVICE) as WindowManager?
            val metrics = DisplayMetrics()
            // getRealMetrics measures the full display, including areas taken by system bars.
            wm?.defaultDisplay?.getRealMetrics(metrics)
            return metrics.scaledDensity
        }

    /**
     * 返回状态栏高度，单位为逻辑像素（由 android px 按 scale 换算）。
     */
    override fun getStatusBarHeight(): Int {
        // Returns 0 when no activity is on top.
        val activity = getUniActivity() ?: return 0
        // Refreshes the cached sStatusBarHeight before it is read. For example, 96 px / 2.75 =
        // 34.9 rounds to 35.
        DeviceInfo.updateStatusBarHeight(activity)
        return (DeviceInfo.sStatusBarHeight / scale).roundToInt()
    }

    /**
     * 窗口可用高度：页面 body 已有高度时直接返回，
     * 否则按屏幕高度扣除导航栏、状态栏与标题栏计算。
     */
    override fun getWindowHeight(): Int {
        val page = HostEngine.currentApp?.pageManager?.topPage() as? UniPageImpl2
        val safeAreaInsets = HostEngine.currentApp?.safeAreaInsets?.copy()
        // 沉浸式导航栏时窗口高度不扣除导航栏
        val edgeToEdge = if (page != null) {
            // Edge-to-edge is true when the page property (or the page's default) marks
            // three-button navigation translucent, or when the page uses gesture-line navigation.
            // With no page, it is true when the app's bottom safe area is positive.
            ValueHelper.toBoolean(
                page.pageProps["androidThreeButtonNavigationTranslucent"],
                page.androidThreeButtonNavigationTranslucent
            ) || page.navigationMode == NAV_GESTURE_LINE
        } else {
            (safeAreaInsets?.bottom ?: 0) > 0
        }
        if (page != null) {
            val bodyHeight = page.pageBody.height
            // A measured page body wins outright. The value is returned as-is, without the scale
            // division used below.
            if (bodyHeight > 0) {
                return bodyHeight
            }
        }

        // Prefers the top page's activity and falls back to the top activity. It returns 0 when
        // neither exists.
        val activity = getTopPageActivity() ?: getUniActivity() ?: return 0
        val scale = this.scale
        val root = activity.findViewById<ViewGroup?>(android.R.id.content)?.height ?: 0
        val availableHeight: Int
        // In multi-window mode the screen is shared, so the measured content-view height is used
        // instead of the screen height. This only happens once that view has a positive height.
        if (DeviceInfo.isInMultiWindowMode(activity) && root > 0) {
            availableHeight = Math.ceil(root.toDouble() / scale).toInt()
        } else {
            val hasNavigationBar = ScreenUtils.hasNavigationBar(activity)
            // The navigation mode comes from the page when there is one. Otherwise it is detected
            // from the root window insets and defaults to NAV_ANDROID_6_BUTTONS when no insets are
            // available.
            val navigationMode = if (page != null) {
                page.navigationMode
            } else {
                val window = activity.window
                val rootWindowInsets = window?.let { ViewCompat.getRootWindowInsets(it.decorView) }
                val detectedMode = if (rootWindowInsets != null) {
                    // The inset rects are updated before resolveNavigationMode is called with the
                    // same insets.
                    SafeAreaHelper.updateInsetRects(rootWindowInsets)
                    SafeAreaHelper.resolveNavigationMode(window, rootWindowInsets, false)
                } else {
                    null
                }
                detectedMode ?: NAV_ANDROID_6_BUTTONS
            }
            val navigationBarInsets = ViewCompat.getRootWindowInsets(activity.window.decorView)
                ?.getInsets(WindowInsetsCompat.Type.navigationBars())
            // 左右按键导航时导航栏位于侧边
            val navigationBarInset = when (navigationMode) {
                // With side-button navigation the bar sits at the left or right edge, so that
                // side's inset is taken as its size instead of the bottom inset.
                NAV_ANDROID_6_BUTTONS_REVERSE -> navigationBarInsets?.left ?: 0
                NAV_ANDROID_6_BUTTONS_BOTH -> navigationBarInsets?.right ?: 0
                else -> navigationBarInsets?.bottom ?: 0
            }
            // A live inset wins. Otherwise, if ScreenUtils reports a bar, the system
            // "navigation_bar_height" dimension is used. An identifier of 0 means the resource was
            // not found, giving 0.
            val navigationBarHeight = if (navigationBarInset > 0) {
                navigationBarInset
            } else if (hasNavigationBar) {
                val resources = activity.resources
                val identifier = resources.getIdentifier("navigation_bar_height", "dimen", "android")
                if (identifier > 0) resources.getDimensionPixelSize(identifier) else 0
            } else {
                0
            }
            val screenHeight = ScreenUtils.getScreenHeight(activity)
            // The navigation bar is subtracted only when not edge-to-edge. For example, (2400 −
            // 126) / 2.75 = 826.9 rounds up to 827.
            availableHeight = Math.ceil(
                (if (!edgeToEdge) screenHeight - navigationBarHeight else screenHeight).toDouble() / scale
            ).toInt()
        }
        // The status bar is measured on the same activity used for the height above.
        DeviceInfo.updateStatusBarHeight(activity)
        val result = (DeviceInfo.sStatusBarHeight / scale).roundToInt()
        // 有标题栏（或无页面）时额外扣除 44 的标题栏高度，否则不扣除
        val contentTop =
            if ((page != null && page.pageView.navigationBar != null) || page == null) result + 44 else 0
        // For example, 827 − (35 + 44) = 748. coerceAtLeast clamps to 0 if the deductions exceed
        // the available height.
        return (availableHeight - contentTop).coerceAtMost(availableHeight).coerceAtLeast(0)
    }

    /**
     * getFontFamily(...) 的查找顺序：
     * 1. 当前页面注册的自定义字体
     * 2. 当前 App 级别注册的应用字体
     * 3. 系统字体缓存
     */
    override fun getFontFamily(name: String): Typeface? {
        val appInstance = HostEngine.currentApp
        // Fonts registered on the top page are checked first. `.value` reads the page's lazily
        // built font map.
        var p: Typeface? = appInstance?.pageManager?.topPage()?.fontsMap?.value?.get(name)
        if (p != null) return p
        // Next the app-level map is checked. If there is no app or no entry, the elvis `return`
        // falls through to the system typeface cache.
        p = (HostEngine.currentApp?.lazyMap?.value?.get(name) ?: return TypefaceManager.getSystemTypeface(name))
        return p
    }

    /**
     * 通用的 setAppTheme API，传递期望的 theme 模式('dark', 'light', 'auto')。
     */
    override fun setAppTheme(theme: String) {
        HostEngine.currentApp?.apply {
            // Maps the theme to a mode: "dark" gives 0, "light" gives 1, "auto" gives −1. Any
            // other string gives null, so the call does nothing.
            val reqMode = when (theme) {
                "dark" -> 0
                "light" -> 1
                "auto" -> -1
                else -> null
            }
            reqMode?.let { mode ->
                if (appTheme != mode) {
                    val oldEffectiveTheme =
                        if (appTheme == -1) osTheme else appTheme
                    if (mode == -1 || mode == 0 || mode == 1) {
                        appTheme = mode
                        AppThemeUtil.setThemeMode(appId, mode)
                    }
                    val newEffectiveTheme = if (appTheme == -1) osTheme else appTheme
                    // Notifies only when the effective theme changes. For example, with auto mode
                    // and osTheme 0, setting "dark" stores 0 but sends nothing.
                    if (oldEffectiveTheme != newEffectiveTheme) {
                        // Converts to the bridge's model: dark (0) becomes 1, light (1) becomes 0,
                        // and an unresolved −1 becomes 2.
                        val uniThemeModel = when (if (appTheme == -1) osTheme else appTheme) {
                            -1 -> 2
                            0 -> 1
                            else -> 0
                        }
                        Bridge.setAppTheme(id, uniThemeModel)
                        CallbackRegistry.notifyThemeChanged(appId, newEffectiveTheme)
                    }
                }
            }
        }
    }

    /**
     * theme [-1,0,1] 对应 ThemeMode [AUTO, DARK, LIGHT]。
     */
    override fun onAppThemeChanged(callback: (UTSJSONObject) -> Unit): Number {
        // Returns −1 when no app is current. Otherwise it returns the id issued by
        // CallbackRegistry, which offAppThemeChanged needs.
        val currentApp = HostEngine.currentApp ?: return -1
        return CallbackRegistry.register(
            currentApp,
            CallbackRegistry.nextListenerId,
            CallbackRegistry.themeListenersByName,
            callback
        )
    }

    override fun onOsThemeChanged(callback: (UTSJSONObject) -> Unit): Number {
        // OS-theme listeners use their own id source and map. An id from here must go to
        // offOsThemeChanged, not offAppThemeChanged.
        val currentApp = HostEngine.currentApp ?: return -1
        return CallbackRegistry.register(
            currentApp,
            CallbackRegistry.nextCallbackId,
            CallbackRegistry.callbacksByName,
            callback
        )
    }

    override fun offAppThemeChanged(unRegisterId: Number) {
        // Unregisters by id from the app-theme map only.
        CallbackRegistry.unregister(unRegisterId, CallbackRegistry.themeListenersByName)
    }

    override fun offOsThemeChanged(unRegisterId: Number) {
        CallbackRegistry.unregister(unRegisterId, CallbackRegistry.callbacksByName)
    }

    override fun getUniActivity(): Activity? {
        return UniActivityLifecycle.getTopActivity()
    }

    override fun getLanguageInfo(context: Context): UTSJSONObject {
        // 获取 appLanguage 和 osLanguage 信息
        LocaleUtils.updateFromContext(this.getAppContext())
        return UTSJSONObject().apply {
            set("appLanguage", LocaleTags.languageScript)
            set("osLanguage", LocaleTags.languageCountry)
        }
    }

    override fun getOAID(): String {
        return ""
    }

    override fun isUniAppX(): Boolean {
        return true
    }

    override fun isUniMp(): Boolean {
        return false
    }

    override fun getDeviceID(context: Context): String {
        return DeviceInfo.getDeviceId(context)
    }

    override fun getAppTheme(): String {
        // −1 gives "auto", 0 gives "dark", and every other value, as well as no app, gives
        // "light".
        return HostEngine.currentApp?.appTheme?.run {
            when (this) {
                -1 -> "auto"
                0 -> "dark"
                else -> "light"
            }
        } ?: "light"
    }

    override fun getOsTheme(): String {
        // Uses the same mapping as getAppTheme, applied to the app's OS theme.
        return HostEngine.currentApp?.osTheme?.run {
            when (this) {
                -1 -> "auto"
                0 -> "dark"
                else -> "light"
            }
        } ?: "light"
    }

    override fun getNavigationMode(): String {
        val page = HostEngine.currentApp?.pageManager?.topPage() as? UniPageImpl2
        // No page, a page of another type, or an unlisted code all give "unknown".
        return when (page?.navigationMode) {
            NAV_GESTURE_LINE -> "gestureIndicator"
            NAV_FULL_SCREEN -> "fullscreen"
            NAV_ANDROID_6_BUTTONS -> "button"
            NAV_ANDROID_6_BUTTONS_BOTH -> "rightButton"
            NAV_ANDROID_6_BUTTONS_REVERSE -> "leftButton"
            else -> "unknown"
        }
    }

    override fun isUIThread(): Boolean {
        return ThreadManager.isUIThread()
    }

    override fun getDomCoroutineDispatcher(): CoroutineDispatcher {
        return UTSAndroidImpl.helper
    }

    override fun isTabBarShow(): Boolean {
        val appInstance = HostEngine.currentApp
        // Uses the last active page rather than topPage(). The result is true only if that page is
        // a tab-bar page whose selection state is visible.
        val page = appInstance?.pageManager?.activePages?.lastOrNull()
        val tabbarPage = page as? UniTabBarPageImpl
        val visible = tabbarPage?.selectionState?.visible == true
        return visible
    }

    override fun destroyInstance(obj: Any) {
        UTSBridge.destroyInstance(obj)
    }

    override fun isTitleNViewShow(): Boolean {
        val appInstance = HostEngine.currentApp
        // False when there is no app or when the top page is not a UniPageImpl2.
        val page = appInstance?.pageManager?.topPage() as? UniPageImpl2 ?: return false
        return page.pageView.navigationBar != null
    }

    override fun quitApp() {
        HostEngine.currentApp?.quit()
    }

    override fun getSafeAreaInsets(): UTSJSONObject {
        val appInstance = HostEngine.currentApp
        val page = appInstance?.pageManager?.topPage() as? UniPageImpl2
        // 页面自身记录的安全区
        val cachedInsets = page?.safeAreaInsets
        // A body with positive height means the page's own cached insets are trusted.
        val hasCustomBody = page?.pageBody?.let { it.height > 0 } ?: false
        // 页面 body 尚无高度时改用应用级安全区
        val borderInsets =
            if (hasCustomBody) null else HostEngine.currentApp?.safeAreaInsets?.copy()
        val resolvedActivity = page?.activity ?: getUniActivity()
        // Null when neither a page activity nor a top activity exists.
        val splitScreenMode = resolvedActivity?.let { DeviceInfo.getSplitScreenPosition(it) }
        // 分屏位于上方或侧边时按当前 Activity 计算状态栏高度
        val statusBarHeight =
            if (splitScreenMode == "top" || splitScreenMode == "side") (DeviceInfo.getStatusHeight(resolvedActivity!!) / this.scale).roundToInt() else getStatusBarHeight()
        // Left, right and bottom come from one source chosen by hasCustomBody, each defaulting to
        // 0. Top is always the status-bar height computed above.
        return UTSJSONObject().apply {
            set("left", if (hasCustomBody) cachedInsets?.left ?: 0 else borderInsets?.left ?: 0)
            set(
                "right",
                if (hasCustomBody) cachedInsets?.right ?: 0 else borderInsets?.right ?: 0
            )
            set(
                "bottom",
                if (hasCustomBody) cachedInsets?.bottom ?: 0 else borderInsets?.bottom ?: 0
            )
            set("top", statusBarHeight)
        }
    }

    /**
     * Navigation-mode codes compared against page.navigationMode and
     * SafeAreaHelper.resolveNavigationMode. getNavigationMode and getWindowHeight branch on them.
     */
    companion object {
        private const val NAV_GESTURE_LINE = 2
        private const val NAV_FULL_SCREEN = 3
        private const val NAV_ANDROID_6_BUTTONS = 4
        private const val NAV_ANDROID_6_BUTTONS_BOTH = 6
        private const val NAV_ANDROID_6_BUTTONS_REVERSE = 5
    }
}
