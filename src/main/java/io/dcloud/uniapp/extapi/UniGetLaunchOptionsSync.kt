/*
 * Exposes the runtime's no-argument launch-options reader as a function reference returning a
 * UTSJSONObject.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uts.UTSJSONObject
import kotlin.reflect.KFunction0
import io.dcloud.uniappxv.js_invoke.getLaunchOptionsSync as jsInvokeGetLaunchOptionsSync

val getLaunchOptionsSync: KFunction0<UTSJSONObject> = ::jsInvokeGetLaunchOptionsSync
