/*
 * Bridges script calls into this audio module. registerUTSMethod installs one dispatcher under the
 * module name, and each call arrives as a numeric method id plus an argument array. Ids 0 to 2
 * reach module-level functions. Ids 3 to 26 read or write InnerAudioContext properties in
 * getter/setter pairs. Ids 27 to 31 call playback methods, and ids 32 to 51 attach or detach event
 * listeners. Script callbacks arrive as UTSCallback objects and are wrapped into Kotlin functions
 * stored back on each callback's fnJS field, a cache that createUTSSetInnerAudioOptionOptions and
 * the listener branches share.
 */
package uts.sdk.modules.DCloudUniCreateInnerAudioContext

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

/**
 * Holds no state of its own; both functions sit in the companion object and are called without
 * creating an instance.
 */
class UniUTSMethodRegister {
    companion object {
        /**
         * Converts the plain object that script passes to setInnerAudioOption into a typed
         * SetInnerAudioOptionOptions; in this file it is called only from method id 2. The three
         * flags are copied field by field. Each callback slot is filled only when its key is
         * present and non-null; otherwise the slot is null.
         */
        fun createUTSSetInnerAudioOptionOptions(options: UTSJSONObject): SetInnerAudioOptionOptions {
            // Each flag is cast to Boolean?, so a null entry stays null while a value of any other
            // type makes the cast throw before an options object is built.
            val mixWithOther = options.get("mixWithOther") as Boolean?
            val speakerOn = options.get("speakerOn") as Boolean?
            val obeyMuteSwitch = options.get("obeyMuteSwitch") as Boolean?
            val success = if (options.hasOwnProperty("success") && options.get("success") != null) {
                // cache the wrapper on the callback so the same function is passed each time
                var fnJS = (options.get("success") as UTSCallback).fnJS
                // A non-null fnJS is reused as it stands, whichever branch of this file stored it,
                // so the stored function must accept the result type named in the cast below.
                if (fnJS == null) {
                    // The wrapper looks the callback up in options again each time it fires
                    // instead of capturing it once, so it invokes whatever UTSCallback sits under
                    // "success" at that moment and hands it the result unchanged.
                    fnJS = fun(result: SetInnerAudioOptionSuccess) { (options.get("success") as UTSCallback).invoke(result) }
                    (options.get("success") as UTSCallback).fnJS = fnJS
                }
                // The cast only checks that fnJS is a one-argument function; because of generic
                // erasure, a parameter type that does not match would surface only when the
                // function is invoked.
                fnJS as (result: SetInnerAudioOptionSuccess) -> Unit
            } else null
            // Same pattern as success, but the wrapper is typed for the failure object
            // ICreateInnerAudioContextFail.
            val fail = if (options.hasOwnProperty("fail") && options.get("fail") != null) {
                var fnJS = (options.get("fail") as UTSCallback).fnJS
                if (fnJS == null) {
                    // Reads "fail" from options again at call time, like the success wrapper.
                    fnJS = fun(result: ICreateInnerAudioContextFail) { (options.get("fail") as UTSCallback).invoke(result) }
                    (options.get("fail") as UTSCallback).fnJS = fnJS
                }
                // Cast to the function shape that SetInnerAudioOptionOptions takes for fail.
                fnJS as (result: ICreateInnerAudioContextFail) -> Unit
            } else null
            // complete follows the same pattern, with a parameter typed as Any.
            val complete = if (options.hasOwnProperty("complete") && options.get("complete") != null) {
                var fnJS = (options.get("complete") as UTSCallback).fnJS
                if (fnJS == null) {
                    // Forwards any result object to the script's complete callback without
                    // inspecting it.
                    fnJS = fun(result: Any) { (options.get("complete") as UTSCallback).invoke(result) }
                    (options.get("complete") as UTSCallback).fnJS = fnJS
                }
                // Cast to the Any-taking function shape expected for complete.
                fnJS as (result: Any) -> Unit
            } else null
            // Argument order must match the SetInnerAudioOptionOptions constructor: the three
            // flags first, then success, fail and complete.
            return SetInnerAudioOptionOptions(mixWithOther, speakerOn, obeyMuteSwitch, success, fail, complete)
        }

        /**
         * Registers the single dispatcher lambda for the module name
         * "_uni-createInnerAudioContext". The lambda's return value is what the bridge hands back
         * to the caller, and any UTSError thrown inside propagates out of the call.
         */
        fun registerUTSMethod() {
            // methodId arrives as a Number and args as a nullable array. Instance branches expect
            // the target InnerAudioContext at args[0].
            UTSBridge.registerUTSMethod("_uni-createInnerAudioContext", { methodId: Number, args: Array<Any?> ->
                var result: Any? = null;
                // do { } while (false) runs its body once and exists only so that each matched
                // branch can break straight to the return. Falling through every test reaches the
                // throw at the end.
                do {
                    // Id tests use numberEquals, because plain == on a boxed Number uses equals,
                    // which treats a Double 0.0 and an Int 0 as different.
                    if (numberEquals(methodId, 0)) {
                        // Module-level ids compare args.size with the full parameter count, since
                        // no instance is prepended. For example, two arguments here report "got 2
                        // parameters".
                        if (args.size != 1) {
                            throw UTSError("CreateInnerAudioContextFailImpl.constructor parameters length error, got " + args.size.toString() + " parameters")
                        }
                        // Builds a CreateInnerAudioContextFailImpl from the one numeric argument,
                        // passes it through UTSBridge.registerJavaScriptClassInstance, and returns
                        // what that call gives back.
                        result = UTSBridge.registerJavaScriptClassInstance(CreateInnerAudioContextFailImpl(args[0] as Number))
                        break
                    }
                    // Id 1 creates a context and takes no arguments at all.
                    if (numberEquals(methodId, 1)) {
                        if (args.size != 0) {
                            throw UTSError("createInnerAudioContext parameters length error, got " + args.size.toString() + " parameters")
                        }
                        // The new context is returned through registerJavaScriptClassInstance,
                        // like the instance built for id 0. The instance branches below then
                        // expect it as args[0].
                        result = UTSBridge.registerJavaScriptClassInstance(createInnerAudioContext())
                        break
                    }
                    // Id 2 takes exactly one argument, the raw options object.
                    if (numberEquals(methodId, 2)) {
                        if (args.size != 1) {
                            throw UTSError("setInnerAudioOption parameters length error, got " + args.size.toString() + " parameters")
                        }
                        // The object is converted first, so a bad flag type throws before
                        // setInnerAudioOption runs. Whatever setInnerAudioOption returns becomes
                        // the result.
                        result = setInnerAudioOption(createUTSSetInnerAudioOptionOptions(args[0] as UTSJSONObject))
                        break
                    }
                    // Ids 3 to 26 form getter/setter pairs over one property each: the odd id
                    // returns the property of the InnerAudioContext in args[0], and the next even
                    // id assigns args[1] to it. For example, id 21 reads volume and id 22 writes
                    // it.
                    if (numberEquals(methodId, 3)) {
                        // Getters check no argument count and return the property value as it
                        // stands.
                        result = (args[0] as InnerAudioContext).duration
                        break
                    }
                    // Setters check no argument count either. args must hold the instance at index
                    // 0 and the new value at index 1, cast to the property's type, and each setter
                    // returns true once the assignment completes.
                    if (numberEquals(methodId, 4)) {
                        (args[0] as InnerAudioContext).duration = args[1] as Number
                        // true is the fixed reply for every setter, whatever value was written.
                        result = true
                        break
                    }
                    // Id 5 reads currentTime, and id 6 writes it with a Number.
                    if (numberEquals(methodId, 5)) {
                        result = (args[0] as InnerAudioContext).currentTime
                        break
                    }
                    // Writing currentTime is a plain property assignment here; seeking through the
                    // seek method is id 30.
                    if (numberEquals(methodId, 6)) {
                        (args[0] as InnerAudioContext).currentTime = args[1] as Number
                        result = true
                        break
                    }
                    // Id 7 reads paused, and id 8 writes it with a Boolean.
                    if (numberEquals(methodId, 7)) {
                        result = (args[0] as InnerAudioContext).paused
                        break
                    }
                    // paused is assigned directly here, separately from pause() at id 27 and
                    // play() at id 29.
                    if (numberEquals(methodId, 8)) {
                        (args[0] as InnerAudioContext).paused = args[1] as Boolean
                        result = true
                        break
                    }
                    // Id 9 reads src, and id 10 writes it.
                    if (numberEquals(methodId, 9)) {
                        result = (args[0] as InnerAudioContext).src
                        break
                    }
                    // src is cast to the non-null String, so a null or non-string value throws
                    // before the assignment.
                    if (numberEquals(methodId, 10)) {
                        (args[0] as InnerAudioContext).src = args[1] as String
                        result = true
                        break
                    }
                    // Id 11 reads startTime, and id 12 writes it with a Number.
                    if (numberEquals(methodId, 11)) {
                        result = (args[0] as InnerAudioContext).startTime
                        break
                    }
                    if (numberEquals(methodId, 12)) {
                        (args[0] as InnerAudioContext).startTime = args[1] as Number
                        result = true
                        break
                    }
                    // Id 13 reads buffered. Id 14 still offers a setter for it, and that setter
                    // also casts to Number.
                    if (numberEquals(methodId, 13)) {
                        result = (args[0] as InnerAudioContext).buffered
                        break
                    }
                    if (numberEquals(methodId, 14)) {
                        (args[0] as InnerAudioContext).buffered = args[1] as Number
                        result = true
                        break
                    }
                    // Id 15 reads autoplay, and id 16 writes it with a Boolean.
                    if (numberEquals(methodId, 15)) {
                        result = (args[0] as InnerAudioContext).autoplay
                        break
                    }
                    if (numberEquals(methodId, 16)) {
                        (args[0] as InnerAudioContext).autoplay = args[1] as Boolean
                        result = true
                        break
                    }
                    // Id 17 reads loop, and id 18 writes it with a Boolean.
                    if (numberEquals(methodId, 17)) {
                        result = (args[0] as InnerAudioContext).loop
                        break
                    }
                    if (numberEquals(methodId, 18)) {
                        (args[0] as InnerAudioContext).loop = args[1] as Boolean
                        result = true
                        break
                    }
                    // Id 19 reads obeyMuteSwitch on one context. The same name is also a flag
                    // accepted by setInnerAudioOption at id 2.
                    if (numberEquals(methodId, 19)) {
                        result = (args[0] as InnerAudioContext).obeyMuteSwitch
                        break
                    }
                    if (numberEquals(methodId, 20)) {
                        (args[0] as InnerAudioContext).obeyMuteSwitch = args[1] as Boolean
                        result = true
                        break
                    }
                    // Id 21 reads volume, and id 22 writes it with a Number.
                    if (numberEquals(methodId, 21)) {
                        result = (args[0] as InnerAudioContext).volume
                        break
                    }
                    if (numberEquals(methodId, 22)) {
                        (args[0] as InnerAudioContext).volume = args[1] as Number
                        result = true
                        break
                    }
                    // Id 23 reads playbackRate.
                    if (numberEquals(methodId, 23)) {
                        result = (args[0] as InnerAudioContext).playbackRate
                        break
                    }
                    // Unlike the other numeric setters, playbackRate is cast to Number?, so a null
                    // value passes the cast and is assigned as null.
                    if (numberEquals(methodId, 24)) {
                        (args[0] as InnerAudioContext).playbackRate = args[1] as Number?
                        result = true
                        break
                    }
                    // Id 25 reads cache, and id 26 writes it with a Boolean.
                    if (numberEquals(methodId, 25)) {
                        result = (args[0] as InnerAudioContext).cache
                        break
                    }
                    if (numberEquals(methodId, 26)) {
                        (args[0] as InnerAudioContext).cache = args[1] as Boolean
                        result = true
                        break
                    }
                    // Ids 27 to 31 call playback methods. args.size counts the instance in
                    // args[0], so the required size is one more than the method's own parameter
                    // count, and the message subtracts that one. Passing one extra argument to
                    // pause gives a size of 2 and reports "got 1 parameters".
                    if (numberEquals(methodId, 27)) {
                        if (args.size != 1) {
                            throw UTSError("InnerAudioContext.pause parameters length error, got " + (args.size - 1).toString() + " parameters")
                        }
                        // Whatever pause() returns becomes the bridge result.
                        result = (args[0] as InnerAudioContext).pause()
                        break
                    }
                    // stop takes no parameters, so args must hold only the instance.
                    if (numberEquals(methodId, 28)) {
                        if (args.size != 1) {
                            throw UTSError("InnerAudioContext.stop parameters length error, got " + (args.size - 1).toString() + " parameters")
                        }
                        result = (args[0] as InnerAudioContext).stop()
                        break
                    }
                    // play likewise needs args to hold only the instance.
                    if (numberEquals(methodId, 29)) {
                        if (args.size != 1) {
                            throw UTSError("InnerAudioContext.play parameters length error, got " + (args.size - 1).toString() + " parameters")
                        }
                        result = (args[0] as InnerAudioContext).play()
                        break
                    }
                    // seek needs a size of 2, the instance and a Number position; args holding
                    // only the context fails with "got 0 parameters".
                    if (numberEquals(methodId, 30)) {
                        if (args.size != 2) {
                            throw UTSError("InnerAudioContext.seek parameters length error, got " + (args.size - 1).toString() + " parameters")
                        }
                        result = (args[0] as InnerAudioContext).seek(args[1] as Number)
                        break
                    }
                    // destroy takes no parameters beyond the instance.
                    if (numberEquals(methodId, 31)) {
                        if (args.size != 1) {
                            throw UTSError("InnerAudioContext.destroy parameters length error, got " + (args.size - 1).toString() + " parameters")
                        }
                        result = (args[0] as InnerAudioContext).destroy()
                        break
                    }
                    // Ids 32 to 41 register listeners, onCanplay through onSeeked. Each needs the
                    // instance plus one UTSCallback, so the size must be 2.
                    if (numberEquals(methodId, 32)) {
                        if (args.size != 2) {
                            throw UTSError("InnerAudioContext.onCanplay parameters length error, got " + (args.size - 1).toString() + " parameters")
                        }
                        // The instance is cast once and reused for the call below.
                        val context = args[0] as InnerAudioContext
                        // Reusing a stored fnJS means that onCanplay here and offCanplay at id 42
                        // receive the very same Kotlin function object when script passes the same
                        // callback object.
                        var fnJS = (args[1] as UTSCallback).fnJS
                        if (fnJS == null) {
                            // The wrapper forwards the event argument unchanged to the script
                            // callback.
                            fnJS = fun(arg0: Any) { (args[1] as UTSCallback).invoke(arg0) }
                            (args[1] as UTSCallback).fnJS = fnJS
                        }
                        // The listener's return value becomes the bridge result.
                        result = context.onCanplay(fnJS as (arg0: Any) -> Unit)
                        break
                    }
                    // onPlay follows the same wrap-and-cache steps as onCanplay.
                    if (numberEquals(methodId, 33)) {
                        if (args.size != 2) {
                            throw UTSError("InnerAudioContext.onPlay parameters length error, got " + (args.size - 1).toString() + " parameters")
                        }
                        val context = args[0] as InnerAudioContext
                        var fnJS = (args[1] as UTSCallback).fnJS
                        if (fnJS == null) {
                            fnJS = fun(arg0: Any) { (args[1] as UTSCallback).invoke(arg0) }
                            (args[1] as UTSCallback).fnJS = fnJS
                        }
                        result = context.onPlay(fnJS as (arg0: Any) -> Unit)
                        break
                    }
                    // onPause follows the same steps.
                    if (numberEquals(methodId, 34)) {
                        if (args.size != 2) {
                            throw UTSError("InnerAudioContext.onPause parameters length error, got " + (args.size - 1).toString() + " parameters")
                        }
                        val context = args[0] as InnerAudioContext
                        var fnJS = (args[1] as UTSCallback).fnJS
                        if (fnJS == null) {
                            fnJS = fun(arg0: Any) { (args[1] as UTSCallback).invoke(arg0) }
                            (args[1] as UTSCallback).fnJS = fnJS
                        }
                        result = context.onPause(fnJS as (arg0: Any) -> Unit)
                        break
                    }
                    // onStop follows the same steps.
                    if (numberEquals(methodId, 35)) {
                        if (args.size != 2) {
                            throw UTSError("InnerAudioContext.onStop parameters length error, got " + (args.size - 1).toString() + " parameters")
                        }
                        val context = args[0] as InnerAudioContext
                        var fnJS = (args[1] as UTSCallback).fnJS
                        if (fnJS == null) {
                            fnJS = fun(arg0: Any) { (args[1] as UTSCallback).invoke(arg0) }
                            (args[1] as UTSCallback).fnJS = fnJS
                        }
                        result = context.onStop(fnJS as (arg0: Any) -> Unit)
                        break
                    }
                    // onEnded follows the same steps.
                    if (numberEquals(methodId, 36)) {
                        if (args.size != 2) {
                            throw UTSError("InnerAudioContext.onEnded parameters length error, got " + (args.size - 1).toString() + " parameters")
                        }
                        val context = args[0] as InnerAudioContext
                        var fnJS = (args[1] as UTSCallback).fnJS
                        if (fnJS == null) {
                            fnJS = fun(arg0: Any) { (args[1] as UTSCallback).invoke(arg0) }
                            (args[1] as UTSCallback).fnJS = fnJS
                        }
                        result = context.onEnded(fnJS as (arg0: Any) -> Unit)
                        break
                    }
                    // onTimeUpdate follows the same steps.
                    if (numberEquals(methodId, 37)) {
                        if (args.size != 2) {
                            throw UTSError("InnerAudioContext.onTimeUpdate parameters length error, got " + (args.size - 1).toString() + " parameters")
                        }
                        val context = args[0] as InnerAudioContext
                        var fnJS = (args[1] as UTSCallback).fnJS
                        if (fnJS == null) {
                            fnJS = fun(arg0: Any) { (args[1] as UTSCallback).invoke(arg0) }
                            (args[1] as UTSCallback).fnJS = fnJS
                        }
                        result = context.onTimeUpdate(fnJS as (arg0: Any) -> Unit)
                        break
                    }
                    // onError differs only in its wrapper type: the argument is
                    // ICreateInnerAudioContextFail rather than Any, matching the listener type
                    // that onError takes.
                    if (numberEquals(methodId, 38)) {
                        if (args.size != 2) {
                            throw UTSError("InnerAudioContext.onError parameters length error, got " + (args.size - 1).toString() + " parameters")
                        }
                        val context = args[0] as InnerAudioContext
                        var fnJS = (args[1] as UTSCallback).fnJS
                        if (fnJS == null) {
                            // The first registration of this callback fixes the cached wrapper as
                            // an error-typed function.
                            fnJS = fun(arg0: ICreateInnerAudioContextFail) { (args[1] as UTSCallback).invoke(arg0) }
                            (args[1] as UTSCallback).fnJS = fnJS
                        }
                        result = context.onError(fnJS as (arg0: ICreateInnerAudioContextFail) -> Unit)
                        break
                    }
                    // onWaiting uses the Any-typed wrapper again.
                    if (numberEquals(methodId, 39)) {
                        if (args.size != 2) {
                            throw UTSError("InnerAudioContext.onWaiting parameters length error, got " + (args.size - 1).toString() + " parameters")
                        }
                        val context = args[0] as InnerAudioContext
                        var fnJS = (args[1] as UTSCallback).fnJS
                        if (fnJS == null) {
                            fnJS = fun(arg0: Any) { (args[1] as UTSCallback).invoke(arg0) }
                            (args[1] as UTSCallback).fnJS = fnJS
                        }
                        result = context.onWaiting(fnJS as (arg0: Any) -> Unit)
                        break
                    }
                    // onSeeking follows the same steps.
                    if (numberEquals(methodId, 40)) {
                        if (args.size != 2) {
                            throw UTSError("InnerAudioContext.onSeeking parameters length error, got " + (args.size - 1).toString() + " parameters")
                        }
                        val context = args[0] as InnerAudioContext
                        var fnJS = (args[1] as UTSCallback).fnJS
                        if (fnJS == null) {
                            fnJS = fun(arg0: Any) { (args[1] as UTSCallback).invoke(arg0) }
                            (args[1] as UTSCallback).fnJS = fnJS
                        }
                        result = context.onSeeking(fnJS as (arg0: Any) -> Unit)
                        break
                    }
                    // onSeeked is the last listener id.
                    if (numberEquals(methodId, 41)) {
                        if (args.size != 2) {
                            throw UTSError("InnerAudioContext.onSeeked parameters length error, got " + (args.size - 1).toString() + " parameters")
                        }
                        val context = args[0] as InnerAudioContext
                        var fnJS = (args[1] as UTSCallback).fnJS
                        if (fnJS == null) {
                            fnJS = fun(arg0: Any) { (args[1] as UTSCallback).invoke(arg0) }
                            (args[1] as UTSCallback).fnJS = fnJS
                        }
                        result = context.onSeeked(fnJS as (arg0: Any) -> Unit)
                        break
                    }
                    // Ids 42 to 51 mirror ids 32 to 41 with the off methods, in the same event
                    // order: canplay, play, pause, stop, ended, timeUpdate, error, waiting,
                    // seeking, seeked.
                    if (numberEquals(methodId, 42)) {
                        if (args.size != 2) {
                            throw UTSError("InnerAudioContext.offCanplay parameters length error, got " + (args.size - 1).toString() + " parameters")
                        }
                        val context = args[0] as InnerAudioContext
                        // When the callback already went through the matching on branch, this
                        // picks up that same stored wrapper.
                        var fnJS = (args[1] as UTSCallback).fnJS
                        // A callback object never seen before gets a fresh wrapper here, and that
                        // fresh wrapper is also cached for later calls.
                        if (fnJS == null) {
                            fnJS = fun(arg0: Any) { (args[1] as UTSCallback).invoke(arg0) }
                            (args[1] as UTSCallback).fnJS = fnJS
                        }
                        result = context.offCanplay(fnJS as (arg0: Any) -> Unit)
                        break
                    }
                    // offPlay follows the same steps.
                    if (numberEquals(methodId, 43)) {
                        if (args.size != 2) {
                            throw UTSError("InnerAudioContext.offPlay parameters length error, got " + (args.size - 1).toString() + " parameters")
                        }
                        val context = args[0] as InnerAudioContext
                        var fnJS = (args[1] as UTSCallback).fnJS
                        if (fnJS == null) {
                            fnJS = fun(arg0: Any) { (args[1] as UTSCallback).invoke(arg0) }
                            (args[1] as UTSCallback).fnJS = fnJS
                        }
                        result = context.offPlay(fnJS as (arg0: Any) -> Unit)
                        break
                    }
                    // offPause follows the same steps.
                    if (numberEquals(methodId, 44)) {
                        if (args.size != 2) {
                            throw UTSError("InnerAudioContext.offPause parameters length error, got " + (args.size - 1).toString() + " parameters")
                        }
                        val context = args[0] as InnerAudioContext
                        var fnJS = (args[1] as UTSCallback).fnJS
                        if (fnJS == null) {
                            fnJS = fun(arg0: Any) { (args[1] as UTSCallback).invoke(arg0) }
                            (args[1] as UTSCallback).fnJS = fnJS
                        }
                        result = context.offPause(fnJS as (arg0: Any) -> Unit)
                        break
                    }
                    // offStop follows the same steps.
                    if (numberEquals(methodId, 45)) {
                        if (args.size != 2) {
                            throw UTSError("InnerAudioContext.offStop parameters length error, got " + (args.size - 1).toString() + " parameters")
                        }
                        val context = args[0] as InnerAudioContext
                        var fnJS = (args[1] as UTSCallback).fnJS
                        if (fnJS == null) {
                            fnJS = fun(arg0: Any) { (args[1] as UTSCallback).invoke(arg0) }
                            (args[1] as UTSCallback).fnJS = fnJS
                        }
                        result = context.offStop(fnJS as (arg0: Any) -> Unit)
                        break
                    }
                    // offEnded follows the same steps.
                    if (numberEquals(methodId, 46)) {
                        if (args.size != 2) {
                            throw UTSError("InnerAudioContext.offEnded parameters length error, got " + (args.size - 1).toString() + " parameters")
                        }
                        val context = args[0] as InnerAudioContext
                        var fnJS = (args[1] as UTSCallback).fnJS
                        if (fnJS == null) {
                            fnJS = fun(arg0: Any) { (args[1] as UTSCallback).invoke(arg0) }
                            (args[1] as UTSCallback).fnJS = fnJS
                        }
                        result = context.offEnded(fnJS as (arg0: Any) -> Unit)
                        break
                    }
                    // offTimeUpdate follows the same steps.
                    if (numberEquals(methodId, 47)) {
                        if (args.size != 2) {
                            throw UTSError("InnerAudioContext.offTimeUpdate parameters length error, got " + (args.size - 1).toString() + " parameters")
                        }
                        val context = args[0] as InnerAudioContext
                        var fnJS = (args[1] as UTSCallback).fnJS
                        if (fnJS == null) {
                            fnJS = fun(arg0: Any) { (args[1] as UTSCallback).invoke(arg0) }
                            (args[1] as UTSCallback).fnJS = fnJS
                        }
                        result = context.offTimeUpdate(fnJS as (arg0: Any) -> Unit)
                        break
                    }
                    // offError uses the ICreateInnerAudioContextFail wrapper, like onError at id
                    // 38.
                    if (numberEquals(methodId, 48)) {
                        if (args.size != 2) {
                            throw UTSError("InnerAudioContext.offError parameters length error, got " + (args.size - 1).toString() + " parameters")
                        }
                        val context = args[0] as InnerAudioContext
                        var fnJS = (args[1] as UTSCallback).fnJS
                        if (fnJS == null) {
                            fnJS = fun(arg0: ICreateInnerAudioContextFail) { (args[1] as UTSCallback).invoke(arg0) }
                            (args[1] as UTSCallback).fnJS = fnJS
                        }
                        result = context.offError(fnJS as (arg0: ICreateInnerAudioContextFail) -> Unit)
                        break
                    }
                    // offWaiting follows the same steps.
                    if (numberEquals(methodId, 49)) {
                        if (args.size != 2) {
                            throw UTSError("InnerAudioContext.offWaiting parameters length error, got " + (args.size - 1).toString() + " parameters")
                        }
                        val context = args[0] as InnerAudioContext
                        var fnJS = (args[1] as UTSCallback).fnJS
                        if (fnJS == null) {
                            fnJS = fun(arg0: Any) { (args[1] as UTSCallback).invoke(arg0) }
                            (args[1] as UTSCallback).fnJS = fnJS
                        }
                        result = context.offWaiting(fnJS as (arg0: Any) -> Unit)
                        break
                    }
                    // offSeeking follows the same steps.
                    if (numberEquals(methodId, 50)) {
                        if (args.size != 2) {
                            throw UTSError("InnerAudioContext.offSeeking parameters length error, got " + (args.size - 1).toString() + " parameters")
                        }
                        val context = args[0] as InnerAudioContext
                        var fnJS = (args[1] as UTSCallback).fnJS
                        if (fnJS == null) {
                            fnJS = fun(arg0: Any) { (args[1] as UTSCallback).invoke(arg0) }
                            (args[1] as UTSCallback).fnJS = fnJS
                        }
                        result = context.offSeeking(fnJS as (arg0: Any) -> Unit)
                        break
                    }
                    // offSeeked is the highest id handled; anything above it reaches the throw.
                    if (numberEquals(methodId, 51)) {
                        if (args.size != 2) {
                            throw UTSError("InnerAudioContext.offSeeked parameters length error, got " + (args.size - 1).toString() + " parameters")
                        }
                        val context = args[0] as InnerAudioContext
                        var fnJS = (args[1] as UTSCallback).fnJS
                        if (fnJS == null) {
                            fnJS = fun(arg0: Any) { (args[1] as UTSCallback).invoke(arg0) }
                            (args[1] as UTSCallback).fnJS = fnJS
                        }
                        result = context.offSeeked(fnJS as (arg0: Any) -> Unit)
                        break
                    }
                    // Reached only when no branch matched. For example, id 52 produces "methodId
                    // 52 not found in module _uni-createInnerAudioContext", and toString(10)
                    // writes the id in base ten.
                    throw UTSError("methodId ${methodId.toString(10)} not found in module _uni-createInnerAudioContext")
                } while (false)
                // The labelled return leaves the lambda, not registerUTSMethod, and hands back
                // whatever the matched branch stored in result.
                return@registerUTSMethod result
            })
        }
    }
}
