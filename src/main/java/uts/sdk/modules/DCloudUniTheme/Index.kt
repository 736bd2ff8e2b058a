package uts.sdk.modules.DCloudUniTheme

import io.dcloud.uniapp.IUniError
import io.dcloud.uniapp.UniError
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

// The app's and the OS's light/dark theme, joined to the runtime's theme handling (UTSAndroid's host: AppRuntime's
// appTheme/osTheme, Bridge.setAppTheme, the activities' configuration changes). Listener ids come from the runtime.

open class OsThemeChangeResult(@JsonNotNull open var osTheme: String) : UTSObject()

open class AppThemeChangeResult(@JsonNotNull open var appTheme: String) : UTSObject()

open class OnHostThemeChangeCallbackResult(@JsonNotNull open var hostTheme: String) : UTSObject()

open class SetAppThemeSuccessResult(@JsonNotNull open var theme: String) : UTSObject()

interface IAppThemeFail : IUniError

open class AppThemeFailImpl(errCode: Number, errMsg: String) : UniError("uni-theme", errCode, errMsg), IAppThemeFail

open class SetAppThemeOptions(
    @JsonNotNull open var theme: String,
    open var success: ((result: SetAppThemeSuccessResult) -> Unit)? = null,
    open var fail: ((result: IAppThemeFail) -> Unit)? = null,
    open var complete: ((result: Any) -> Unit)? = null,
) : UTSObject()

/** The error code of a theme that is none of "light", "dark" and "auto". */
const val INVALID_THEME_CODE = 702001

fun onOsThemeChange(callback: (res: OsThemeChangeResult) -> Unit): Number =
    UTSAndroid.utsAndroid.onOsThemeChanged { json: UTSJSONObject -> callback(OsThemeChangeResult(json.getString("osTheme")!!)) }

fun offOsThemeChange(id: Number) = UTSAndroid.utsAndroid.offOsThemeChanged(id)

fun onAppThemeChange(callback: (res: AppThemeChangeResult) -> Unit): Number =
    UTSAndroid.utsAndroid.onAppThemeChanged { json: UTSJSONObject -> callback(AppThemeChangeResult(json.getString("appTheme")!!)) }

fun offAppThemeChange(id: Number) = UTSAndroid.utsAndroid.offAppThemeChanged(id)

/** The host of a standalone app is the OS: its theme changes are the OS's. */
fun onHostThemeChange(callback: (result: OnHostThemeChangeCallbackResult) -> Unit): Number =
    UTSAndroid.utsAndroid.onOsThemeChanged { json: UTSJSONObject -> callback(OnHostThemeChangeCallbackResult(json.getString("osTheme")!!)) }

fun offHostThemeChange(id: Number) = UTSAndroid.utsAndroid.offOsThemeChanged(id)

fun setAppTheme(options: SetAppThemeOptions) {
    if (options.theme != "light" && options.theme != "dark" && options.theme != "auto") {
        val error = AppThemeFailImpl(INVALID_THEME_CODE, "setAppTheme:fail invalid theme: " + options.theme)
        options.fail?.invoke(error)
        options.complete?.invoke(error)
        return
    }
    UTSAndroid.utsAndroid.setAppTheme(options.theme)
    val result = SetAppThemeSuccessResult(UTSAndroid.utsAndroid.getAppTheme())
    options.success?.invoke(result)
    options.complete?.invoke(result)
}
