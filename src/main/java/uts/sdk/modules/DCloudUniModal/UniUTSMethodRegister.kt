/*
 * Bridges calls from the script side of the _uni-modal module into Kotlin. One handler, registered
 * under that module name, takes a numeric method id and an argument array and routes them to a
 * field getter, a field setter, a constructor, or one of the showModal and hideModal entry points.
 * Before an entry point runs, its plain option object is converted into a typed options object,
 * and each script callback in it is wrapped as a Kotlin function. The only state the conversions
 * share is the fnJS slot carried by each callback object.
 */
package uts.sdk.modules.DCloudUniModal

import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

/**
 * Has no instance state; all behaviour sits in the companion object and is reached through the
 * class name.
 */
open class UniUTSMethodRegister {
    companion object {
        /**
         * Casts modalPage directly, so a value of another type throws ClassCastException. Each
         * success, fail or complete entry that exists and is non-null becomes a Kotlin function. A
         * missing key and a key holding null both leave that option null.
         */
        fun createUTSHideModalOptions(options: UTSJSONObject): HideModalOptions {
            return HideModalOptions(
                    modalPage = options["modalPage"] as UniPage?,
                    success = if (options.hasOwnProperty("success") && options["success"] != null) {
                        // The wrapper is cached on the callback so later conversions reuse it
                        var fn = (options["success"]!! as UTSCallback).fnJS
                        // The wrapper built here holds the options object and reads the callback
                        // from it again on every call. A later conversion that reuses this cached
                        // wrapper still reads from the first options object, not its own.
                        if (fn == null) {
                            fn = fun(result: HideModalSuccess) {
                                (options["success"]!! as UTSCallback).invoke(result)
                            }
                            (options["success"]!! as UTSCallback).fnJS = fn
                        }
                        // Because of type erasure, this cast does not check the function's
                        // parameter type at run time. A cached wrapper with a different parameter
                        // type would only fail when it is called.
                        fn as (result: HideModalSuccess) -> Unit
                    } else {
                        null
                    },
                    fail = if (options.hasOwnProperty("fail") && options["fail"] != null) {
                        var fn = (options["fail"]!! as UTSCallback).fnJS
                        if (fn == null) {
                            fn = fun(result: HideModalFail) {
                                (options["fail"]!! as UTSCallback).invoke(result)
                            }
                            (options["fail"]!! as UTSCallback).fnJS = fn
                        }
                        fn as (result: HideModalFail) -> Unit
                    } else {
                        null
                    },
                    complete = if (options.hasOwnProperty("complete") && options["complete"] != null) {
                        var fn = (options["complete"]!! as UTSCallback).fnJS
                        if (fn == null) {
                            // complete accepts Any, so its wrapper passes on whatever result value
                            // it receives, without changing it.
                            fn = fun(result: Any) {
                                (options["complete"]!! as UTSCallback).invoke(result)
                            }
                            (options["complete"]!! as UTSCallback).fnJS = fn
                        }
                        fn as (result: Any) -> Unit
                    } else {
                        null
                    }
            )
        }
        /**
         * Reads nine display fields with nullable casts. A missing key gives null, but a value of
         * the wrong type, such as a number under title, throws ClassCastException before any
         * callback is wrapped. The callbacks are converted and cached the same way as in
         * createUTSHideModalOptions.
         */
        fun createUTSShowModalOptions(options: UTSJSONObject): ShowModalOptions {
            return ShowModalOptions(
                    title = options["title"] as String?,
                    content = options["content"] as String?,
                    showCancel = options["showCancel"] as Boolean?,
                    cancelText = options["cancelText"] as String?,
                    cancelColor = options["cancelColor"] as String?,
                    confirmText = options["confirmText"] as String?,
                    confirmColor = options["confirmColor"] as String?,
                    editable = options["editable"] as Boolean?,
                    placeholderText = options["placeholderText"] as String?,
                    success = if (options.hasOwnProperty("success") && options["success"] != null) {
                        // The wrapper is cached on the callback so later conversions reuse it
                        var fn = (options["success"]!! as UTSCallback).fnJS
                        if (fn == null) {
                            fn = fun(result: ShowModalSuccess) {
                                (options["success"]!! as UTSCallback).invoke(result)
                            }
                            (options["success"]!! as UTSCallback).fnJS = fn
                        }
                        fn as (result: ShowModalSuccess) -> Unit
                    } else {
                        null
                    },
                    fail = if (options.hasOwnProperty("fail") && options["fail"] != null) {
                        var fn = (options["fail"]!! as UTSCallback).fnJS
                        if (fn == null) {
                            // As with success, the fail wrapper is cached on its callback and
                            // reads the callback back from options each time it is invoked.
                            fn = fun(result: ShowModalFail) {
                                (options["fail"]!! as UTSCallback).invoke(result)
                            }
                            (options["fail"]!! as UTSCallback).fnJS = fn
                        }
                        fn as (result: ShowModalFail) -> Unit
                    } else {
                        null
                    },
                    complete = if (options.hasOwnProperty("complete") && options["complete"] != null) {
                        var fn = (options["complete"]!! as UTSCallback).fnJS
                        if (fn == null) {
                            fn = fun(result: Any) {
                                (options["complete"]!! as UTSCallback).invoke(result)
                            }
                            (options["complete"]!! as UTSCallback).fnJS = fn
                        }
                        fn as (result: Any) -> Unit
                    } else {
                        null
                    }
            )
        }
        /**
         * Registers a single handler for the whole module. methodId is typed as Number and is
         * compared with numberEquals. For every id except 18 and 19, args[0] is the target
         * instance or the first constructor argument. An id with no branch, such as 20, throws a
         * UTSError that names the id in base 10.
         */
        fun registerUTSMethod() {
            UTSBridge.registerUTSMethod("_uni-modal") code@{ methodId: Number, args: Array<Any?> ->
                when {
                    // Ids come in pairs for each field: the getter returns the field, and the
                    // setter at the next id writes args[1] and returns true. For
                    // ShowModalSuccessImpl, 0 to 7 cover errMsg, content, cancel and confirm, and
                    // 8 constructs a new instance.
                    numberEquals(methodId, 0) -> return@code (args[0] as ShowModalSuccessImpl).errMsg
                    numberEquals(methodId, 1) -> {
                        (args[0] as ShowModalSuccessImpl).`errMsg` = args[1] as String;
                        return@code true
                    }
                    numberEquals(methodId, 2) -> return@code (args[0] as ShowModalSuccessImpl).content
                    numberEquals(methodId, 3) -> {
                        (args[0] as ShowModalSuccessImpl).`content` = args[1] as String?;
                        return@code true
                    }
                    numberEquals(methodId, 4) -> return@code (args[0] as ShowModalSuccessImpl).cancel
                    numberEquals(methodId, 5) -> {
                        (args[0] as ShowModalSuccessImpl).cancel = args[1] as Boolean;
                        return@code true
                    }
                    numberEquals(methodId, 6) -> return@code (args[0] as ShowModalSuccessImpl).confirm
                    numberEquals(methodId, 7) -> {
                        (args[0] as ShowModalSuccessImpl).confirm = args[1] as Boolean;
                        return@code true
                    }
                    numberEquals(methodId, 8) -> return@code when (args.size) {
                        // The argument count picks the constructor call. Four arguments pass two
                        // Booleans, an optional String and a String. Three leave the last one to
                        // the constructor's default, and two also pass null as the third. The
                        // result of registerJavaScriptClassInstance is what the handler returns.
                        // Five arguments would throw a UTSError that reports 5.
                        4 -> UTSBridge.registerJavaScriptClassInstance(ShowModalSuccessImpl(args[0] as Boolean, args[1] as Boolean, args[2] as String?, args[3] as String))
                        3 -> UTSBridge.registerJavaScriptClassInstance(ShowModalSuccessImpl(args[0] as Boolean, args[1] as Boolean, args[2] as String?))
                        2 -> UTSBridge.registerJavaScriptClassInstance(ShowModalSuccessImpl(args[0] as Boolean, args[1] as Boolean, null))
                        else -> throw UTSError("ShowModalSuccessImpl.constructor parameters length error, got ${args.size} parameters")
                    }
                    numberEquals(methodId, 9) -> return@code (args[0] as ShowModalFailImpl).errCode
                    numberEquals(methodId, 10) -> {
                        (args[0] as ShowModalFailImpl).`errCode` = args[1] as Number;
                        return@code true
                    }
                    numberEquals(methodId, 11) -> return@code when (args.size) {
                        // Two, one or zero arguments select the String-and-Number, String-only or
                        // no-argument constructor. Any field not passed keeps the value
                        // ShowModalFailImpl gives it.
                        2 -> UTSBridge.registerJavaScriptClassInstance(ShowModalFailImpl(args[0] as String, args[1] as Number))
                        1 -> UTSBridge.registerJavaScriptClassInstance(ShowModalFailImpl(args[0] as String))
                        0 -> UTSBridge.registerJavaScriptClassInstance(ShowModalFailImpl())
                        else -> throw UTSError("ShowModalFailImpl.constructor parameters length error, got ${args.size} parameters")
                    }
                    // HideModalSuccessImpl has only errMsg: id 12 reads it, 13 writes it, and 14
                    // constructs.
                    numberEquals(methodId, 12) -> return@code (args[0] as HideModalSuccessImpl).errMsg
                    numberEquals(methodId, 13) -> {
                        (args[0] as HideModalSuccessImpl).`errMsg` = args[1] as String;
                        return@code true
                    }
                    numberEquals(methodId, 14) -> return@code when (args.size) {
                        // With no arguments, errMsg is left to the constructor's default.
                        1 -> UTSBridge.registerJavaScriptClassInstance(HideModalSuccessImpl(args[0] as String))
                        0 -> UTSBridge.registerJavaScriptClassInstance(HideModalSuccessImpl())
                        else -> throw UTSError("HideModalSuccessImpl.constructor parameters length error, got ${args.size} parameters")
                    }
                    numberEquals(methodId, 15) -> return@code (args[0] as HideModalFailImpl).errCode
                    numberEquals(methodId, 16) -> {
                        (args[0] as HideModalFailImpl).`errCode` = args[1] as Number;
                        return@code true
                    }
                    // Follows the same arity rules as id 11, applied to HideModalFailImpl.
                    numberEquals(methodId, 17) -> return@code when (args.size) {
                        2 -> UTSBridge.registerJavaScriptClassInstance(HideModalFailImpl(args[0] as String, args[1] as Number))
                        1 -> UTSBridge.registerJavaScriptClassInstance(HideModalFailImpl(args[0] as String))
                        0 -> UTSBridge.registerJavaScriptClassInstance(HideModalFailImpl())
                        else -> throw UTSError("HideModalFailImpl.constructor parameters length error, got ${args.size} parameters")
                    }
                    numberEquals(methodId, 18) -> return@code when (args.size) {
                        // Both a null first argument and an empty argument array call showModal
                        // with null options. Any other first argument must be a UTSJSONObject, or
                        // the cast throws before showModal runs. Whatever showModal returns is
                        // passed back to the caller.
                        1 -> showModal.invoke(if (args[0] != null) createUTSShowModalOptions(args[0] as UTSJSONObject) else null)
                        0 -> showModal.invoke(null)
                        else -> throw UTSError("showModal parameters length error, got ${args.size} parameters")
                    }
                    numberEquals(methodId, 19) -> return@code when (args.size) {
                        // Mirrors id 18 for hideModal, converting the arguments through
                        // createUTSHideModalOptions.
                        1 -> hideModal.invoke(if (args[0] != null) createUTSHideModalOptions(args[0] as UTSJSONObject) else null)
                        0 -> hideModal.invoke(null)
                        else -> throw UTSError("hideModal parameters length error, got ${args.size} parameters")
                    }
                    else -> throw UTSError("methodId " + methodId.toString(10) + " not found in module _uni-modal")
                }
            }
        }
    }
}
