/*
 * Exposes this module's storage functions to calls that arrive through UTSBridge.
 * registerUTSMethod installs one handler under the name "_uni-storage". Each call carries a
 * numeric methodId and an argument list, and the handler checks the argument count for that id
 * before calling the matching function. For the five calls that take an options object, the
 * createUTS*Options helpers turn the loose UTSJSONObject into the typed options class, converting
 * its success, fail and complete entries into Kotlin function values. Nothing is reachable through
 * the bridge until registerUTSMethod has run.
 */
package uts.sdk.modules.DCloudUniStorage

import io.dcloud.uniapp.UniError
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

/**
 * Holds no instance state; every member lives in the companion, so callers use the class name
 * rather than an instance.
 */
open class UniUTSMethodRegister {
    companion object {

        // Each callback keeps the function created for it in fnJS, so it is wrapped only once.
        fun createUTSClearStorageOptions(options: UTSJSONObject): ClearStorageOptions{
            // An entry becomes null both when the key is absent and when it is present with a null
            // value, so sending {"success": null} gives the same result as leaving it out. Any
            // non-null entry must be a UTSCallback, or the cast throws.
            return ClearStorageOptions(
                success = if (options.hasOwnProperty("success") && options["success"] != null) {
                    // Reads the cached wrapper first; a second call with the same callback object
                    // skips the branch below and reuses the same function instance.
                    var fn = (options["success"] as UTSCallback).fnJS
                    if (fn == null) {
                        // The wrapper looks up options["success"] again each time it runs and
                        // forwards its single result argument to that callback.
                        fn = fun(res: ClearStorageSuccess) { (options["success"] as UTSCallback)(res) }
                        (options["success"] as UTSCallback).fnJS = fn
                    }
                    // The cached value is stored untyped, so it is cast back to the function type
                    // the options class expects. Type erasure means the parameter type is not
                    // checked at runtime.
                    fn as (res: ClearStorageSuccess) -> Unit
                } else { null },
                fail = if (options.hasOwnProperty("fail") && options["fail"] != null) {
                    var fn = (options["fail"] as UTSCallback).fnJS
                    if (fn == null) {
                        // fail forwards a UniError rather than a success result; the same caching
                        // applies.
                        fn = fun(error: UniError) { (options["fail"] as UTSCallback)(error) }
                        (options["fail"] as UTSCallback).fnJS = fn
                    }
                    fn as (res: UniError) -> Unit
                } else { null },
                complete = if (options.hasOwnProperty("complete") && options["complete"] != null) {
                    var fn = (options["complete"] as UTSCallback).fnJS
                    if (fn == null) {
                        // complete takes Any, so this one wrapper serves whatever value is passed
                        // to it, success result or error.
                        fn = fun(res: Any) { (options["complete"] as UTSCallback)(res) }
                        (options["complete"] as UTSCallback).fnJS = fn
                    }
                    fn as (res: Any) -> Unit
                } else { null }
            )
        }


        /**
         * Same conversion as above for the info query, which has no key or data fields, only the
         * three callbacks.
         */
        fun createUTSGetStorageInfoOptions(options: UTSJSONObject): GetStorageInfoOptions{
            return GetStorageInfoOptions(
                success = if (options.hasOwnProperty("success") && options["success"] != null) {
                    var fn = (options["success"] as UTSCallback).fnJS
                    if (fn == null) {
                        fn = fun(res: GetStorageInfoSuccess) { (options["success"] as UTSCallback)(res) }
                        (options["success"] as UTSCallback).fnJS = fn
                    }
                    fn as (res: GetStorageInfoSuccess) -> Unit
                } else { null },
                fail = if (options.hasOwnProperty("fail") && options["fail"] != null) {
                    var fn = (options["fail"] as UTSCallback).fnJS
                    if (fn == null) {
                        fn = fun(error: UniError) { (options["fail"] as UTSCallback)(error) }
                        (options["fail"] as UTSCallback).fnJS = fn
                    }
                    fn as (res: UniError) -> Unit
                } else { null },
                complete = if (options.hasOwnProperty("complete") && options["complete"] != null) {
                    var fn = (options["complete"] as UTSCallback).fnJS
                    if (fn == null) {
                        fn = fun(res: Any) { (options["complete"] as UTSCallback)(res) }
                        (options["complete"] as UTSCallback).fnJS = fn
                    }
                    fn as (res: Any) -> Unit
                } else { null }
            )
        }


        /**
         * key is required: a missing or non-string key makes the cast throw before any callback is
         * wrapped, because arguments are evaluated in order.
         */
        fun createUTSGetStorageOptions(options: UTSJSONObject): GetStorageOptions{
            return GetStorageOptions(
                key = options["key"] as String,
                success = if (options.hasOwnProperty("success") && options["success"] != null) {
                    var fn = (options["success"] as UTSCallback).fnJS
                    if (fn == null) {
                        fn = fun(res: GetStorageSuccess) { (options["success"] as UTSCallback)(res) }
                        (options["success"] as UTSCallback).fnJS = fn
                    }
                    fn as (res: GetStorageSuccess) -> Unit
                } else { null },
                fail = if (options.hasOwnProperty("fail") && options["fail"] != null) {
                    var fn = (options["fail"] as UTSCallback).fnJS
                    if (fn == null) {
                        fn = fun(error: UniError) { (options["fail"] as UTSCallback)(error) }
                        (options["fail"] as UTSCallback).fnJS = fn
                    }
                    fn as (res: UniError) -> Unit
                } else { null },
                complete = if (options.hasOwnProperty("complete") && options["complete"] != null) {
                    var fn = (options["complete"] as UTSCallback).fnJS
                    if (fn == null) {
                        fn = fun(res: Any) { (options["complete"] as UTSCallback)(res) }
                        (options["complete"] as UTSCallback).fnJS = fn
                    }
                    fn as (res: Any) -> Unit
                } else { null }
            )
        }


        /**
         * Mirrors the getter conversion: a required string key plus the three optional callbacks.
         */
        fun createUTSRemoveStorageOptions(options: UTSJSONObject): RemoveStorageOptions{
            return RemoveStorageOptions(
                key = options["key"] as String,
                success = if (options.hasOwnProperty("success") && options["success"] != null) {
                    var fn = (options["success"] as UTSCallback).fnJS
                    if (fn == null) {
                        fn = fun(res: RemoveStorageSuccess) { (options["success"] as UTSCallback)(res) }
                        (options["success"] as UTSCallback).fnJS = fn
                    }
                    fn as (res: RemoveStorageSuccess) -> Unit
                } else { null },
                fail = if (options.hasOwnProperty("fail") && options["fail"] != null) {
                    var fn = (options["fail"] as UTSCallback).fnJS
                    if (fn == null) {
                        fn = fun(error: UniError) { (options["fail"] as UTSCallback)(error) }
                        (options["fail"] as UTSCallback).fnJS = fn
                    }
                    fn as (res: UniError) -> Unit
                } else { null },
                complete = if (options.hasOwnProperty("complete") && options["complete"] != null) {
                    var fn = (options["complete"] as UTSCallback).fnJS
                    if (fn == null) {
                        fn = fun(res: Any) { (options["complete"] as UTSCallback)(res) }
                        (options["complete"] as UTSCallback).fnJS = fn
                    }
                    fn as (res: Any) -> Unit
                } else { null }
            )
        }


        /**
         * data is cast to Any, which accepts any non-null value; a missing or null data entry
         * makes this cast throw.
         */
        fun createUTSSetStorageOptions(options: UTSJSONObject): SetStorageOptions{
            return SetStorageOptions(
                key = options["key"] as String,
                data = options["data"] as Any,
                success = if (options.hasOwnProperty("success") && options["success"] != null) {
                    var fn = (options["success"] as UTSCallback).fnJS
                    if (fn == null) {
                        fn = fun(res: SetStorageSuccess) { (options["success"] as UTSCallback)(res) }
                        (options["success"] as UTSCallback).fnJS = fn
                    }
                    fn as (res: SetStorageSuccess) -> Unit
                } else { null },
                fail = if (options.hasOwnProperty("fail") && options["fail"] != null) {
                    var fn = (options["fail"] as UTSCallback).fnJS
                    if (fn == null) {
                        fn = fun(error: UniError) { (options["fail"] as UTSCallback)(error) }
                        (options["fail"] as UTSCallback).fnJS = fn
                    }
                    fn as (res: UniError) -> Unit
                } else { null },
                complete = if (options.hasOwnProperty("complete") && options["complete"] != null) {
                    var fn = (options["complete"] as UTSCallback).fnJS
                    if (fn == null) {
                        fn = fun(res: Any) { (options["complete"] as UTSCallback)(res) }
                        (options["complete"] as UTSCallback).fnJS = fn
                    }
                    fn as (res: Any) -> Unit
                } else { null }
            )
        }


        /**
         * Must be called before any script call reaches this module; each registered id maps to
         * one function and a fixed argument count.
         */
        fun registerUTSMethod(){
            // Every branch returns through the label return@registerUTSMethod, so the called
            // function's result goes back to the bridge as the call's return value.
            UTSBridge.registerUTSMethod("_uni-storage") { methodId, args ->
                when {
                    // Example: methodId 0 with args [{"key":"a","data":1}] passes the size check.
                    // It becomes SetStorageOptions with key "a", data 1 and all three callbacks
                    // null, and setStorage's result is returned.
                    methodId.numberEquals(0) -> {
                        // The count is checked before any cast. A wrong count reports the count it
                        // got, while a right count with a wrong argument type surfaces as a cast
                        // exception from the next line.
                        if(args.size != 1){
                            throw UTSError("setStorage parameters length error, got " + args.size + " parameters")
                        }
                        return@registerUTSMethod setStorage(createUTSSetStorageOptions(args[0] as UTSJSONObject))
                    }
                    methodId.numberEquals(1) -> {
                        if(args.size != 2){
                            throw UTSError("setStorageSync parameters length error, got " + args.size + " parameters")
                        }
                        // The sync variants take plain positional arguments instead of an options
                        // object: args[0] is the key and args[1] the value.
                        return@registerUTSMethod setStorageSync(args[0] as String, args[1] as Any)
                    }
                    methodId.numberEquals(2) -> {
                        if(args.size != 1){
                            throw UTSError("getStorage parameters length error, got " + args.size + " parameters")
                        }
                        return@registerUTSMethod getStorage(createUTSGetStorageOptions(args[0] as UTSJSONObject))
                    }
                    methodId.numberEquals(3) -> {
                        if(args.size != 1){
                            throw UTSError("getStorageSync parameters length error, got " + args.size + " parameters")
                        }
                        // args[0] is cast straight to String, so a null or numeric key throws here
                        // rather than inside getStorageSync.
                        return@registerUTSMethod getStorageSync(args[0] as String)
                    }
                    methodId.numberEquals(4) -> {
                        if(args.size != 1){
                            throw UTSError("getStorageInfo parameters length error, got " + args.size + " parameters")
                        }
                        return@registerUTSMethod getStorageInfo(createUTSGetStorageInfoOptions(args[0] as UTSJSONObject))
                    }
                    methodId.numberEquals(5) -> {
                        if(args.size != 0){
                            // Takes no arguments; even one extra argument is rejected instead of
                            // being ignored.
                            throw UTSError("getStorageInfoSync parameters length error, got " + args.size + " parameters")
                        }
                        return@registerUTSMethod getStorageInfoSync()
                    }
                    methodId.numberEquals(6) -> {
                        if(args.size != 1){
                            throw UTSError("removeStorage parameters length error, got " + args.size + " parameters")
                        }
                        return@registerUTSMethod removeStorage(createUTSRemoveStorageOptions(args[0] as UTSJSONObject))
                    }
                    methodId.numberEquals(7) -> {
                        if(args.size != 1){
                            throw UTSError("removeStorageSync parameters length error, got " + args.size + " parameters")
                        }
                        return@registerUTSMethod removeStorageSync(args[0] as String)
                    }
                    // The only id with an optional argument. Zero arguments, one options object
                    // and one explicit null all reach clearStorage, the first and last with null
                    // options.
                    methodId.numberEquals(8) -> {
                        when{
                            args.size == 0 -> {
                                return@registerUTSMethod clearStorage(null)
                            }
                            args.size == 1 -> {
                                // Example: args [null] gives clearStorage(null), the same as args
                                // []; args [{}] gives options with all three callbacks null.
                                return@registerUTSMethod clearStorage(if(args[0] == null) null else createUTSClearStorageOptions(args[0] as UTSJSONObject))
                            }
                            else -> {
                                throw UTSError("clearStorage parameters length error, got " + args.size + " parameters")
                            }
                        }
                    }
                    // Like the other argument-free id, any argument at all makes this call fail
                    // before clearStorageSync runs.
                    methodId.numberEquals(9) -> {
                        if(args.size != 0){
                            throw UTSError("clearStorageSync parameters length error, got " + args.size + " parameters")
                        }
                        return@registerUTSMethod clearStorageSync()
                    }
                    else -> {
                        // Any id outside 0 to 9 lands here; toString(10) prints the id in base 10
                        // in the message.
                        throw UTSError("methodId " + methodId.toString(10) +" not found in module _uni-storage")
                    }
                }
            }
        }

    }
}
