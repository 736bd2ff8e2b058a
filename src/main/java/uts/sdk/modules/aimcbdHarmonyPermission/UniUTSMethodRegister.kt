/*
 * Registers one dispatcher with the UTS bridge under the name aimcbd-harmony-permission, which
 * maps a numeric methodId to one of ten module functions. Each branch checks the argument count
 * first. It then either returns the synchronous result or, for the permission checks and requests,
 * chains the function's result with then and catch into a callback passed as the only argument.
 * Unknown ids and wrong argument counts raise UTSError, and every exception is rethrown to the
 * bridge unchanged.
 */
package uts.sdk.modules.aimcbdHarmonyPermission

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSError
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

open class UniUTSMethodRegister {
    companion object {
        fun registerUTSMethod() {
            // The bridge calls this with a methodId and the raw argument array; ids 0 to 9 are
            // fixed here, so the calling side must use the same numbering.
            UTSBridge.registerUTSMethod("aimcbd-harmony-permission", fun (methodId: Number, args: Array<Any?>): Any? {
                // Declared as returning Nothing, so the compiler treats each failed check as
                // ending its branch.
                fun throwErr(text: String): Nothing {
                    throw UTSError(text);
                }
                try
                 {
                    if (numberEquals(methodId, 0))
                     {
                        // The synchronous ids 0, 1, 7 and 8 report args.size directly in their
                        // error message.
                        if (args.size != 0) throwErr("getLastDoNotAskAgain parameters length error, got " + args.size + " parameters")
                        return getLastDoNotAskAgain()
                    }
                     else  if (numberEquals(methodId, 1))
                     {
                        if (args.size != 0) throwErr("checkCameraHardwareAvailable parameters length error, got " + args.size + " parameters")
                        return checkCameraHardwareAvailable()
                    }
                     else  if (numberEquals(methodId, 2))
                     {
                        // Callback ids report args.size - 1, counting only the arguments besides
                        // the callback: two arguments give got 1 parameters, and none give got -1
                        // parameters.
                        if (args.size != 1) throwErr("checkCameraGranted parameters length error, got " + (args.size - 1) + " parameters")
                        // args[0] is cast to a two-argument function; success calls it as (res,
                        // null) and failure as (null, err), while the branch itself falls through
                        // to return null, so the result arrives only through the callback.
                        checkCameraGranted().then { res ->
                            (args[0] as (res: Any?, err: Any?) -> Unit)(res, null)
                        }.catch { err ->
                            (args[0] as (res: Any?, err: Any?) -> Unit)(null, err)
                        }
                    }
                     else  if (numberEquals(methodId, 3))
                     {
                        if (args.size != 1) throwErr("requestCameraPermissionNative parameters length error, got " + (args.size - 1) + " parameters")
                        requestCameraPermissionNative().then { res ->
                            (args[0] as (res: Any?, err: Any?) -> Unit)(res, null)
                        }.catch { err ->
                            (args[0] as (res: Any?, err: Any?) -> Unit)(null, err)
                        }
                    }
                     else  if (numberEquals(methodId, 4))
                     {
                        if (args.size != 1) throwErr("checkMicrophoneGranted parameters length error, got " + (args.size - 1) + " parameters")
                        checkMicrophoneGranted().then { res ->
                            (args[0] as (res: Any?, err: Any?) -> Unit)(res, null)
                        }.catch { err ->
                            (args[0] as (res: Any?, err: Any?) -> Unit)(null, err)
                        }
                    }
                     else  if (numberEquals(methodId, 5))
                     {
                        if (args.size != 1) throwErr("requestMicrophonePermissionNative parameters length error, got " + (args.size - 1) + " parameters")
                        requestMicrophonePermissionNative().then { res ->
                            (args[0] as (res: Any?, err: Any?) -> Unit)(res, null)
                        }.catch { err ->
                            (args[0] as (res: Any?, err: Any?) -> Unit)(null, err)
                        }
                    }
                     else  if (numberEquals(methodId, 6))
                     {
                        if (args.size != 1) throwErr("checkAlbumGranted parameters length error, got " + (args.size - 1) + " parameters")
                        checkAlbumGranted().then { res ->
                            (args[0] as (res: Any?, err: Any?) -> Unit)(res, null)
                        }.catch { err ->
                            (args[0] as (res: Any?, err: Any?) -> Unit)(null, err)
                        }
                    }
                     else  if (numberEquals(methodId, 7))
                     {
                        if (args.size != 2) throwErr("showPermissionPurposeTip parameters length error, got " + args.size + " parameters")
                        // Both arguments are cast to String; a null or non-string value throws
                        // here, and that exception is rethrown below.
                        showPermissionPurposeTip(args[0] as String, args[1] as String)
                        // Returns Unit, unlike the callback branches, which reach return null
                        // below.
                        return Unit
                    }
                     else  if (numberEquals(methodId, 8))
                     {
                        if (args.size != 0) throwErr("hidePermissionPurposeTip parameters length error, got " + args.size + " parameters")
                        hidePermissionPurposeTip()
                        return Unit
                    }
                     else  if (numberEquals(methodId, 9))
                     {
                        // Id 9 comes after the two tip ids but uses the same callback pattern as
                        // ids 2 to 6.
                        if (args.size != 1) throwErr("requestAlbumPermissionNative parameters length error, got " + (args.size - 1) + " parameters")
                        requestAlbumPermissionNative().then { res ->
                            (args[0] as (res: Any?, err: Any?) -> Unit)(res, null)
                        }.catch { err ->
                            (args[0] as (res: Any?, err: Any?) -> Unit)(null, err)
                        }
                    }
                     else  {
                        // The id is printed in base 10, e.g. methodId 12 gives methodId 12 not
                        // found in module aimcbd-harmony-permission.
                        return throwErr("methodId " + methodId.toString(10) + " not found in module aimcbd-harmony-permission");
                    }
                }
                 catch(_e: Throwable)
                 {
                                // Rethrows unchanged, so UTSError and cast failures reach the
                                // bridge exactly as thrown.
                                throw _e
                }
                // Reached only by the callback branches, whose results travel through args[0]
                // instead.
                return null
            })
        }
    }
}
