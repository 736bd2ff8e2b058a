/*
 * Dispatches numbered calls arriving through UTSBridge under the module name "aimcbd-pnvs" to the
 * module's pnvs functions. registerUTSMethod installs a single handler that picks a function by
 * methodId 0 to 6, checks the argument count, casts each argument and makes the call. Synchronous
 * ids (0, 2, 6) return the function's result directly. Promise ids (1, 3, 4, 5) take a (res, err)
 * callback in args[0], route the promise's outcome to it and return null. createUTSPnvsUiOptions
 * turns a JSON object into the PnvsUiOptions that methodId 5 needs.
 */
package uts.sdk.modules.aimcbdPnvs

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

class UniUTSMethodRegister {
    companion object {
        /**
         * Each field is copied by key with a nullable cast, so a value of another type, such as a
         * number under "appName", makes the cast throw instead of becoming null.
         */
        fun createUTSPnvsUiOptions(options: UTSJSONObject): PnvsUiOptions {
            return PnvsUiOptions(
                loginBtnText = options.get("loginBtnText") as String?,
                switchText = options.get("switchText") as String?,
                dialogBottom = options.get("dialogBottom") as Boolean?,
                appName = options.get("appName") as String?,
                appSubtitle = options.get("appSubtitle") as String?,
                pageTitle = options.get("pageTitle") as String?,
                privacyOneName = options.get("privacyOneName") as String?,
                privacyOneUrl = options.get("privacyOneUrl") as String?,
                privacyTwoName = options.get("privacyTwoName") as String?,
                privacyTwoUrl = options.get("privacyTwoUrl") as String?,
                privacyChecked = options.get("privacyChecked") as Boolean?,
                landscape = options.get("landscape") as Boolean?
            )
        }

        fun registerUTSMethod() {
            // For promise-returning methods, args[0] is the (res, err) callback and is not counted in the length message.
            UTSBridge.registerUTSMethod("aimcbd-pnvs") { methodId, args ->
                if (numberEquals(methodId, 0)) {
                    // Synchronous ids have no callback slot, so the count is compared directly
                    // with the function's own parameter count.
                    if (args.size != 1) {
                        throw UTSError("pnvsInit parameters length error, got ${args.size} parameters")
                    }
                    // The result goes straight back to the bridge caller, and a non-String args[0]
                    // fails the cast before pnvsInit runs.
                    return@registerUTSMethod pnvsInit(args[0] as String)
                } else if (numberEquals(methodId, 1)) {
                    if (args.size != 2) {
                        throw UTSError("pnvsWaitSdkReady parameters length error, got ${args.size - 1} parameters")
                    }
                    // Each promise id repeats the same shape: one then branch calls the callback
                    // as (res, null) and one catch branch calls it as (null, err), so exactly one
                    // of the two is non-null.
                    pnvsWaitSdkReady(args[1] as Number)
                        .then { res ->
                            (args[0] as (res: Any?, err: Any?) -> Unit)(res, null)
                        }
                        .`catch` { err ->
                            (args[0] as (res: Any?, err: Any?) -> Unit)(null, err)
                        }
                    // Returning null is the synchronous reply, and the real result reaches the
                    // caller only later through args[0].
                    return@registerUTSMethod null
                } else if (numberEquals(methodId, 2)) {
                    if (args.size != 0) {
                        throw UTSError("pnvsGetVersion parameters length error, got ${args.size} parameters")
                    }
                    return@registerUTSMethod pnvsGetVersion()
                } else if (numberEquals(methodId, 3)) {
                    if (args.size != 2) {
                        throw UTSError("pnvsCheckEnv parameters length error, got ${args.size - 1} parameters")
                    }
                    pnvsCheckEnv(args[1] as Number)
                        .then { res ->
                            (args[0] as (res: Any?, err: Any?) -> Unit)(res, null)
                        }
                        .`catch` { err ->
                            (args[0] as (res: Any?, err: Any?) -> Unit)(null, err)
                        }
                    return@registerUTSMethod null
                } else if (numberEquals(methodId, 4)) {
                    if (args.size != 2) {
                        throw UTSError("pnvsAccelerateLogin parameters length error, got ${args.size - 1} parameters")
                    }
                    pnvsAccelerateLogin(args[1] as Number)
                        .then { res ->
                            (args[0] as (res: Any?, err: Any?) -> Unit)(res, null)
                        }
                        .`catch` { err ->
                            (args[0] as (res: Any?, err: Any?) -> Unit)(null, err)
                        }
                    return@registerUTSMethod null
                } else if (numberEquals(methodId, 5)) {
                    if (args.size != 3) {
                        throw UTSError("pnvsGetLoginToken parameters length error, got ${args.size - 1} parameters")
                    }
                    // A null args[1] is passed on as null options rather than converted, so a call
                    // with (callback, null, 5000) becomes pnvsGetLoginToken(null, 5000).
                    pnvsGetLoginToken(if (args[1] != null) {
                        createUTSPnvsUiOptions(args[1] as UTSJSONObject)
                    } else {
                        null
                    }, args[2] as Number)
                        .then { res ->
                            (args[0] as (res: Any?, err: Any?) -> Unit)(res, null)
                        }
                        .`catch` { err ->
                            (args[0] as (res: Any?, err: Any?) -> Unit)(null, err)
                        }
                    return@registerUTSMethod null
                } else if (numberEquals(methodId, 6)) {
                    if (args.size != 0) {
                        throw UTSError("pnvsQuitLoginPage parameters length error, got ${args.size} parameters")
                    }
                    return@registerUTSMethod pnvsQuitLoginPage()
                } else {
                    // Any id outside 0 to 6 ends here, so id 7 throws "methodId 7 not found in
                    // module aimcbd-pnvs", with the number written in base 10.
                    throw UTSError("methodId ${methodId.toString(10)} not found in module aimcbd-pnvs")
                }
            }
        }
    }
}
