/*
 * Connects getSystemInfo, getSystemInfoSync and getWindowInfo to the UTS bridge under the module
 * name _uni-getSystemInfo. registerUTSMethod installs one dispatcher that picks a function by
 * numeric method id, checks how many arguments arrived and returns that function's result. For the
 * asynchronous call, createUTSGetSystemInfoOptions converts the incoming JSON object into
 * GetSystemInfoOptions and turns each bridge callback into a typed Kotlin function.
 */
package uts.sdk.modules.DCloudUniGetSystemInfo

import io.dcloud.uniapp.UniError
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject

open class UniUTSMethodRegister {
    companion object {
        /**
         * Each of success, fail and complete becomes null when its key is absent or holds null. A
         * value that is present must be a UTSCallback, or the cast throws.
         */
        fun createUTSGetSystemInfoOptions(options: UTSJSONObject): GetSystemInfoOptions {
            return GetSystemInfoOptions(if (options.hasOwnProperty("success") && options.get("success") != null) {
                    // The forwarding function is built only when fnJS is empty and is then stored
                    // on the callback, so a later conversion of the same callback reuses it
                    // instead of wrapping it again.
                    if ((options["success"] as UTSCallback).fnJS == null) {
                        (options["success"] as UTSCallback).fnJS = fun(result: GetSystemInfoResult){
                            (options["success"] as UTSCallback).invoke(result)
                        }
                    }
                    (options["success"] as UTSCallback).fnJS as (GetSystemInfoResult) -> Unit
                } else {
                    null
                }, if (options.hasOwnProperty("fail") && options.get("fail") != null) {
                    if ((options["fail"] as UTSCallback).fnJS == null) {
                        (options["fail"] as UTSCallback).fnJS = fun(e: UniError){
                            (options["fail"] as UTSCallback).invoke(e)
                        }
                    }
                    (options["fail"] as UTSCallback).fnJS as (UniError) -> Unit
                } else {
                    null
                }, if (options.hasOwnProperty("complete") && options.get("complete") != null) {
                    // complete passes whatever value it receives, null included, unchanged to
                    // invoke.
                    if ((options["complete"] as UTSCallback).fnJS == null) {
                        (options["complete"] as UTSCallback).fnJS = fun(result: Any? /*any*/){
                            (options["complete"] as UTSCallback).invoke(result)
                        }
                    }
                    (options["complete"] as UTSCallback).fnJS as (Any?) -> Unit
                } else {
                    null
                })
        }
        
        fun registerUTSMethod() {
            UTSBridge.registerUTSMethod("_uni-getSystemInfo",fun(methodId: Number, args: Array<Any?> /*Array<Any>*/): Any? {
                when {
                    // Id 0 is the asynchronous variant and needs exactly one options object, so a
                    // call with no arguments or with two throws, and the message gives the count.
                    numberEquals(methodId, 0) -> {
                        if (args.size != 1) {
                            throw UTSError("getSystemInfo parameters length error, got " + args.size + " parameters")
                        }
                        // A first argument that is null or is not a UTSJSONObject makes this cast
                        // throw before getSystemInfo runs.
                        return getSystemInfo(createUTSGetSystemInfoOptions(args[0] as UTSJSONObject))
                    }
                    numberEquals(methodId, 1) -> {
                        if (args.size != 0) {
                            throw UTSError("getSystemInfoSync parameters length error, got " + args.size + " parameters")
                        }
                        return getSystemInfoSync()
                    }
                    // Ids 1 and 2 take no arguments. Any other id, such as 3, reaches the else
                    // branch, which throws with the id written in base 10.
                    numberEquals(methodId, 2) -> {
                        if (args.size != 0) {
                            throw UTSError("getWindowInfo parameters length error, got " + args.size + " parameters")
                        }
                        return getWindowInfo()
                    }
                    else -> throw UTSError("methodId " + methodId.toString(10) + " not found in module _uni-getSystemInfo")
                }
            })
        }
        
    }
}
