/*
 * Abstract app configuration. Subclasses supply the identity, version and compiler strings. The
 * runtime resource fields can be set only inside this module, and the UI options are open defaults
 * that builders may override.
 */
package io.dcloud.uniappxv.runtime

import io.dcloud.uts.Map
import io.dcloud.uts.UTSJSONObject

abstract class AppConfig {

    abstract val appid: String

    abstract val name: String

    abstract val versionName: String

    abstract val versionCode: String

    abstract val uniCompilerVersion: String

    open val compilerRuleVersion: Number? = null

    var runtimeResourceRootPath: String? = null
        internal set

    var runtimeResourceVersionName: String? = null
        internal set

    internal var runtimeResourceCompilerRuleVersion: Number? = null

    open var flexDirection = "column"

    open var splashScreen: Map<String, Any>? = null

    open var isShowSplashAd = false

    open var darkmode = false

    open var defaultAppTheme = "light"

    open var uniStatistics: UTSJSONObject? = null

    open var isJSEngine = true

    open var pageOrientation = "portrait"


    open var dynamicRender = false

    /**
     * A compiler rule version read from runtime resources takes precedence. Otherwise the declared
     * compilerRuleVersion is used, which may be null.
     */
    internal val activeCompilerRuleVersion: Number?
        get() = runtimeResourceCompilerRuleVersion ?: compilerRuleVersion
}
