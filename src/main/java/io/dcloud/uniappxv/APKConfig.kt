/*
 * Loads the debug flag and default app id from the manifest meta-data once and keeps them in
 * mutable fields. isBase triggers that load lazily and is true only for a debug build of the
 * io.dcloud.uniappx package.
 */
package io.dcloud.uniappxv

import android.content.Context
import android.content.pm.PackageManager
import android.text.TextUtils

object APKConfig {
    var DEBUG = false
    var AUTO_TEST = false
    var DEFAULT_APPID = ""
    private var initialized = false

    /**
     * 初始化APK配置
     * @param context 上下文
     */
    fun initApkConfig(context: Context) {
        if (!initialized) {
            val appInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            val metadata = appInfo.metaData
            if (metadata != null && metadata.containsKey("DCLOUD_DEBUG")) {
                DEBUG = metadata.getBoolean("DCLOUD_DEBUG")
            }

            if (metadata != null && metadata.containsKey("DCLOUD_UNI_APPID")) {
                DEFAULT_APPID = metadata.getString("DCLOUD_UNI_APPID", DEFAULT_APPID)
            }

            initialized = true
            // This runs after the flag is set, so it happens only once. For the base package with
            // no configured id, a fixed fallback id is used.
            if (context.packageName == "io.dcloud.uniappx" && TextUtils.isEmpty(DEFAULT_APPID)) {
                DEFAULT_APPID = "__UNI__uniappx"
            }
        }
    }

    /**
     * 判断是否是基座
     * @param context 上下文
     * @return 是否是基座
     */
    fun isBase(context: Context): Boolean {
        if (!initialized) {
            initApkConfig(context)
        }
        return DEBUG && context.packageName == "io.dcloud.uniappx"
    }
}
