/*
 * Calls the JS-side getLaunchOptionsSync for the current app and returns the result as a
 * UTSJSONObject.
 */
package io.dcloud.uniappxv.js_invoke

import io.dcloud.uniappxv.HostEngine
import io.dcloud.uts.UTSJSONObject

/**
 * Reads the launch options synchronously via the JS-side
 * `getLaunchOptionsSync` call.
 */
fun getLaunchOptionsSync(): UTSJSONObject {
    val appId = HostEngine.getCurrentApp()?.id
        ?: error("getLaunchOptionsSync requires an active UniApp to resolve appId")
    // A Map result is wrapped, and null or any other type yields an empty object.
    return when (val raw = JSMethodInvoke.invoke(appId, "getLaunchOptionsSync")) {
        is UTSJSONObject -> raw
        is Map<*, *> -> UTSJSONObject(raw)
        else -> UTSJSONObject()
    }
}
