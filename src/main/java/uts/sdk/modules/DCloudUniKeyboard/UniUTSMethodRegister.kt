/*
 * Routes bridged calls for module "_uni-keyboard" to native functions by numeric method id: 0 is
 * hideKeyboard, 1 is onKeyboardHeightChange and 2 is offKeyboardHeightChange. Each branch checks
 * the argument count first. A wrong count or an unknown id throws UTSError. JS callbacks arrive as
 * UTSCallback and are wrapped in Kotlin functions that are cached in their fnJS field, so later
 * calls with the same callback reuse the same function. registerUTSMethod must run before any
 * bridged call can reach these functions.
 */
package uts.sdk.modules.DCloudUniKeyboard

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

open class UniUTSMethodRegister {
    companion object {
        fun registerUTSMethod() {
            // The lambda gets the method id and the raw argument array. Whatever the chosen branch
            // produces is handed back to the bridge through return@registerUTSMethod.
            UTSBridge.registerUTSMethod("_uni-keyboard", { methodId: Number, args: Array<Any?> ->
                when {
                    numberEquals(methodId, 0) -> {
                        return@registerUTSMethod if (args.size == 0) {
                            hideKeyboard(null)
                        } else if (args.size == 1) {
                            var options: HideKeyboardOptions? = null
                            if (args.get(0) != null) {
                                // A non-null argument must be a UTSJSONObject, and any other type
                                // fails the cast.
                                options = createUTSHideKeyboardOptions(args.get(0) as UTSJSONObject)
                            }
                            hideKeyboard(options)
                        } else {
                            throw UTSError("hideKeyboard parameters length error, got ${args.size} parameters")
                        }
                    }
                    numberEquals(methodId, 1) -> {
                        return@registerUTSMethod if (args.size == 1) {
                            // On the first call fnJS is null, so a wrapper that invokes the
                            // UTSCallback is built and stored in fnJS. A later call with the same
                            // UTSCallback passes that stored wrapper again, so the listener keeps
                            // the same identity.
                            val callbackSync = args.get(0) as UTSCallback
                            onKeyboardHeightChange((callbackSync.fnJS ?: (fun(res: OnKeyboardHeightChangeCallbackResult){
                                (args.get(0) as UTSCallback)(res)
                            }).also {
                                callbackSync.fnJS = it
                            }) as (res: OnKeyboardHeightChangeCallbackResult) -> Unit)
                        } else {
                            throw UTSError("onKeyboardHeightChange parameters length error, got ${args.size} parameters")
                        }
                    }
                    numberEquals(methodId, 2) -> {
                        return@registerUTSMethod if (args.size == 0) {
                            offKeyboardHeightChange(null)
                        } else if (args.size == 1) {
                            // The argument must be a Number or null. A single null argument gives
                            // the same call as no argument.
                            offKeyboardHeightChange(args.get(0) as Number?)
                        } else {
                            throw UTSError("offKeyboardHeightChange parameters length error, got ${args.size} parameters")
                        }
                    }
                    else -> {
                        // The id is printed in base 10, so an id of 7 reads "methodId 7 not
                        // found".
                        throw UTSError("methodId ${methodId.toString(10)} not found in module _uni-keyboard")
                    }
                }
            })
        }
        /**
         * Builds HideKeyboardOptions from a JSON object. Each of success, fail and complete
         * becomes a wrapped function only when its key exists and is non-null. For example,
         * {success: cb} sets success and leaves fail and complete null.
         */
        open fun createUTSHideKeyboardOptions(options: UTSJSONObject): HideKeyboardOptions {
            var success: ((res: HideKeyboardSuccess) -> Unit)? = null
            if (options.hasOwnProperty("success") && options["success"] != null) {
                val successSync = options.get("success") as UTSCallback
                // Uses the same fnJS caching as the height-change listener, so a repeated options
                // callback maps to one function.
                success = (successSync.fnJS ?: (fun(res: HideKeyboardSuccess){
                    (options.get("success") as UTSCallback)(res)
                }).also {
                    successSync.fnJS = it
                }) as (res: HideKeyboardSuccess) -> Unit
            }
            var fail: ((res: HideKeyboardFail) -> Unit)? = null
            if (options.hasOwnProperty("fail") && options["fail"] != null) {
                val failSync = options.get("fail") as UTSCallback
                fail = (failSync.fnJS ?: (fun(res: HideKeyboardFail){
                    (options.get("fail") as UTSCallback)(res)
                }).also {
                    failSync.fnJS = it
                }) as (res: HideKeyboardFail) -> Unit
            }
            var complete: ((res: Any) -> Unit)? = null
            if (options.hasOwnProperty("complete") && options["complete"] != null) {
                val completeSync = options.get("complete") as UTSCallback
                complete = (completeSync.fnJS ?: (fun(res: Any){
                    (options.get("complete") as UTSCallback)(res)
                }).also {
                    completeSync.fnJS = it
                }) as (res: Any) -> Unit
            }
            return HideKeyboardOptions(success = success, fail = fail, complete = complete)
        }
    }
}
