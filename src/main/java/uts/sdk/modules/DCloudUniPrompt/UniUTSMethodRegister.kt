/*
 * Converts loosely typed option objects arriving through the UTS bridge into typed toast option
 * objects, then dispatches them to showToast or hideToast. registerUTSMethod installs one handler
 * under "_uni-prompt" that routes each call by methodId and checks its argument count. A
 * UTSJSONObject argument goes through the matching create builder before the call. The builders
 * read plain fields by cast and turn each success, fail and complete entry into a Kotlin function,
 * storing it on the UTSCallback's fnJS so the same callback object passed again yields the same
 * function instance.
 */
package uts.sdk.modules.DCloudUniPrompt

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

class UniUTSMethodRegister {
    companion object {
        /**
         * Reads title, icon, image, mask, duration and position by direct cast, so a value of the
         * wrong type throws instead of being ignored; then adapts the three callbacks and builds
         * the options object.
         */
        fun createUTSShowToastOptions(options: UTSJSONObject): ShowToastOptions {
            // Title is the only required field: a missing or non-string title makes this cast
            // throw, while the other fields may be absent and become null.
            var title = options["title"] as String
            var icon = options["icon"] as String?
            var image = options["image"] as String?
            var mask = options["mask"] as Boolean?
            var duration = options["duration"] as Number?
            var position = options["position"] as String?
            var successCallback: ((param: ShowToastSuccess) -> Unit)? = null
            val successKey = "success"
            // A key that is absent or explicitly null both leave the callback null, so the options
            // object never receives a wrapper that forwards to nothing.
            if (options.hasOwnProperty(successKey) == false || options[successKey] == null) {
                successCallback = null
            } else {
                (options[successKey] as UTSCallback).fnJS?.let {
                    successCallback = it as (param: ShowToastSuccess) -> Unit
                } ?: run {
                    // First use: wrap invoke in a typed lambda and cache it on fnJS, so the next
                    // conversion of the same callback takes the branch above.
                    successCallback = {
                        (options[successKey] as UTSCallback).invoke(it)
                    }
                    (options[successKey] as UTSCallback).fnJS = successCallback
                }
            }
            var failCallback: ((param: IPromptError) -> Unit)? = null
            val failKey = "fail"
            if (options.hasOwnProperty(failKey) == false || options[failKey] == null) {
                failCallback = null
            } else {
                (options[failKey] as UTSCallback).fnJS?.let {
                    failCallback = it as (param: IPromptError) -> Unit
                } ?: run {
                    failCallback = {
                        (options[failKey] as UTSCallback).invoke(it)
                    }
                    (options[failKey] as UTSCallback).fnJS = failCallback
                }
            }
            // Complete takes Any because it is reached with either a success or a failure result.
            var completeCallback: ((param: Any) -> Unit)? = null
            val completeKey = "complete"
            if (options.hasOwnProperty(completeKey) == false || options[completeKey] == null) {
                completeCallback = null
            } else {
                (options[completeKey] as UTSCallback).fnJS?.let {
                    completeCallback = it as (param: Any) -> Unit
                } ?: run {
                    completeCallback = {
                        (options[completeKey] as UTSCallback).invoke(it)
                    }
                    (options[completeKey] as UTSCallback).fnJS = completeCallback
                }
            }
            val _toastOptions = ShowToastOptions(title = title, icon = icon, image = image, mask = mask, duration = duration, position = position, success = successCallback, fail = failCallback, complete = completeCallback)
            return _toastOptions
        }

        /**
         * Same conversion as the show builder, but only allType plus the three callbacks are read,
         * and no field is required.
         */
        fun createUTSHideToastOptions(options: UTSJSONObject): HideToastOptions {
            // Optional flag, passed through unchanged; null when the key is missing.
            var allType = options["allType"] as Boolean?
            var successCallback: ((param: HideToastSuccess) -> Unit)? = null
            val successKey = "success"
            if (options.hasOwnProperty(successKey) == false || options[successKey] == null) {
                successCallback = null
            } else {
                (options[successKey] as UTSCallback).fnJS?.let {
                    successCallback = it as (param: HideToastSuccess) -> Unit
                } ?: run {
                    successCallback = {
                        (options[successKey] as UTSCallback).invoke(it)
                    }
                    (options[successKey] as UTSCallback).fnJS = successCallback
                }
            }
            var failCallback: ((param: IPromptError) -> Unit)? = null
            val failKey = "fail"
            if (options.hasOwnProperty(failKey) == false || options[failKey] == null) {
                failCallback = null
            } else {
                (options[failKey] as UTSCallback).fnJS?.let {
                    failCallback = it as (param: IPromptError) -> Unit
                } ?: run {
                    failCallback = {
                        (options[failKey] as UTSCallback).invoke(it)
                    }
                    (options[failKey] as UTSCallback).fnJS = failCallback
                }
            }
            var completeCallback: ((param: Any) -> Unit)? = null
            val completeKey = "complete"
            if (options.hasOwnProperty(completeKey) == false || options[completeKey] == null) {
                completeCallback = null
            } else {
                (options[completeKey] as UTSCallback).fnJS?.let {
                    completeCallback = it as (param: Any) -> Unit
                } ?: run {
                    completeCallback = {
                        (options[completeKey] as UTSCallback).invoke(it)
                    }
                    (options[completeKey] as UTSCallback).fnJS = completeCallback
                }
            }
            val _toastOptions = HideToastOptions(allType = allType, success = successCallback, fail = failCallback, complete = completeCallback)
            return _toastOptions
        }
        /**
         * Registers a single dispatcher for the module; the bridge passes a numeric methodId and
         * the raw argument array.
         */
        fun registerUTSMethod(){
            // methodId 0 is showToast, methodId 1 is hideToast
            UTSBridge.registerUTSMethod("_uni-prompt", fun(methodId: Number, args: Array<Any?>): Any? {
                when {
                    // numberEquals compares by numeric value, so a methodId that arrives as
                    // another Number type, e.g. 0.0, still matches 0.
                    numberEquals(methodId, 0) -> {
                        // showToast requires exactly one argument; zero or two arguments throw
                        // UTSError instead of being ignored.
                        if (args.size == 1) {
                            showToast(createUTSShowToastOptions(args[0] as UTSJSONObject))
                        }
                        else {
                            throw UTSError("showToast parameters length error, got ${args.size} parameters")
                        }
                    }
                    numberEquals(methodId, 1) -> {
                        // hideToast accepts no argument, a null argument or an options object; all
                        // three reach hideToast, the first two as null options.
                        if (args.size == 0) {
                            hideToast(null)
                        } else if (args.size == 1) {
                            hideToast(if (args[0] == null) {
                                null
                            } else {
                                createUTSHideToastOptions(args[0] as UTSJSONObject)
                            })
                        } else {
                            throw UTSError("hideToast parameters length error, got ${args.size} parameters")
                        }
                    }
                    else -> throw UTSError("methodId ${methodId.toString(10)} not found in module _uni-prompt")
                }
                // The handler always returns Unit once dispatch succeeds, so callers get no value
                // back from either method.
                return Unit
            }
            )
        }
    }
}
