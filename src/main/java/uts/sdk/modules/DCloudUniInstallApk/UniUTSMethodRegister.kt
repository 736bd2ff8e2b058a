/*
 * Exposes installApk to the UTS bridge under the module name _uni-installApk. registerUTSMethod
 * installs a dispatcher that accepts only method id 0 with exactly one argument. It converts that
 * argument through createUTSInstallApkOptions and returns installApk's result. The converter reads
 * the required file path and adapts the optional success, fail and complete callbacks into typed
 * Kotlin functions, keeping each adapter on its callback.
 */
package uts.sdk.modules.DCloudUniInstallApk

import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject

open class UniUTSMethodRegister {
    companion object {
        fun createUTSInstallApkOptions(options: UTSJSONObject): InstallApkOptions {
            // filePath is cast straight to String, so a missing or null path throws here. A
            // callback key that is absent or null simply becomes a null callback.
            return InstallApkOptions(options.get("filePath") as String, if (options.hasOwnProperty("success") && options.get("success") != null) {
                    if ((options["success"] as UTSCallback).fnJS == null) {
                        (options["success"] as UTSCallback).fnJS = fun(success: InstallApkSuccess){
                            (options["success"] as UTSCallback).invoke(success)
                        }
                    }
                    (options["success"] as UTSCallback).fnJS as (InstallApkSuccess) -> Unit
                } else {
                    null
                }, if (options.hasOwnProperty("fail") && options.get("fail") != null) {
                    // fail receives an InstallApkFail rather than a UniError. Like the other
                    // callbacks, its forwarding function is built once and kept in fnJS for later
                    // conversions.
                    if ((options["fail"] as UTSCallback).fnJS == null) {
                        (options["fail"] as UTSCallback).fnJS = fun(fail: InstallApkFail){
                            (options["fail"] as UTSCallback).invoke(fail)
                        }
                    }
                    (options["fail"] as UTSCallback).fnJS as (InstallApkFail) -> Unit
                } else {
                    null
                }, if (options.hasOwnProperty("complete") && options.get("complete") != null) {
                    if ((options["complete"] as UTSCallback).fnJS == null) {
                        (options["complete"] as UTSCallback).fnJS = fun(res: Any? /*any*/){
                            (options["complete"] as UTSCallback).invoke(res)
                        }
                    }
                    (options["complete"] as UTSCallback).fnJS as (Any?) -> Unit
                } else {
                    null
                })
        }
        
        fun registerUTSMethod() {
            UTSBridge.registerUTSMethod("_uni-installApk",fun(methodId: Number, args: Array<Any?> /*Array<Any>*/): Any? {
                when {
                    numberEquals(methodId, 0) -> {
                        // No arguments or several arguments throw. For example, two arguments
                        // produce a message ending in "got 2 parameters".
                        if (args.size != 1) {
                            throw UTSError("installApk parameters length error, got " + args.size + " parameters")
                        }
                        return installApk(createUTSInstallApkOptions(args[0] as UTSJSONObject))
                    }
                    else -> throw UTSError("methodId " + methodId.toString(10) + " not found in module _uni-installApk")
                }
            })
        }
        
    }
}
