/*
 * Gathers device, OS, app, screen and window facts into result objects. getWindowInfo measures the
 * running activity: density from its display metrics, screen size and safe-area insets from the
 * UTSAndroid host, and window width from the content view. getSystemInfoSync calls getWindowInfo
 * first and then adds build, configuration and host-provided app and language data. getSystemInfo
 * runs the sync version and reports through success or fail, then complete.
 */
package uts.sdk.modules.DCloudUniGetSystemInfo

import android.content.res.Configuration
import android.os.Build
import io.dcloud.uniapp.UniError
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSObject

// Device, OS, screen and window of the running activity; sizes in logical pixels (px / density).

open class GetSystemInfoOptions(
    open var success: ((result: GetSystemInfoResult) -> Unit)? = null,
    open var fail: ((result: UniError) -> Unit)? = null,
    open var complete: ((result: Any?) -> Unit)? = null,
) : UTSObject()

/**
 * Edges of the safe area as coordinates on the screen, plus its width and height; getWindowInfo
 * derives them from the screen size minus the insets.
 */
open class SafeArea(
    @JsonNotNull open var left: Number,
    @JsonNotNull open var right: Number,
    @JsonNotNull open var top: Number,
    @JsonNotNull open var bottom: Number,
    @JsonNotNull open var width: Number,
    @JsonNotNull open var height: Number,
) : UTSObject()

open class SafeAreaInsets(
    @JsonNotNull open var left: Number,
    @JsonNotNull open var right: Number,
    @JsonNotNull open var top: Number,
    @JsonNotNull open var bottom: Number,
) : UTSObject()

open class GetWindowInfoResult(
    @JsonNotNull open var pixelRatio: Number,
    @JsonNotNull open var screenWidth: Number,
    @JsonNotNull open var screenHeight: Number,
    @JsonNotNull open var windowWidth: Number,
    @JsonNotNull open var windowHeight: Number,
    @JsonNotNull open var statusBarHeight: Number,
    @JsonNotNull open var safeArea: SafeArea,
    @JsonNotNull open var safeAreaInsets: SafeAreaInsets,
) : UTSObject()

open class GetSystemInfoResult(
    @JsonNotNull open var brand: String,
    @JsonNotNull open var model: String,
    @JsonNotNull open var deviceId: String,
    @JsonNotNull open var deviceType: String,
    @JsonNotNull open var deviceOrientation: String,
    @JsonNotNull open var devicePixelRatio: Number,
    @JsonNotNull open var platform: String,
    @JsonNotNull open var system: String,
    @JsonNotNull open var osName: String,
    @JsonNotNull open var osVersion: String,
    @JsonNotNull open var osAndroidAPILevel: Number,
    @JsonNotNull open var osLanguage: String,
    @JsonNotNull open var osTheme: String,
    @JsonNotNull open var appId: String,
    @JsonNotNull open var appName: String,
    @JsonNotNull open var appVersion: String,
    @JsonNotNull open var appLanguage: String,
    @JsonNotNull open var appTheme: String,
    @JsonNotNull open var uniPlatform: String,
    @JsonNotNull open var uniRuntimeVersion: String,
    @JsonNotNull open var screenWidth: Number,
    @JsonNotNull open var screenHeight: Number,
    @JsonNotNull open var windowWidth: Number,
    @JsonNotNull open var windowHeight: Number,
    @JsonNotNull open var statusBarHeight: Number,
    @JsonNotNull open var safeArea: SafeArea,
    @JsonNotNull open var safeAreaInsets: SafeAreaInsets,
) : UTSObject()

