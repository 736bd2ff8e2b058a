/*
 * Routes calls that arrive through the UTS bridge under the module name "_uni-showLoading" to the
 * Kotlin showLoading and hideLoading functions and to the four result classes. registerUTSMethod
 * installs one handler that branches on a numeric method id. Ids 0 to 11 read, write or construct
 * ShowLoadingSuccessImpl, ShowLoadingFailImpl, HideLoadingSuccessImpl and HideLoadingFailImpl
 * instances. Ids 12 and 13 turn an optional JSON options object into typed options through the two
 * create functions and forward it. Each create function wraps every JS callback once and caches
 * the wrapper in the callback's fnJS field, so converting the same callback again reuses one
 * Kotlin function.
 */
package uts.sdk.modules.DCloudUniShowLoading

import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

/**
 * All members live in the companion object, so the class has no instance state and is used only
 * through static-style calls.
 */
class UniUTSMethodRegister {
    companion object {
        /**
         * Builds HideLoadingOptions from a bridge JSON object, passing fields in the constructor's
         * positional order: page, success, fail, complete. A missing or null loadingPage passes
         * the nullable cast as null, while a value of another type makes the cast throw.
         */
        fun createUTSHideLoadingOptions(options: UTSJSONObject): HideLoadingOptions
        {
            return HideLoadingOptions(
                options.get("loadingPage") as UniPage?,
                if (options.hasOwnProperty("success") && options.get("success") != null) {
                    ((options.get("success") as UTSCallback).fnJS ?: { res: HideLoadingSuccess ->
                        (options.get("success") as UTSCallback).invoke(res)
                        // Returning Unit explicitly gives the lambda the (res) -> Unit shape the
                        // options constructor expects, whatever invoke itself returns.
                        Unit
                    }.also {
                        (options.get("success") as UTSCallback).fnJS = it
                    }) as (res: HideLoadingSuccess) -> Unit
                } else {
                    // A missing or null callback leaves that option unset instead of installing a
                    // no-op.
                    null
                },
                if (options.hasOwnProperty("fail") && options.get("fail") != null) {
                    ((options.get("fail") as UTSCallback).fnJS ?: { res: HideLoadingFail ->
                        (options.get("fail") as UTSCallback).invoke(res)
                        Unit
                    }.also {
                        (options.get("fail") as UTSCallback).fnJS = it
                    }) as (res: HideLoadingFail) -> Unit
                } else {
                    null
                },
                if (options.hasOwnProperty("complete") && options.get("complete") != null) {
                    ((options.get("complete") as UTSCallback).fnJS ?: { res: Any ->
                        (options.get("complete") as UTSCallback).invoke(res)
                        Unit
                    }.also {
                        (options.get("complete") as UTSCallback).fnJS = it
                    }) as (res: Any) -> Unit
                } else {
                    null
                }
            )
        }
        /**
         * Same conversion as createUTSHideLoadingOptions, with title, mask and iosSpinner copied
         * first through nullable casts. A wrongly typed value, such as a mask of "yes", fails the
         * Boolean? cast and throws before any callback is wrapped.
         */
        fun createUTSShowLoadingOptions(options: UTSJSONObject): ShowLoadingOptions
        {
            return ShowLoadingOptions(
                options.get("title") as String?,
                options.get("mask") as Boolean?,
                options.get("iosSpinner") as Boolean?,
                if (options.hasOwnProperty("success") && options.get("success") != null) {
                    ((options.get("success") as UTSCallback).fnJS ?: { res: ShowLoadingSuccess ->
                        (options.get("success") as UTSCallback).invoke(res)
                        Unit
                    }.also {
                        (options.get("success") as UTSCallback).fnJS = it
                    }) as (res: ShowLoadingSuccess) -> Unit
                } else {
                    null
                },
                if (options.hasOwnProperty("fail") && options.get("fail") != null) {
                    ((options.get("fail") as UTSCallback).fnJS ?: { res: ShowLoadingFail ->
                        (options.get("fail") as UTSCallback).invoke(res)
                        Unit
                    }.also {
                        (options.get("fail") as UTSCallback).fnJS = it
                    }) as (res: ShowLoadingFail) -> Unit
                } else {
                    null
                },
                if (options.hasOwnProperty("complete") && options.get("complete") != null) {
                    ((options.get("complete") as UTSCallback).fnJS ?: { res: Any ->
                        (options.get("complete") as UTSCallback).invoke(res)
                        Unit
                    }.also {
                        (options.get("complete") as UTSCallback).fnJS = it
                    }) as (res: Any) -> Unit
                } else {
                    null
                }
            )
        }
        /**
         * Must run before bridge calls for "_uni-showLoading" can reach this handler, because the
         * handler is registered only here.
         */
        fun registerUTSMethod() {
            // Dispatches bridge calls by method id: property accessors, constructors, showLoading and hideLoading.
            UTSBridge.registerUTSMethod("_uni-showLoading", { methodId, args ->
                if (numberEquals(methodId, 0)) {
                    // Getter: args[0] must be the ShowLoadingSuccessImpl instance, and the current
                    // errMsg is returned to the caller.
                    val instance_0 = args[0] as ShowLoadingSuccessImpl
                    return@registerUTSMethod instance_0.errMsg
                }
                if (numberEquals(methodId, 1)) {
                    val instance_0 = args[0] as ShowLoadingSuccessImpl
                    val value_0 = args[1] as String
                    instance_0.errMsg = value_0
                    // Setters answer true after assigning, so the caller gets a value that
                    // confirms the write.
                    return@registerUTSMethod true
                }
                if (numberEquals(methodId, 2)) {
                    // Constructor: the argument count picks the overload. Zero arguments give the
                    // no-argument constructor and one gives the errMsg constructor. The new object
                    // is passed to registerJavaScriptClassInstance, and its result is what the
                    // caller receives. Two or more arguments throw a UTSError that names the
                    // count.
                    when (args.size) {
                        0 -> return@registerUTSMethod UTSBridge.registerJavaScriptClassInstance(
                            ShowLoadingSuccessImpl()
                        )

                        1 -> {
                            val __errMsg_0 = args[0] as String
                            return@registerUTSMethod UTSBridge.registerJavaScriptClassInstance(
                                ShowLoadingSuccessImpl(__errMsg_0)
                            )
                        }

                        else -> throw UTSError("ShowLoadingSuccessImpl.constructor parameters length error, got " + args.size + " parameters")
                    }
                }
                // Getter for errCode on a ShowLoadingFailImpl instance.
                if (numberEquals(methodId, 3)) {
                    val instance_0 = args[0] as ShowLoadingFailImpl
                    return@registerUTSMethod instance_0.errCode
                }
                if (numberEquals(methodId, 4)) {
                    val instance_0 = args[0] as ShowLoadingFailImpl
                    // The new errCode must be a Number; any other type fails the cast and nothing
                    // is assigned.
                    val value_0 = args[1] as Number
                    instance_0.errCode = value_0
                    return@registerUTSMethod true
                }
                // Accepts zero, one (errMsg) or two (errMsg, errCode) arguments. Three arguments,
                // for example, throw a UTSError ending in "got 3 parameters".
                if (numberEquals(methodId, 5)) {
                    when (args.size) {
                        0 -> return@registerUTSMethod UTSBridge.registerJavaScriptClassInstance(
                            ShowLoadingFailImpl()
                        )

                        1 -> {
                            val __errMsg_0 = args[0] as String
                            return@registerUTSMethod UTSBridge.registerJavaScriptClassInstance(
                                ShowLoadingFailImpl(__errMsg_0)
                            )
                        }

                        2 -> {
                            val __errMsg_0 = args[0] as String
                            val __errCode_0 = args[1] as Number
                            return@registerUTSMethod UTSBridge.registerJavaScriptClassInstance(
                                ShowLoadingFailImpl(__errMsg_0, __errCode_0)
                            )
                        }

                        else -> throw UTSError("ShowLoadingFailImpl.constructor parameters length error, got " + args.size + " parameters")
                    }
                }
                // Ids 6 to 8 mirror ids 0 to 2, but for HideLoadingSuccessImpl.
                if (numberEquals(methodId, 6)) {
                    val instance_0 = args[0] as HideLoadingSuccessImpl
                    return@registerUTSMethod instance_0.errMsg
                }
                if (numberEquals(methodId, 7)) {
                    val instance_0 = args[0] as HideLoadingSuccessImpl
                    val value_0 = args[1] as String
                    instance_0.errMsg = value_0
                    return@registerUTSMethod true
                }
                if (numberEquals(methodId, 8)) {
                    when (args.size) {
                        0 -> return@registerUTSMethod UTSBridge.registerJavaScriptClassInstance(
                            HideLoadingSuccessImpl()
                        )

                        1 -> {
                            val __errMsg_0 = args[0] as String
                            return@registerUTSMethod UTSBridge.registerJavaScriptClassInstance(
                                HideLoadingSuccessImpl(__errMsg_0)
                            )
                        }

                        else -> throw UTSError("HideLoadingSuccessImpl.constructor parameters length error, got " + args.size + " parameters")
                    }
                }
                // Ids 9 to 11 mirror ids 3 to 5, but for HideLoadingFailImpl.
                if (numberEquals(methodId, 9)) {
                    val instance_0 = args[0] as HideLoadingFailImpl
                    return@registerUTSMethod instance_0.errCode
                }
                if (numberEquals(methodId, 10)) {
                    val instance_0 = args[0] as HideLoadingFailImpl
                    val value_0 = args[1] as Number
                    instance_0.errCode = value_0
                    return@registerUTSMethod true
                }
                if (numberEquals(methodId, 11)) {
                    when (args.size) {
                        0 -> return@registerUTSMethod UTSBridge.registerJavaScriptClassInstance(
                            HideLoadingFailImpl()
                        )

                        1 -> {
                            val __errMsg_0 = args[0] as String
                            return@registerUTSMethod UTSBridge.registerJavaScriptClassInstance(
                                HideLoadingFailImpl(__errMsg_0)
                            )
                        }

                        2 -> {
                            val __errMsg_0 = args[0] as String
                            val __errCode_0 = args[1] as Number
                            return@registerUTSMethod UTSBridge.registerJavaScriptClassInstance(
                                HideLoadingFailImpl(__errMsg_0, __errCode_0)
                            )
                        }

                        else -> throw UTSError("HideLoadingFailImpl.constructor parameters length error, got " + args.size + " parameters")
                    }
                }
                // showLoading entry. With no argument, or with a single null argument, showLoading
                // receives null options. A single JSON object is converted through
                // createUTSShowLoadingOptions, and two or more arguments throw.
                if (numberEquals(methodId, 12)) {
                    val instance_0: ShowLoadingOptions? = when (args.size) {
                        1 -> {
                            val instance_0 = args[0] as UTSJSONObject?
                            if (instance_0!=null) {
                                createUTSShowLoadingOptions(instance_0)
                            } else {
                                null
                            }
                        }
                        0 -> null
                        else -> throw UTSError("showLoading parameters length error, got " + args.size + " parameters")
                    }
                    // Whatever showLoading returns is passed back unchanged as the bridge result.
                    return@registerUTSMethod showLoading(instance_0)
                }
                // hideLoading entry, with the same argument handling as id 12 but converting
                // through createUTSHideLoadingOptions.
                if (numberEquals(methodId, 13)) {
                    val instance_0: HideLoadingOptions? = when (args.size) {
                        1 -> {
                            val instance_0 = args[0] as UTSJSONObject?
                            if (instance_0!=null) {
                                createUTSHideLoadingOptions(instance_0)
                            } else {
                                null
                            }
                        }
                        0 -> null
                        else -> throw UTSError("hideLoading parameters length error, got " + args.size + " parameters")
                    }
                    hideLoading(instance_0)
                    // hideLoading's own return value is discarded, and the caller always receives
                    // Unit.
                    return@registerUTSMethod Unit
                }
                // Reached only when no id from 0 to 13 matched. An id of 14, for example, produces
                // "methodId 14 not found in module _uni-showLoading", with the id written in base
                // 10.
                throw UTSError("methodId " + methodId.toString(10) + " not found in module _uni-showLoading")
            })
        }
    }
}
