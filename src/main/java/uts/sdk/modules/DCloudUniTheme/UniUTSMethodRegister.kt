/*
 * Routes calls from the JavaScript side of the "_uni-theme" module to the Kotlin theme functions.
 * registerUTSMethod installs one handler that picks a target by numeric method index, from 0
 * through 6, checks that exactly one parameter arrived, casts it and returns the target's result.
 * The indexes that register listeners wrap the incoming UTSCallback in a Kotlin lambda cached on
 * its fnJS field. setAppTheme gets its options object from createUTSSetAppThemeOptions.
 */
package uts.sdk.modules.DCloudUniTheme

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

class UniUTSMethodRegister {

    companion object {

        // Each callback keeps its wrapping function in fnJS, so the same instance is reused across calls.
        fun createUTSSetAppThemeOptions(jsonObj: UTSJSONObject): SetAppThemeOptions {
            // The theme key is required: if it is missing, null or not a String, the cast throws
            // before any callback is read.
            val theme = jsonObj.get("theme") as String
            // Callback keys are optional: a key that is absent or holds null leaves that field
            // null. The fail and complete callbacks below follow the same pattern.
            val success = if (jsonObj.hasOwnProperty("success") && jsonObj.get("success") != null) {
                val callback = jsonObj.get("success") as UTSCallback
                val fn = callback.fnJS ?: { result : SetAppThemeSuccessResult ->
                    val callResult = result
                    (jsonObj.get("success") as UTSCallback).invoke(callResult)
                    Unit
                }.also { callback.fnJS = it }
                // fnJS does not carry the function type, so this cast gives back the parameter
                // type that SetAppThemeOptions expects.
                fn as (result: SetAppThemeSuccessResult) -> Unit
            } else {
                null
            }
            val fail = if (jsonObj.hasOwnProperty("fail") && jsonObj.get("fail") != null) {
                val callback = jsonObj.get("fail") as UTSCallback
                val fn = callback.fnJS ?: { result : IAppThemeFail ->
                    val callResult = result
                    (jsonObj.get("fail") as UTSCallback).invoke(callResult)
                    Unit
                }.also { callback.fnJS = it }
                fn as (result: IAppThemeFail) -> Unit
            } else {
                null
            }
            val complete = if (jsonObj.hasOwnProperty("complete") && jsonObj.get("complete") != null) {
                val callback = jsonObj.get("complete") as UTSCallback
                // complete is typed Any, so the callback receives whatever value the caller
                // passes.
                val fn = callback.fnJS ?: { res : Any ->
                    (jsonObj.get("complete") as UTSCallback).invoke(res)
                    Unit
                }.also { callback.fnJS = it }
                fn as (result: Any) -> Unit
            } else {
                null
            }
            return SetAppThemeOptions(theme = theme, success = success, fail = fail, complete = complete)
        }

        fun registerUTSMethod() {
            // Each branch returns the target function's value, so the JavaScript caller receives
            // whatever the on- or off-function produces.
            UTSBridge.registerUTSMethod("_uni-theme") { methodIndex : Number, params : Array<Any?> ->
                if (numberEquals(methodIndex, 0)) {
                    // Each index takes exactly one argument. Any other count throws a UTSError
                    // that names the method and the count received.
                    if (params.size != 1) throw UTSError("onOsThemeChange parameters length error, got ${params.size} parameters")
                    val callback = params[0] as UTSCallback
                    val fn = callback.fnJS ?: { res : OsThemeChangeResult ->
                        (params[0] as UTSCallback).invoke(res)
                        Unit
                    }.also { callback.fnJS = it }
                    return@registerUTSMethod onOsThemeChange(fn as (res: OsThemeChangeResult) -> Unit)
                }
                if (numberEquals(methodIndex, 1)) {
                    if (params.size != 1) throw UTSError("offOsThemeChange parameters length error, got ${params.size} parameters")
                    // The single parameter is cast to Number, and a value of any other type makes
                    // the cast throw.
                    return@registerUTSMethod offOsThemeChange(params[0] as Number)
                }
                if (numberEquals(methodIndex, 2)) {
                    if (params.size != 1) throw UTSError("setAppTheme parameters length error, got ${params.size} parameters")
                    // The raw JSON object is turned into SetAppThemeOptions first, so a missing
                    // theme fails here before setAppTheme runs.
                    return@registerUTSMethod setAppTheme(createUTSSetAppThemeOptions(jsonObj = params[0] as UTSJSONObject))
                }
                if (numberEquals(methodIndex, 3)) {
                    if (params.size != 1) throw UTSError("onAppThemeChange parameters length error, got ${params.size} parameters")
                    val callback = params[0] as UTSCallback
                    val fn = callback.fnJS ?: { res : AppThemeChangeResult ->
                        (params[0] as UTSCallback).invoke(res)
                        Unit
                    }.also { callback.fnJS = it }
                    // Same wrapping as index 0, typed for AppThemeChangeResult. Passing the same
                    // UTSCallback again reuses its cached lambda.
                    return@registerUTSMethod onAppThemeChange(fn as (res: AppThemeChangeResult) -> Unit)
                }
                if (numberEquals(methodIndex, 4)) {
                    if (params.size != 1) throw UTSError("offAppThemeChange parameters length error, got ${params.size} parameters")
                    return@registerUTSMethod offAppThemeChange(params[0] as Number)
                }
                if (numberEquals(methodIndex, 5)) {
                    if (params.size != 1) throw UTSError("onHostThemeChange parameters length error, got ${params.size} parameters")
                    val callback = params[0] as UTSCallback
                    val fn = callback.fnJS ?: { result : OnHostThemeChangeCallbackResult ->
                        (params[0] as UTSCallback).invoke(result)
                        Unit
                    }.also { callback.fnJS = it }
                    // Host theme listeners follow the same pattern, with
                    // OnHostThemeChangeCallbackResult as the payload type.
                    return@registerUTSMethod onHostThemeChange(fn as (result: OnHostThemeChangeCallbackResult) -> Unit)
                }
                if (numberEquals(methodIndex, 6)) {
                    if (params.size != 1) throw UTSError("offHostThemeChange parameters length error, got ${params.size} parameters")
                    return@registerUTSMethod offHostThemeChange(params[0] as Number)
                }
                // Any index outside 0 to 6 reaches this error. The index is printed in base 10, so
                // index 7 gives "methodId 7 not found in module _uni-theme".
                throw UTSError("methodId ${methodIndex.toString(10)} not found in module _uni-theme")
            }
        }
    }
}