fun getWindowInfo(): GetWindowInfoResult {
    val host = UTSAndroid.utsAndroid
    // Throws UniError when no activity is running; getSystemInfo catches exactly this type and
    // turns it into a fail callback.
    val activity = host.getUniActivity() ?: throw UniError("uni-getWindowInfo", 1, "no activity is running")
    val ratio = activity.resources.displayMetrics.density
    val screen = host.getScreenInfo()
    // Precondition: the host's screen info carries both keys, since !! throws a
    // NullPointerException when one is absent.
    val screenWidth = screen.getNumber("screenWidth")!!.toInt()
    val screenHeight = screen.getNumber("screenHeight")!!.toInt()
    val content = activity.findViewById<android.view.View?>(android.R.id.content)
    // The content width is in physical pixels, so it is divided by density: 1080 px at density
    // 2.75 rounds to 393. Before layout the width is 0, and the screen width is used instead.
    val windowWidth = if (content != null && content.width > 0) Math.round(content.width / ratio) else screenWidth
    val insets = host.getSafeAreaInsets()
    val left = insets.getNumber("left")!!.toInt()
    val right = insets.getNumber("right")!!.toInt()
    val top = insets.getNumber("top")!!.toInt()
    val bottom = insets.getNumber("bottom")!!.toInt()
    // Example: screen 393x852 with insets left 0, right 0, top 47, bottom 34 gives a safe area
    // from top 47 to bottom 818, width 393 and height 771.
    return GetWindowInfoResult(
        pixelRatio = ratio,
        screenWidth = screenWidth,
        screenHeight = screenHeight,
        windowWidth = windowWidth,
        windowHeight = host.getWindowHeight(),
        statusBarHeight = host.getStatusBarHeight(),
        safeArea = SafeArea(left, screenWidth - right, top, screenHeight - bottom, screenWidth - right - left, screenHeight - bottom - top),
        safeAreaInsets = SafeAreaInsets(left, right, top, bottom),
    )
}

/**
 * Calls getWindowInfo first, so with no activity it throws before reading anything else.
 */
fun getSystemInfoSync(): GetSystemInfoResult {
    val host = UTSAndroid.utsAndroid
    val window = getWindowInfo()
    val context = host.getAppContext()
    val configuration = context.resources.configuration
    val language = host.getLanguageInfo(context)
    // The brand is lowercased. deviceType is "pad" when the smallest screen width is at least 600
    // dp, so 411 dp gives "phone". Missing language or version strings become "".
    return GetSystemInfoResult(
        brand = Build.BRAND.lowercase(),
        model = Build.MODEL,
        deviceId = host.getDeviceID(context),
        deviceType = if (configuration.smallestScreenWidthDp >= 600) "pad" else "phone",
        deviceOrientation = if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait",
        devicePixelRatio = window.pixelRatio,
        platform = "android",
        system = "Android " + Build.VERSION.RELEASE,
        osName = "android",
        osVersion = Build.VERSION.RELEASE,
        osAndroidAPILevel = Build.VERSION.SDK_INT,
        osLanguage = language.getString("osLanguage") ?: "",
        osTheme = host.getOsTheme(),
        appId = host.getAppId(),
        appName = host.getAppName(),
        appVersion = host.getAppVersion().getString("name") ?: "",
        appLanguage = language.getString("appLanguage") ?: "",
        appTheme = host.getAppTheme(),
        uniPlatform = "app",
        uniRuntimeVersion = host.getUniRuntimeVersion(),
        screenWidth = window.screenWidth,
        screenHeight = window.screenHeight,
        windowWidth = window.windowWidth,
        windowHeight = window.windowHeight,
        statusBarHeight = window.statusBarHeight,
        safeArea = window.safeArea,
        safeAreaInsets = window.safeAreaInsets,
    )
}

/**
 * Only UniError is caught; any other exception leaves this function without calling any callback.
 */
fun getSystemInfo(options: GetSystemInfoOptions) {
    val result = try {
        getSystemInfoSync()
    } catch (e: UniError) {
        options.fail?.invoke(e)
        options.complete?.invoke(e)
        // Returns so that success and complete are not called after a failure.
        return
    }
    options.success?.invoke(result)
    options.complete?.invoke(result)
}
