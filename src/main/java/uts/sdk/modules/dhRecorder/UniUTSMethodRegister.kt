/*
 * Exposes the recorder module to the JavaScript side by registering one dispatcher under the
 * module name "dh-recorder" that routes calls by a numeric methodId. Ids 0–2 are module-level
 * calls, and getRecorderManager (id 2) returns a registered manager instance. Ids 3–19 expect that
 * instance as args[0], followed by either a plain options object or a UTSCallback. Each callback
 * is wrapped in a Kotlin function that is cached on the UTSCallback, so one JS callback always
 * maps to the same function object. Untyped option maps are turned into RecorderOptions before
 * start is called.
 */
package uts.sdk.modules.dhRecorder

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

open class UniUTSMethodRegister {

  companion object {

    /**
     * 在类型均不确定的情况下，强制参数转换
     */
    fun createUTSRecorderOptions(options: UTSJSONObject): RecorderOptions {
      // Arguments are positional, so their order must follow the RecorderOptions constructor. Each
      // key uses a nullable cast: a missing key gives null, but a value of another type, such as a
      // string for sampleRate, throws ClassCastException.
      return RecorderOptions(
        options["sampleRate"] as Number?,
        options["numberOfChannels"] as Number?,
        options["bitsPerSample"] as Number?,
        options["frameSize"] as Number?,
        options["format"] as String?,
        options["showNotification"] as Boolean?,
        options["notificationName"] as String?,
        options["notificationText"] as String?,
        options["androidOutputScope"] as String?,
        options["isolateSpeaker"] as Boolean?,
        options["mixWithOthers"] as Boolean?
      )
    }

    /**
     * Until this runs, the dispatcher has no handler for "dh-recorder". numberEquals compares
     * methodId by numeric value, so an id that arrives as an Int, Long or Double with the same
     * value picks the same branch.
     */
    fun registerUTSMethod() {
      UTSBridge.registerUTSMethod("dh-recorder", fun(methodId: Number, args: Array<Any?>): Any? {
        // checkNotificationPermission takes no arguments and returns its result directly to the
        // caller.
        if (numberEquals(methodId, 0)) {
          if (args.size != 0) {
            throw UTSError("checkNotificationPermission parameters length error, got ${args.size} parameters")
          }
          return checkNotificationPermission()
        } else if (numberEquals(methodId, 1)) {
          // The callback is optional. Both an empty argument list and an explicit null first
          // argument end up passing null to requestNotificationPermission.
          if (args.size == 0) {
            return requestNotificationPermission(null)
          }
          if (args.size != 1) {
            throw UTSError("requestNotificationPermission parameters length error, got ${args.size} parameters")
          }
          return requestNotificationPermission(if (args[0] == null) {
            null
          } else {
            // reuse the function already bound to this callback, if any
            ((args[0] as UTSCallback).fnJS ?: fun(res: Boolean) {
              (args[0] as UTSCallback).invoke(res)
            }.also { fnJS ->
              (args[0] as UTSCallback).fnJS = fnJS
            }) as (Boolean) -> Unit
          })
        } else if (numberEquals(methodId, 2)) {
          if (args.size != 0) {
            throw UTSError("getRecorderManager parameters length error, got ${args.size} parameters")
          }
          // The manager is wrapped by registerJavaScriptClassInstance so JS holds a handle to it.
          // That handle comes back as args[0] on every IRecorderManager call below.
          return UTSBridge.registerJavaScriptClassInstance(getRecorderManager())
        } else if (numberEquals(methodId, 3)) {
          if (args.size != 2) {
            // args[0] is the receiver, so the message counts only the real parameters. For
            // example, three args are reported as "got 2 parameters".
            throw UTSError("IRecorderManager.start parameters length error, got ${args.size - 1} parameters")
          }
          // args[1] must be a UTSJSONObject. Anything else throws ClassCastException before start
          // runs.
          return (args[0] as IRecorderManager).start(createUTSRecorderOptions(args[1] as UTSJSONObject))
        } else if (numberEquals(methodId, 4)) {
          if (args.size != 1) {
            throw UTSError("IRecorderManager.stop parameters length error, got ${args.size - 1} parameters")
          }
          return (args[0] as IRecorderManager).stop()
        } else if (numberEquals(methodId, 5)) {
          if (args.size != 1) {
            throw UTSError("IRecorderManager.pause parameters length error, got ${args.size - 1} parameters")
          }
          return (args[0] as IRecorderManager).pause()
        } else if (numberEquals(methodId, 6)) {
          if (args.size != 1) {
            throw UTSError("IRecorderManager.resume parameters length error, got ${args.size - 1} parameters")
          }
          return (args[0] as IRecorderManager).resume()
        } else if (numberEquals(methodId, 7)) {
          if (args.size != 1) {
            throw UTSError("IRecorderManager.cancel parameters length error, got ${args.size - 1} parameters")
          }
          return (args[0] as IRecorderManager).cancel()
        } else if (numberEquals(methodId, 8)) {
          if (args.size != 2) {
            throw UTSError("IRecorderManager.onStart parameters length error, got ${args.size - 1} parameters")
          }
          // The wrapper is created once and stored in fnJS. Calling offStart later with the same
          // UTSCallback therefore hands the manager the identical function object that onStart
          // received, which matters if listeners are matched by reference.
          return (args[0] as IRecorderManager).onStart(((args[1] as UTSCallback).fnJS ?: fun() {
            (args[1] as UTSCallback).invoke()
          }.also { fnJS ->
            (args[1] as UTSCallback).fnJS = fnJS
          }) as () -> Unit)
        } else if (numberEquals(methodId, 9)) {
          if (args.size != 2) {
            throw UTSError("IRecorderManager.offStart parameters length error, got ${args.size - 1} parameters")
          }
          // If this UTSCallback was never passed to an on* method, a new wrapper is created and
          // cached here. That wrapper cannot equal any function registered earlier for another
          // callback.
          return (args[0] as IRecorderManager).offStart(((args[1] as UTSCallback).fnJS ?: fun() {
            (args[1] as UTSCallback).invoke()
          }.also { fnJS ->
            (args[1] as UTSCallback).fnJS = fnJS
          }) as () -> Unit)
        } else if (numberEquals(methodId, 10)) {
          if (args.size != 2) {
            throw UTSError("IRecorderManager.onStop parameters length error, got ${args.size - 1} parameters")
          }
          // The wrapper forwards each StopRecordResult unchanged to the JS callback through
          // invoke.
          return (args[0] as IRecorderManager).onStop(((args[1] as UTSCallback).fnJS ?: fun(callbackRes: StopRecordResult) {
            (args[1] as UTSCallback).invoke(callbackRes)
          }.also { fnJS ->
            (args[1] as UTSCallback).fnJS = fnJS
          }) as (StopRecordResult) -> Unit)
        } else if (numberEquals(methodId, 11)) {
          if (args.size != 2) {
            throw UTSError("IRecorderManager.offStop parameters length error, got ${args.size - 1} parameters")
          }
          // Removal reuses the cached wrapper from onStop. The rule is the same as for start: the
          // same UTSCallback must be passed to both calls.
          return (args[0] as IRecorderManager).offStop(((args[1] as UTSCallback).fnJS ?: fun(callbackRes: StopRecordResult) {
            (args[1] as UTSCallback).invoke(callbackRes)
          }.also { fnJS ->
            (args[1] as UTSCallback).fnJS = fnJS
          }) as (StopRecordResult) -> Unit)
        } else if (numberEquals(methodId, 12)) {
          if (args.size != 2) {
            throw UTSError("IRecorderManager.onFrameRecorded parameters length error, got ${args.size - 1} parameters")
          }
          // Every recorded frame is forwarded as a RecorderFrameData to the JS callback. The
          // wrapper adds no buffering or filtering of its own.
          return (args[0] as IRecorderManager).onFrameRecorded(((args[1] as UTSCallback).fnJS ?: fun(callbackRes: RecorderFrameData) {
            (args[1] as UTSCallback).invoke(callbackRes)
          }.also { fnJS ->
            (args[1] as UTSCallback).fnJS = fnJS
          }) as (RecorderFrameData) -> Unit)
        } else if (numberEquals(methodId, 13)) {
          if (args.size != 2) {
            throw UTSError("IRecorderManager.offFrameRecorded parameters length error, got ${args.size - 1} parameters")
          }
          // The cached wrapper from onFrameRecorded is looked up through fnJS and passed to
          // offFrameRecorded.
          return (args[0] as IRecorderManager).offFrameRecorded(((args[1] as UTSCallback).fnJS ?: fun(callbackRes: RecorderFrameData) {
            (args[1] as UTSCallback).invoke(callbackRes)
          }.also { fnJS ->
            (args[1] as UTSCallback).fnJS = fnJS
          }) as (RecorderFrameData) -> Unit)
        } else if (numberEquals(methodId, 14)) {
          if (args.size != 2) {
            throw UTSError("IRecorderManager.onError parameters length error, got ${args.size - 1} parameters")
          }
          // Errors reach JS as RecorderFail values through the same cached-wrapper scheme.
          return (args[0] as IRecorderManager).onError(((args[1] as UTSCallback).fnJS ?: fun(callbackRes: RecorderFail) {
            (args[1] as UTSCallback).invoke(callbackRes)
          }.also { fnJS ->
            (args[1] as UTSCallback).fnJS = fnJS
          }) as (RecorderFail) -> Unit)
        } else if (numberEquals(methodId, 15)) {
          if (args.size != 2) {
            throw UTSError("IRecorderManager.offError parameters length error, got ${args.size - 1} parameters")
          }
          // offError needs the same UTSCallback that was given to onError so that fnJS yields the
          // matching wrapper.
          return (args[0] as IRecorderManager).offError(((args[1] as UTSCallback).fnJS ?: fun(callbackRes: RecorderFail) {
            (args[1] as UTSCallback).invoke(callbackRes)
          }.also { fnJS ->
            (args[1] as UTSCallback).fnJS = fnJS
          }) as (RecorderFail) -> Unit)
        } else if (numberEquals(methodId, 16)) {
          if (args.size != 2) {
            throw UTSError("IRecorderManager.onPause parameters length error, got ${args.size - 1} parameters")
          }
          // Pause, and resume below, use no-argument wrappers, so the JS callback is invoked with
          // no values.
          return (args[0] as IRecorderManager).onPause(((args[1] as UTSCallback).fnJS ?: fun() {
            (args[1] as UTSCallback).invoke()
          }.also { fnJS ->
            (args[1] as UTSCallback).fnJS = fnJS
          }) as () -> Unit)
        } else if (numberEquals(methodId, 17)) {
          if (args.size != 2) {
            throw UTSError("IRecorderManager.offPause parameters length error, got ${args.size - 1} parameters")
          }
          return (args[0] as IRecorderManager).offPause(((args[1] as UTSCallback).fnJS ?: fun() {
            (args[1] as UTSCallback).invoke()
          }.also { fnJS ->
            (args[1] as UTSCallback).fnJS = fnJS
          }) as () -> Unit)
        } else if (numberEquals(methodId, 18)) {
          if (args.size != 2) {
            throw UTSError("IRecorderManager.onResume parameters length error, got ${args.size - 1} parameters")
          }
          // onResume and offResume (id 19) share the cache on the UTSCallback. That pairing works
          // only while fnJS still holds the wrapper created first.
          return (args[0] as IRecorderManager).onResume(((args[1] as UTSCallback).fnJS ?: fun() {
            (args[1] as UTSCallback).invoke()
          }.also { fnJS ->
            (args[1] as UTSCallback).fnJS = fnJS
          }) as () -> Unit)
        } else if (numberEquals(methodId, 19)) {
          if (args.size != 2) {
            throw UTSError("IRecorderManager.offResume parameters length error, got ${args.size - 1} parameters")
          }
          return (args[0] as IRecorderManager).offResume(((args[1] as UTSCallback).fnJS ?: fun() {
            (args[1] as UTSCallback).invoke()
          }.also { fnJS ->
            (args[1] as UTSCallback).fnJS = fnJS
          }) as () -> Unit)
        }
        // Reached only when no branch for ids 0–19 matched. The id is printed in base 10, so an id
        // of 20 produces "methodId 20 not found in module dh-recorder".
        throw UTSError("methodId ${methodId.toString(10)} not found in module dh-recorder")
      })
    }
  }
}
