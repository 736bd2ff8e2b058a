/*
 * Exposes the recorder API to script code by registering one dispatcher under the module name
 * "_uni-recorder" with UTSBridge. Each call arrives as a numeric method id plus an argument array,
 * and the dispatcher checks the argument count, casts the arguments and forwards them to a
 * RecorderManager or to a RecorderManagerFailImpl constructor. Factory ids (0 and 1) return
 * objects wrapped by registerJavaScriptClassInstance, while instance ids (2 to 21) expect that
 * registered manager back as their first argument. Script callbacks are wrapped in Kotlin lambdas
 * that call UTSCallback.invoke, and the wrapper is stored on the callback. registerUTSMethod must
 * run before any script call to this module can be dispatched.
 */
package uts.sdk.modules.DCloudUniRecorder

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

/**
 * Holds no instance state; everything lives in the companion object, so callers use the
 * static-style members without creating an instance.
 */
open class UniUTSMethodRegister {
    companion object {
        /**
         * Builds start options by reading six keys and casting each value with a nullable cast, so
         * a null value passes through as null, while a present value of another type, such as a
         * string under "duration", throws ClassCastException. For example, {"duration": 60000,
         * "format": "mp3"} yields duration 60000 and format "mp3", and the four remaining fields
         * take whatever those keys hold, which is null when they hold null.
         */
        fun createUTSRecorderManagerStartOptions(options: UTSJSONObject): RecorderManagerStartOptions {
            return RecorderManagerStartOptions(
                duration = options["duration"] as (Number?),
                sampleRate = options["sampleRate"] as (Number?),
                numberOfChannels = options["numberOfChannels"] as (Number?),
                encodeBitRate = options["encodeBitRate"] as (Number?),
                format = options["format"] as (String?),
                frameSize = options["frameSize"] as (Number?)
            )
        }
        /**
         * Installs the dispatcher; the ids tested below form the contract with the script side, so
         * renumbering any branch breaks existing callers.
         */
        fun registerUTSMethod() {
            // Callback wrappers are cached on the UTSCallback (fnJS) so repeated registrations reuse the same function
            UTSBridge.registerUTSMethod("_uni-recorder", fun(methodId: Number, args: Array<out Any?>): Any? {
                // Id 0 constructs a fail object, choosing the constructor overload by argument
                // count: one argument gives RecorderManagerFailImpl(number), two give
                // RecorderManagerFailImpl(number, message).
                if (numberEquals(methodId, 0)) {
                    if (args.size == 1) {
                        val canvasId = args[0] as Number
                        return UTSBridge.registerJavaScriptClassInstance(RecorderManagerFailImpl(canvasId))
                    }
                    if (args.size == 2) {
                        val canvasId = args[0] as Number
                        val message = args[1] as String
                        return UTSBridge.registerJavaScriptClassInstance(RecorderManagerFailImpl(canvasId, message))
                    }
                    // Reached for zero arguments or three or more; for this constructor the full
                    // args.size is reported, because no receiver is counted.
                    throw UTSError("RecorderManagerFailImpl.constructor parameters length error, got " + args.size + " parameters")
                }
                // Id 1 takes no arguments and registers whatever getRecorderManager returns, so
                // the script side gets a handle it can pass back as args[0] to ids 2 to 21.
                if (numberEquals(methodId, 1)) {
                    if (args.size != 0) {
                        throw UTSError("getRecorderManager parameters length error, got " + args.size + " parameters")
                    }
                    return UTSBridge.registerJavaScriptClassInstance(getRecorderManager())
                }
                // From here on args[0] is always the receiver, so the error text reports args.size
                // - 1. For example, start called with options and one extra value gives args.size
                // 3, which passes neither check and reports "got 2 parameters".
                if (numberEquals(methodId, 2)) {
                    if (args.size != 2) {
                        throw UTSError("RecorderManager.start parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    val __self = args[0] as RecorderManager
                    // args[1] must be a UTSJSONObject, otherwise the cast throws before start
                    // runs; the converted options then go to start.
                    return __self.start(createUTSRecorderManagerStartOptions(args[1] as UTSJSONObject))
                }
                // Ids 3, 4 and 5 take only the receiver and return the manager's own result
                // unchanged.
                if (numberEquals(methodId, 3)) {
                    if (args.size != 1) {
                        throw UTSError("RecorderManager.pause parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    val __self = args[0] as RecorderManager
                    return __self.pause()
                }
                if (numberEquals(methodId, 4)) {
                    if (args.size != 1) {
                        throw UTSError("RecorderManager.resume parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    val __self = args[0] as RecorderManager
                    return __self.resume()
                }
                if (numberEquals(methodId, 5)) {
                    if (args.size != 1) {
                        throw UTSError("RecorderManager.stop parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    val __self = args[0] as RecorderManager
                    return __self.stop()
                }
                // Ids 6 to 21 come in pairs: each even id registers a listener and the odd id
                // after it removes that kind of listener, taking only the receiver.
                if (numberEquals(methodId, 6)) {
                    if (args.size != 2) {
                        throw UTSError("RecorderManager.onStart parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    val __self = args[0] as RecorderManager
                    val __v0 = args[1] as UTSCallback
                    // If fnJS already holds a function, the cast reuses it; otherwise a new lambda
                    // forwarding res to invoke is created, stored in fnJS by also, and passed on.
                    // A non-null fnJS that is not a one-argument function makes the cast throw.
                    return __self.onStart(__v0.fnJS as ((Any) -> Unit)? ?: { res: Any -> __v0.invoke(res) }.also { __v0.fnJS = it })
                }
                if (numberEquals(methodId, 7)) {
                    if (args.size != 1) {
                        throw UTSError("RecorderManager.offStart parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    val __self = args[0] as RecorderManager
                    // offStart receives no callback, so it cannot pick out one listener; which
                    // listeners it removes is decided inside RecorderManager.
                    return __self.offStart()
                }
                if (numberEquals(methodId, 8)) {
                    if (args.size != 2) {
                        throw UTSError("RecorderManager.onPause parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    val __self = args[0] as RecorderManager
                    val __v0 = args[1] as UTSCallback
                    return __self.onPause(__v0.fnJS as ((Any) -> Unit)? ?: { res: Any -> __v0.invoke(res) }.also { __v0.fnJS = it })
                }
                if (numberEquals(methodId, 9)) {
                    if (args.size != 1) {
                        throw UTSError("RecorderManager.offPause parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    val __self = args[0] as RecorderManager
                    return __self.offPause()
                }
                if (numberEquals(methodId, 10)) {
                    if (args.size != 2) {
                        throw UTSError("RecorderManager.onStop parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    val __self = args[0] as RecorderManager
                    val __v0 = args[1] as UTSCallback
                    // Unlike the untyped listeners, the stop wrapper is typed to
                    // RecorderManagerOnStopResult, so the result object reaches invoke with that
                    // type.
                    return __self.onStop(__v0.fnJS as ((RecorderManagerOnStopResult) -> Unit)? ?: { res: RecorderManagerOnStopResult -> __v0.invoke(res) }.also { __v0.fnJS = it })
                }
                if (numberEquals(methodId, 11)) {
                    if (args.size != 1) {
                        throw UTSError("RecorderManager.offStop parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    val __self = args[0] as RecorderManager
                    return __self.offStop()
                }
                if (numberEquals(methodId, 12)) {
                    if (args.size != 2) {
                        throw UTSError("RecorderManager.onFrameRecorded parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    val __self = args[0] as RecorderManager
                    val __v0 = args[1] as UTSCallback
                    // The frame listener follows the same reuse-or-create wrapping as onStart,
                    // with an untyped payload.
                    return __self.onFrameRecorded(__v0.fnJS as ((Any) -> Unit)? ?: { res: Any -> __v0.invoke(res) }.also { __v0.fnJS = it })
                }
                if (numberEquals(methodId, 13)) {
                    if (args.size != 1) {
                        throw UTSError("RecorderManager.offFrameRecorded parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    val __self = args[0] as RecorderManager
                    return __self.offFrameRecorded()
                }
                if (numberEquals(methodId, 14)) {
                    if (args.size != 2) {
                        throw UTSError("RecorderManager.onError parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    val __self = args[0] as RecorderManager
                    val __v0 = args[1] as UTSCallback
                    // Error listeners receive an IRecorderManagerFail, the interface that the
                    // RecorderManagerFailImpl built by id 0 is passed as.
                    return __self.onError(__v0.fnJS as ((IRecorderManagerFail) -> Unit)? ?: { res: IRecorderManagerFail -> __v0.invoke(res) }.also { __v0.fnJS = it })
                }
                if (numberEquals(methodId, 15)) {
                    if (args.size != 1) {
                        throw UTSError("RecorderManager.offError parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    val __self = args[0] as RecorderManager
                    return __self.offError()
                }
                if (numberEquals(methodId, 16)) {
                    if (args.size != 2) {
                        throw UTSError("RecorderManager.onResume parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    val __self = args[0] as RecorderManager
                    val __v0 = args[1] as UTSCallback
                    return __self.onResume(__v0.fnJS as ((Any) -> Unit)? ?: { res: Any -> __v0.invoke(res) }.also { __v0.fnJS = it })
                }
                if (numberEquals(methodId, 17)) {
                    if (args.size != 1) {
                        throw UTSError("RecorderManager.offResume parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    val __self = args[0] as RecorderManager
                    return __self.offResume()
                }
                if (numberEquals(methodId, 18)) {
                    if (args.size != 2) {
                        throw UTSError("RecorderManager.onInterruptionBegin parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    val __self = args[0] as RecorderManager
                    val __v0 = args[1] as UTSCallback
                    // Interruption begin and end (ids 18 and 20) are separate listeners, each with
                    // its own remove id (19 and 21).
                    return __self.onInterruptionBegin(__v0.fnJS as ((Any) -> Unit)? ?: { res: Any -> __v0.invoke(res) }.also { __v0.fnJS = it })
                }
                if (numberEquals(methodId, 19)) {
                    if (args.size != 1) {
                        throw UTSError("RecorderManager.offInterruptionBegin parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    val __self = args[0] as RecorderManager
                    return __self.offInterruptionBegin()
                }
                if (numberEquals(methodId, 20)) {
                    if (args.size != 2) {
                        throw UTSError("RecorderManager.onInterruptionEnd parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    val __self = args[0] as RecorderManager
                    val __v0 = args[1] as UTSCallback
                    return __self.onInterruptionEnd(__v0.fnJS as ((Any) -> Unit)? ?: { res: Any -> __v0.invoke(res) }.also { __v0.fnJS = it })
                }
                if (numberEquals(methodId, 21)) {
                    if (args.size != 1) {
                        throw UTSError("RecorderManager.offInterruptionEnd parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    val __self = args[0] as RecorderManager
                    return __self.offInterruptionEnd()
                }
                // Any id outside 0 to 21 falls through to here; toString(10) renders it in
                // decimal, so id 22 produces "methodId 22 not found in module _uni-recorder".
                throw UTSError("methodId " + methodId.toString(10) + " not found in module _uni-recorder")
            })
        }
    }
}
