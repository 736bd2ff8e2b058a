/*
 * Routes calls from the script side of the "_uni-camera" module to native camera, scanner and
 * lifecycle objects. registerUTSMethod installs one dispatcher with UTSBridge, and each call
 * reaches it as a numeric method id plus an argument array. The dispatcher picks a branch by id,
 * checks the argument count, casts the arguments and invokes the target, then returns the target's
 * result to the bridge. For methods that take an options object, the companion's create builders
 * first turn the UTSJSONObject into a typed options instance, wrapping every script callback as a
 * Kotlin function. Objects created for later script use are registered as class instances before
 * they are returned, and an unknown id ends in a UTSError.
 */
package uts.sdk.modules.DCloudUniCamera

import android.content.Context
import androidx.camera.core.ImageProxy
import io.dcloud.uniappxv.runtime.UniActivityParams
import io.dcloud.uniappxv.runtime.UniNativeViewElement
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

/**
 * All behaviour lives in the companion object, so callers reach registerUTSMethod and the builders
 * without making an instance; the class keeps no state of its own.
 */
open class UniUTSMethodRegister {
    /**
     * The builders keep no state between calls, but each one writes fnJS onto the callback objects
     * it receives, so that change stays on those objects after the builder returns.
     */
    companion object {
        /**
         * Arguments go to the constructor by position, so their order must stay timeoutCallback,
         * timeout, selfieMirror, success, fail, complete. A callback counts only when its key is
         * present and its value is non-null; otherwise null is passed. timeout and selfieMirror
         * use safe casts, so a missing key or a value of another type becomes null rather than an
         * error. A callback value that is present but is not a UTSCallback makes the hard cast
         * throw.
         */
        fun createUTSCameraContextStartRecordOptions(options: UTSJSONObject): CameraContextStartRecordOptions {
            // For each callback, fnJS is filled only while it is still null, with a function that
            // looks the UTSCallback up again in options and invokes it with the value. An fnJS set
            // earlier on the same callback object is reused as is. At runtime the cast to a
            // function type checks only the arity, because generics are erased, so the declared
            // parameter type is not verified; here that type is CameraContextFail for fail.
            return CameraContextStartRecordOptions(
                if (options.hasOwnProperty("timeoutCallback") && options.get("timeoutCallback") != null) (options.get("timeoutCallback") as UTSCallback).also { cb ->
                    cb.fnJS = cb.fnJS ?: fun(value: Any){
                        (options.get("timeoutCallback") as UTSCallback).invoke(value)
                    }
                }.fnJS as (data: Any) -> Unit else null, options.get("timeout") as? Number, options.get("selfieMirror") as? Boolean, if (options.hasOwnProperty("success") && options.get("success") != null) (options.get("success") as UTSCallback).also { cb ->
                    cb.fnJS = cb.fnJS ?: fun(value: Any){
                        (options.get("success") as UTSCallback).invoke(value)
                    }
                }.fnJS as (data: Any) -> Unit else null, if (options.hasOwnProperty("fail") && options.get("fail") != null) (options.get("fail") as UTSCallback).also { cb ->
                    cb.fnJS = cb.fnJS ?: fun(value: CameraContextFail){
                        (options.get("fail") as UTSCallback).invoke(value)
                    }
                }.fnJS as (err: CameraContextFail) -> Unit else null, if (options.hasOwnProperty("complete") && options.get("complete") != null) (options.get("complete") as UTSCallback).also { cb ->
                    cb.fnJS = cb.fnJS ?: fun(value: Any){
                        (options.get("complete") as UTSCallback).invoke(value)
                    }
                }.fnJS as (data: Any) -> Unit else null
            )
        }

        /**
         * compressed is read through a safe cast, so an absent or non-Boolean value arrives as
         * null. Unlike the start options, success is typed to receive a
         * CameraContextStopRecordResult, and the wrapper it installs hands that result object
         * straight to the script callback.
         */
        fun createUTSCameraContextStopRecordOptions(options: UTSJSONObject): CameraContextStopRecordOptions {
            // The positional order is compressed, success, fail, complete, matching the
            // constructor's parameters.
            return CameraContextStopRecordOptions(
                options.get("compressed") as? Boolean, if (options.hasOwnProperty("success") && options.get("success") != null) (options.get("success") as UTSCallback).also { cb ->
                    cb.fnJS = cb.fnJS ?: fun(value: CameraContextStopRecordResult){
                        (options.get("success") as UTSCallback).invoke(value)
                    }
                }.fnJS as (data: CameraContextStopRecordResult) -> Unit else null, if (options.hasOwnProperty("fail") && options.get("fail") != null) (options.get("fail") as UTSCallback).also { cb ->
                    cb.fnJS = cb.fnJS ?: fun(value: CameraContextFail){
                        (options.get("fail") as UTSCallback).invoke(value)
                    }
                }.fnJS as (err: CameraContextFail) -> Unit else null, if (options.hasOwnProperty("complete") && options.get("complete") != null) (options.get("complete") as UTSCallback).also { cb ->
                    cb.fnJS = cb.fnJS ?: fun(value: Any){
                        (options.get("complete") as UTSCallback).invoke(value)
                    }
                }.fnJS as (data: Any) -> Unit else null
            )
        }

        /**
         * zoom is the only field here read with a hard cast, so a missing or null zoom throws
         * before the options object exists. As a trace, a script object {zoom: 2} yields zoom 2
         * and three null callbacks. fail is typed to take Any here, not CameraContextFail as in
         * the photo and record builders.
         */
        fun createUTSCameraContextSetZoomOptions(options: UTSJSONObject): CameraContextSetZoomOptions {
            return CameraContextSetZoomOptions(
                options.get("zoom") as Number, if (options.hasOwnProperty("success") && options.get("success") != null) (options.get("success") as UTSCallback).also { cb ->
                    cb.fnJS = cb.fnJS ?: fun(value: Any){
                        (options.get("success") as UTSCallback).invoke(value)
                    }
                }.fnJS as (data: Any) -> Unit else null, if (options.hasOwnProperty("fail") && options.get("fail") != null) (options.get("fail") as UTSCallback).also { cb ->
                    cb.fnJS = cb.fnJS ?: fun(value: Any){
                        (options.get("fail") as UTSCallback).invoke(value)
                    }
                }.fnJS as (err: Any) -> Unit else null, if (options.hasOwnProperty("complete") && options.get("complete") != null) (options.get("complete") as UTSCallback).also { cb ->
                    cb.fnJS = cb.fnJS ?: fun(value: Any){
                        (options.get("complete") as UTSCallback).invoke(value)
                    }
                }.fnJS as (data: Any) -> Unit else null
            )
        }

        /**
         * quality is read as a String and selfieMirror as a Boolean, both through safe casts, so
         * values of the wrong type turn into null without an error. success receives a
         * CameraContextTakePhotoResult and fail receives a CameraContextFail. The dispatcher uses
         * this builder for both UniCameraElement.takePhoto (id 14) and CameraContext.takePhoto (id
         * 46), so a change here affects both paths.
         */
        fun createUTSCameraContextTakePhotoOptions(options: UTSJSONObject): CameraContextTakePhotoOptions {
            return CameraContextTakePhotoOptions(
                options.get("quality") as? String, options.get("selfieMirror") as? Boolean, if (options.hasOwnProperty("success") && options.get("success") != null) (options.get("success") as UTSCallback).also { cb ->
                    cb.fnJS = cb.fnJS ?: fun(value: CameraContextTakePhotoResult){
                        (options.get("success") as UTSCallback).invoke(value)
                    }
                }.fnJS as (data: CameraContextTakePhotoResult) -> Unit else null, if (options.hasOwnProperty("fail") && options.get("fail") != null) (options.get("fail") as UTSCallback).also { cb ->
                    cb.fnJS = cb.fnJS ?: fun(value: CameraContextFail){
                        (options.get("fail") as UTSCallback).invoke(value)
                    }
                }.fnJS as (err: CameraContextFail) -> Unit else null, if (options.hasOwnProperty("complete") && options.get("complete") != null) (options.get("complete") as UTSCallback).also { cb ->
                    cb.fnJS = cb.fnJS ?: fun(value: Any){
                        (options.get("complete") as UTSCallback).invoke(value)
                    }
                }.fnJS as (data: Any) -> Unit else null
            )
        }

        /**
         * Carries only success, fail and complete, each left null when absent or null. The stop
         * builder below is built the same way and differs only in the type it returns.
         */
        fun createUTSCameraContextCameraFrameListenerStartOptions(options: UTSJSONObject): CameraContextCameraFrameListenerStartOptions {
            return CameraContextCameraFrameListenerStartOptions(
                if (options.hasOwnProperty("success") && options.get("success") != null) (options.get("success") as UTSCallback).also { cb ->
                    cb.fnJS = cb.fnJS ?: fun(value: Any){
                        (options.get("success") as UTSCallback).invoke(value)
                    }
                }.fnJS as (data: Any) -> Unit else null, if (options.hasOwnProperty("fail") && options.get("fail") != null) (options.get("fail") as UTSCallback).also { cb ->
                    cb.fnJS = cb.fnJS ?: fun(value: Any){
                        (options.get("fail") as UTSCallback).invoke(value)
                    }
                }.fnJS as (data: Any) -> Unit else null, if (options.hasOwnProperty("complete") && options.get("complete") != null) (options.get("complete") as UTSCallback).also { cb ->
                    cb.fnJS = cb.fnJS ?: fun(value: Any){
                        (options.get("complete") as UTSCallback).invoke(value)
                    }
                }.fnJS as (data: Any) -> Unit else null
            )
        }

        /**
         * Used by id 50. The three callbacks are wrapped exactly as in the start builder above.
         */
        fun createUTSCameraContextCameraFrameListenerStopOptions(options: UTSJSONObject): CameraContextCameraFrameListenerStopOptions {
            return CameraContextCameraFrameListenerStopOptions(
                if (options.hasOwnProperty("success") && options.get("success") != null) (options.get("success") as UTSCallback).also { cb ->
                    cb.fnJS = cb.fnJS ?: fun(value: Any){
                        (options.get("success") as UTSCallback).invoke(value)
                    }
                }.fnJS as (data: Any) -> Unit else null, if (options.hasOwnProperty("fail") && options.get("fail") != null) (options.get("fail") as UTSCallback).also { cb ->
                    cb.fnJS = cb.fnJS ?: fun(value: Any){
                        (options.get("fail") as UTSCallback).invoke(value)
                    }
                }.fnJS as (data: Any) -> Unit else null, if (options.hasOwnProperty("complete") && options.get("complete") != null) (options.get("complete") as UTSCallback).also { cb ->
                    cb.fnJS = cb.fnJS ?: fun(value: Any){
                        (options.get("complete") as UTSCallback).invoke(value)
                    }
                }.fnJS as (data: Any) -> Unit else null
            )
        }

        /**
         * Reads native values placed directly in the object. imageProxy, scanType, autoZoom, width
         * and height all use hard casts, so each must be present with that type or the call
         * throws. Only the listener under the key androidScannerListenner may be null.
         * UTSArray<String> is checked only as UTSArray at runtime, so the element type of scanType
         * is not verified here.
         */
        fun createUTSAndroidFrameScannerOptions(options: UTSJSONObject): AndroidFrameScannerOptions {
            return AndroidFrameScannerOptions(
                options.get("imageProxy") as ImageProxy,
                options.get("scanType") as UTSArray<String>, options.get("autoZoom") as Boolean,
                options.get("width") as Number, options.get("height") as Number,
                options.get("androidScannerListenner") as AndroidScannerListener?
            )
        }

        /**
         * An Android Context, the file path and the scan types are required through hard casts.
         * The listener, read from the same key as in the frame builder, may be absent.
         */
        fun createUTSAndroidPhotoScannerOptions(options: UTSJSONObject): AndroidPhotoScannerOptions {
            return AndroidPhotoScannerOptions(
                options.get("context") as Context, options.get("filePath") as String,
                options.get("scanType") as UTSArray<String>,
                options.get("androidScannerListenner") as AndroidScannerListener?
            )
        }

        /**
         * Script calls to the _uni-camera module are served by the function registered here, so
         * they reach the native objects only after this has run.
         */
        fun registerUTSMethod() {
            // id selects the target and args holds the arguments. For instance methods and
            // accessors, args[0] is the receiver and the parameters follow it. For top-level
            // functions and constructors, args holds only the parameters. Branches are tested in
            // order from 0 up to 50, and each one returns or throws, so at most one branch runs
            // per call.
            UTSBridge.registerUTSMethod("_uni-camera", fun(id, args): Any? {
                // Id 0 maps to the top-level initAndroidScanner, which has no receiver, so the
                // count check expects exactly one argument and reports args.size itself.
                if (numberEquals(id, 0)) {
                    if (args.size != 1) {
                        throw UTSError(
                            "initAndroidScanner parameters length error, got " + args.size + " parameters"
                        )
                    }
                    // The result of initAndroidScanner goes back to the bridge unchanged, unlike
                    // getAndroidScanner below, whose result is registered first.
                    return initAndroidScanner(
                        args[0] as AndroidScanner
                    )
                }
                if (numberEquals(id, 1)) {
                    if (args.size != 0) {
                        throw UTSError(
                            "getAndroidScanner parameters length error, got " + args.size + " parameters"
                        )
                    }
                    // The scanner is registered as a script class instance so the script can pass
                    // it back later; ids 39 and 40 then expect an AndroidScanner in args[0].
                    return UTSBridge.registerJavaScriptClassInstance(
                        getAndroidScanner()
                    )
                }
                // Ids 2 to 7 are property accessors on UniCameraElement: even ids read and odd ids
                // write. Unlike the method branches, they do not check args.size; a getter uses
                // only args[0], and a setter uses args[0] and args[1].
                if (numberEquals(id, 2)) {
                    return (args[0] as UniCameraElement).cameraImpl
                }
                // The cast to CameraImpl? lets a null value through, so this setter can set
                // cameraImpl to null. Like every setter branch, it returns true as the call's
                // result.
                if (numberEquals(id, 3)) {
                    (args[0] as UniCameraElement).cameraImpl = args[1] as CameraImpl?
                    return true
                }
                if (numberEquals(id, 4)) {
                    return (args[0] as UniCameraElement).tagName
                }
                // tagName and nodeName (id 7) are cast to a non-null String, so writing null
                // throws instead of storing it.
                if (numberEquals(id, 5)) {
                    (args[0] as UniCameraElement).tagName = args[1] as String
                    return true
                }
                if (numberEquals(id, 6)) {
                    return (args[0] as UniCameraElement).nodeName
                }
                if (numberEquals(id, 7)) {
                    (args[0] as UniCameraElement).nodeName = args[1] as String
                    return true
                }
                // From here on, instance methods require args.size to equal the parameter count
                // plus one for the receiver, and the error message subtracts that receiver. As a
                // trace, a setCamera call with only the element gives args.size 1 and the message
                // "got 0 parameters".
                if (numberEquals(id, 8)) {
                    if (args.size != 2) {
                        throw UTSError(
                            "UniCameraElement.setCamera parameters length error, got " + (args.size - 1) + " parameters"
                        )
                    }
                    // Here the camera must be a non-null CameraImpl, whereas the id 3 setter also
                    // accepts null.
                    return (args[0] as UniCameraElement).setCamera(
                        args[1] as CameraImpl
                    )
                }
                if (numberEquals(id, 9)) {
                    if (args.size != 2) {
                        throw UTSError(
                            "UniCameraElement.setZoom parameters length error, got " + (args.size - 1) + " parameters"
                        )
                    }
                    // As a trace, args [element, 2] passes the check with size 2 and calls
                    // setZoom(2). The value goes in as a plain Number and is not wrapped in
                    // options as CameraContext.setZoom does at id 45.
                    return (args[0] as UniCameraElement).setZoom(
                        args[1] as Number
                    )
                }
                if (numberEquals(id, 10)) {
                    if (args.size != 1) {
                        throw UTSError(
                            "UniCameraElement.getCurrentZoom parameters length error, got " + (args.size - 1) + " parameters"
                        )
                    }
                    // getCurrentZoom takes only the receiver, so args.size must be exactly 1; the
                    // zoom it returns goes to the bridge as is.
                    return (args[0] as UniCameraElement).getCurrentZoom()
                }
                if (numberEquals(id, 11)) {
                    if (args.size != 2) {
                        throw UTSError(
                            "UniCameraElement.setFrameCallback parameters length error, got " + (args.size - 1) + " parameters"
                        )
                    }
                    // The script callback is wrapped only when fnJS is still null, so later calls
                    // with the same callback object hand over the same Kotlin function. Each
                    // CameraContextOnCameraFrame given to that function is passed on to the script
                    // callback.
                    return (args[0] as UniCameraElement).setFrameCallback((args[1] as UTSCallback).also { cb ->
                        cb.fnJS = cb.fnJS ?: fun(data: CameraContextOnCameraFrame){
                            (args[1] as UTSCallback).invoke(data)
                        }
                    }.fnJS as (data: CameraContextOnCameraFrame) -> Unit)
                }
                if (numberEquals(id, 12)) {
                    if (args.size != 1) {
                        throw UTSError(
                            "UniCameraElement.startOnFrame parameters length error, got " + (args.size - 1) + " parameters"
                        )
                    }
                    // startOnFrame and stopOnFrame (id 13) take only the receiver and have no
                    // callback argument of their own.
                    return (args[0] as UniCameraElement).startOnFrame()
                }
                if (numberEquals(id, 13)) {
                    if (args.size != 1) {
                        throw UTSError(
                            "UniCameraElement.stopOnFrame parameters length error, got " + (args.size - 1) + " parameters"
                        )
                    }
                    return (args[0] as UniCameraElement).stopOnFrame()
                }
                if (numberEquals(id, 14)) {
                    if (args.size != 2) {
                        throw UTSError(
                            "UniCameraElement.takePhoto parameters length error, got " + (args.size - 1) + " parameters"
                        )
                    }
                    // The options are converted by the same builder as CameraContext.takePhoto at
                    // id 46, so the element path and the context path receive identically built
                    // options.
                    return (args[0] as UniCameraElement).takePhoto(
                        UniUTSMethodRegister.createUTSCameraContextTakePhotoOptions(
                            args[1] as UTSJSONObject
                        )
                    )
                }
                if (numberEquals(id, 15)) {
                    if (args.size != 2) {
                        throw UTSError(
                            "UniCameraElement.startRecord parameters length error, got " + (args.size - 1) + " parameters"
                        )
                    }
                    // Conversion happens before startRecord is invoked, so a callback entry that
                    // is not a UTSCallback throws from the builder and the element's method never
                    // runs.
                    return (args[0] as UniCameraElement).startRecord(
                        UniUTSMethodRegister.createUTSCameraContextStartRecordOptions(
                            args[1] as UTSJSONObject
                        )
                    )
                }
                if (numberEquals(id, 16)) {
                    if (args.size != 2) {
                        throw UTSError(
                            "UniCameraElement.stopRecord parameters length error, got " + (args.size - 1) + " parameters"
                        )
                    }
                    // Uses the stop builder, so a success callback here receives a
                    // CameraContextStopRecordResult, unlike the start call above.
                    return (args[0] as UniCameraElement).stopRecord(
                        UniUTSMethodRegister.createUTSCameraContextStopRecordOptions(
                            args[1] as UTSJSONObject
                        )
                    )
                }
                if (numberEquals(id, 17)) {
                    if (args.size != 2) {
                        throw UTSError(
                            "UniCameraElement.requestRecordAudioPermission parameters length error, got " + (args.size - 1) + " parameters"
                        )
                    }
                    // The callback is wrapped as a function with no parameters, so the script
                    // callback is invoked without a value.
                    return (args[0] as UniCameraElement).requestRecordAudioPermission((args[1] as UTSCallback).also { cb ->
                        cb.fnJS = cb.fnJS ?: fun(){
                            (args[1] as UTSCallback).invoke()
                        }
                    }.fnJS as () -> Unit)
                }
                if (numberEquals(id, 18)) {
                    if (args.size != 2) {
                        throw UTSError(
                            "UniCameraElement.startAnalysis parameters length error, got " + (args.size - 1) + " parameters"
                        )
                    }
                    // Each ImageProxy given to the wrapper goes to the script callback as the same
                    // object, with no conversion on the way.
                    return (args[0] as UniCameraElement).startAnalysis((args[1] as UTSCallback).also { cb ->
                        cb.fnJS = cb.fnJS ?: fun(data: ImageProxy){
                            (args[1] as UTSCallback).invoke(data)
                        }
                    }.fnJS as (data: ImageProxy) -> Unit)
                }
                if (numberEquals(id, 19)) {
                    if (args.size != 1) {
                        throw UTSError(
                            "UniCameraElement.stopAnalysis parameters length error, got " + (args.size - 1) + " parameters"
                        )
                    }
                    // stopAnalysis takes only the receiver and has no callback to wrap.
                    return (args[0] as UniCameraElement).stopAnalysis()
                }
                if (numberEquals(id, 20)) {
                    if (args.size != 1) {
                        throw UTSError(
                            "UTSAcvitiyLifeCycleCallback.constructor parameters length error, got " + args.size + " parameters"
                        )
                    }
                    // This constructor branch has no receiver, so the count is args.size itself.
                    // The new object is registered so that ids 21 and 22 can later receive it in
                    // args[0].
                    return UTSBridge.registerJavaScriptClassInstance(
                        UTSAcvitiyLifeCycleCallback(
                            args[0] as CameraInstance
                        )
                    )
                }
                if (numberEquals(id, 21)) {
                    if (args.size != 2) {
                        throw UTSError(
                            "UTSAcvitiyLifeCycleCallback.onResume parameters length error, got " + (args.size - 1) + " parameters"
                        )
                    }
                    // onResume and onPause (id 22) each take the UniActivityParams of the
                    // lifecycle event as their only parameter.
                    return (args[0] as UTSAcvitiyLifeCycleCallback).onResume(
                        args[1] as UniActivityParams
                    )
                }
                if (numberEquals(id, 22)) {
                    if (args.size != 2) {
                        throw UTSError(
                            "UTSAcvitiyLifeCycleCallback.onPause parameters length error, got " + (args.size - 1) + " parameters"
                        )
                    }
                    return (args[0] as UTSAcvitiyLifeCycleCallback).onPause(
                        args[1] as UniActivityParams
                    )
                }
                if (numberEquals(id, 23)) {
                    // Ids 23 and 24 read and write $element with no count check; the setter
                    // requires a non-null UniNativeViewElement.
                    return (args[0] as CameraInstance).`$element`
                }
                if (numberEquals(id, 24)) {
                    (args[0] as CameraInstance).`$element` = args[1] as UniNativeViewElement
                    return true
                }
                if (numberEquals(id, 25)) {
                    if (args.size != 1) {
                        throw UTSError(
                            "CameraInstance.constructor parameters length error, got " + args.size + " parameters"
                        )
                    }
                    // The new CameraInstance is registered, and ids 26 to 37 expect it back in
                    // args[0].
                    return UTSBridge.registerJavaScriptClassInstance(
                        CameraInstance(
                            args[0] as UniNativeViewElement
                        )
                    )
                }
                if (numberEquals(id, 26)) {
                    if (args.size != 2) {
                        throw UTSError(
                            "CameraInstance.start parameters length error, got " + (args.size - 1) + " parameters"
                        )
                    }
                    // The single parameter of start must be a non-null String, or the cast throws
                    // before start runs.
                    return (args[0] as CameraInstance).start(
                        args[1] as String
                    )
                }
                if (numberEquals(id, 27)) {
                    if (args.size != 1) {
                        throw UTSError(
                            "CameraInstance.resume parameters length error, got " + (args.size - 1) + " parameters"
                        )
                    }
                    // resume takes only the receiver.
                    return (args[0] as CameraInstance).resume()
                }
                if (numberEquals(id, 28)) {
                    if (args.size != 2) {
                        throw UTSError(
                            "CameraInstance.requestCameraPermission parameters length error, got " + (args.size - 1) + " parameters"
                        )
                    }
                    // Wrapped in the same way as the audio permission callback at id 17: a
                    // function with no parameters that invokes the script callback without a
                    // value.
                    return (args[0] as CameraInstance).requestCameraPermission((args[1] as UTSCallback).also { cb ->
                        cb.fnJS = cb.fnJS ?: fun(){
                            (args[1] as UTSCallback).invoke()
                        }
                    }.fnJS as () -> Unit)
                }
                if (numberEquals(id, 29)) {
                    if (args.size != 1) {
                        throw UTSError(
                            "CameraInstance.stop parameters length error, got " + (args.size - 1) + " parameters"
                        )
                    }
                    // stop (id 29) and destory (id 30) take only the receiver and return their
                    // results unchanged.
                    return (args[0] as CameraInstance).stop()
                }
                if (numberEquals(id, 30)) {
                    if (args.size != 1) {
                        throw UTSError(
                            "CameraInstance.destory parameters length error, got " + (args.size - 1) + " parameters"
                        )
                    }
                    return (args[0] as CameraInstance).destory()
                }
                if (numberEquals(id, 31)) {
                    if (args.size != 2) {
                        throw UTSError(
                            "CameraInstance.switchCamera parameters length error, got " + (args.size - 1) + " parameters"
                        )
                    }
                    // switchCamera, setFlash, setFrameSize and setPhotoResolution (ids 31 to 34)
                    // each take one String through a hard cast, so null throws before the method
                    // runs.
                    return (args[0] as CameraInstance).switchCamera(
                        args[1] as String
                    )
                }
                if (numberEquals(id, 32)) {
                    if (args.size != 2) {
                        throw UTSError(
                            "CameraInstance.setFlash parameters length error, got " + (args.size - 1) + " parameters"
                        )
                    }
                    return (args[0] as CameraInstance).setFlash(
                        args[1] as String
                    )
                }
                if (numberEquals(id, 33)) {
                    if (args.size != 2) {
                        throw UTSError(
                            "CameraInstance.setFrameSize parameters length error, got " + (args.size - 1) + " parameters"
                        )
                    }
                    return (args[0] as CameraInstance).setFrameSize(
                        args[1] as String
                    )
                }
                if (numberEquals(id, 34)) {
                    if (args.size != 2) {
                        throw UTSError(
                            "CameraInstance.setPhotoResolution parameters length error, got " + (args.size - 1) + " parameters"
                        )
                    }
                    return (args[0] as CameraInstance).setPhotoResolution(
                        args[1] as String
                    )
                }
                if (numberEquals(id, 35)) {
                    if (args.size != 2) {
                        throw UTSError(
                            "CameraInstance.setScanCode parameters length error, got " + (args.size - 1) + " parameters"
                        )
                    }
                    // setScanCode takes its flag as a non-null Boolean.
                    return (args[0] as CameraInstance).setScanCode(
                        args[1] as Boolean
                    )
                }
                if (numberEquals(id, 36)) {
                    if (args.size != 1) {
                        throw UTSError(
                            "CameraInstance.registerStopCallback parameters length error, got " + (args.size - 1) + " parameters"
                        )
                    }
                    // registerStopCallback and registerInitDoneCallback (id 37) take only the
                    // receiver; no script callback is passed in through these branches.
                    return (args[0] as CameraInstance).registerStopCallback()
                }
                if (numberEquals(id, 37)) {
                    if (args.size != 1) {
                        throw UTSError(
                            "CameraInstance.registerInitDoneCallback parameters length error, got " + (args.size - 1) + " parameters"
                        )
                    }
                    return (args[0] as CameraInstance).registerInitDoneCallback()
                }
                if (numberEquals(id, 38)) {
                    if (args.size != 0) {
                        throw UTSError(
                            "createCameraContext parameters length error, got " + args.size + " parameters"
                        )
                    }
                    // A top-level function with no receiver, so it takes zero arguments. The
                    // context it creates is registered, and ids 41 to 48 expect it back in
                    // args[0].
                    return UTSBridge.registerJavaScriptClassInstance(
                        createCameraContext()
                    )
                }
                if (numberEquals(id, 39)) {
                    if (args.size != 2) {
                        throw UTSError(
                            "AndroidScanner.processScanBarCode parameters length error, got " + (args.size - 1) + " parameters"
                        )
                    }
                    // The options object must carry the native ImageProxy, scan types, autoZoom,
                    // width and height, because the frame builder casts each of them hard.
                    return (args[0] as AndroidScanner).processScanBarCode(
                        UniUTSMethodRegister.createUTSAndroidFrameScannerOptions(
                            args[1] as UTSJSONObject
                        )
                    )
                }
                if (numberEquals(id, 40)) {
                    if (args.size != 2) {
                        throw UTSError(
                            "AndroidScanner.processScanBarCodeWithPhoto parameters length error, got " + (args.size - 1) + " parameters"
                        )
                    }
                    // The photo builder needs a Context, a file path and the scan types in the
                    // options object; the listener may be left out.
                    return (args[0] as AndroidScanner).processScanBarCodeWithPhoto(
                        UniUTSMethodRegister.createUTSAndroidPhotoScannerOptions(
                            args[1] as UTSJSONObject
                        )
                    )
                }
                if (numberEquals(id, 41)) {
                    if (args.size != 2) {
                        throw UTSError(
                            "CameraContext.onCameraFrame parameters length error, got " + (args.size - 1) + " parameters"
                        )
                    }
                    // The result of onCameraFrame is registered as a class instance before it is
                    // returned, so the script can hold it. ids 49 and 50 expect a
                    // CameraContextCameraFrameListener in args[0]. The result of
                    // onAndroidCameraOriginalFrame at id 42 is returned as is.
                    return UTSBridge.registerJavaScriptClassInstance(
                        (args[0] as CameraContext).onCameraFrame((args[1] as UTSCallback).also { cb ->
                            cb.fnJS = cb.fnJS ?: fun(data: CameraContextOnCameraFrame){
                                (args[1] as UTSCallback).invoke(data)
                            }
                        }.fnJS as (data: CameraContextOnCameraFrame) -> Unit)
                    )
                }
                if (numberEquals(id, 42)) {
                    if (args.size != 2) {
                        throw UTSError(
                            "CameraContext.onAndroidCameraOriginalFrame parameters length error, got " + (args.size - 1) + " parameters"
                        )
                    }
                    // Each ImageProxy reaches the script callback without conversion, as at id 18
                    // on the element.
                    return (args[0] as CameraContext).onAndroidCameraOriginalFrame((args[1] as UTSCallback).also { cb ->
                        cb.fnJS = cb.fnJS ?: fun(data: ImageProxy){
                            (args[1] as UTSCallback).invoke(data)
                        }
                    }.fnJS as (data: ImageProxy) -> Unit)
                }
                if (numberEquals(id, 43)) {
                    if (args.size != 1) {
                        throw UTSError(
                            "CameraContext.offAndroidCameraOriginalFrame parameters length error, got " + (args.size - 1) + " parameters"
                        )
                    }
                    // offAndroidCameraOriginalFrame takes only the receiver and no callback, so it
                    // cannot name which listener to remove.
                    return (args[0] as CameraContext).offAndroidCameraOriginalFrame()
                }
                if (numberEquals(id, 44)) {
                    if (args.size != 1) {
                        throw UTSError(
                            "CameraContext.getCurrentZoom parameters length error, got " + (args.size - 1) + " parameters"
                        )
                    }
                    return (args[0] as CameraContext).getCurrentZoom()
                }
                if (numberEquals(id, 45)) {
                    if (args.size != 2) {
                        throw UTSError(
                            "CameraContext.setZoom parameters length error, got " + (args.size - 1) + " parameters"
                        )
                    }
                    // Unlike the element's setZoom at id 9, the zoom value arrives inside an
                    // options object with callbacks, and the builder throws if zoom is missing.
                    return (args[0] as CameraContext).setZoom(
                        UniUTSMethodRegister.createUTSCameraContextSetZoomOptions(
                            args[1] as UTSJSONObject
                        )
                    )
                }
                if (numberEquals(id, 46)) {
                    if (args.size != 2) {
                        throw UTSError(
                            "CameraContext.takePhoto parameters length error, got " + (args.size - 1) + " parameters"
                        )
                    }
                    // Shares the photo builder with id 14, so quality and selfieMirror are read
                    // the same way on both paths.
                    return (args[0] as CameraContext).takePhoto(
                        UniUTSMethodRegister.createUTSCameraContextTakePhotoOptions(
                            args[1] as UTSJSONObject
                        )
                    )
                }
                if (numberEquals(id, 47)) {
                    if (args.size != 2) {
                        throw UTSError(
                            "CameraContext.startRecord parameters length error, got " + (args.size - 1) + " parameters"
                        )
                    }
                    // Shares the start-record builder with id 15, including timeout, selfieMirror
                    // and the timeoutCallback wrapper.
                    return (args[0] as CameraContext).startRecord(
                        UniUTSMethodRegister.createUTSCameraContextStartRecordOptions(
                            args[1] as UTSJSONObject
                        )
                    )
                }
                if (numberEquals(id, 48)) {
                    if (args.size != 2) {
                        throw UTSError(
                            "CameraContext.stopRecord parameters length error, got " + (args.size - 1) + " parameters"
                        )
                    }
                    // Shares the stop-record builder with id 16; compressed is null when absent.
                    return (args[0] as CameraContext).stopRecord(
                        UniUTSMethodRegister.createUTSCameraContextStopRecordOptions(
                            args[1] as UTSJSONObject
                        )
                    )
                }
                if (numberEquals(id, 49)) {
                    if (args.size != 2) {
                        throw UTSError(
                            "CameraContextCameraFrameListener.start parameters length error, got " + (args.size - 1) + " parameters"
                        )
                    }
                    // The receiver must be a registered CameraContextCameraFrameListener, and its
                    // options carry only success, fail and complete.
                    return (args[0] as CameraContextCameraFrameListener).start(
                        UniUTSMethodRegister.createUTSCameraContextCameraFrameListenerStartOptions(
                            args[1] as UTSJSONObject
                        )
                    )
                }
                if (numberEquals(id, 50)) {
                    if (args.size != 2) {
                        throw UTSError(
                            "CameraContextCameraFrameListener.stop parameters length error, got " + (args.size - 1) + " parameters"
                        )
                    }
                    // Uses the stop builder, which is built the same way as the start builder but
                    // yields CameraContextCameraFrameListenerStopOptions.
                    return (args[0] as CameraContextCameraFrameListener).stop(
                        UniUTSMethodRegister.createUTSCameraContextCameraFrameListenerStopOptions(
                            args[1] as UTSJSONObject
                        )
                    )
                }
                // Reached only when no branch matched, including any id outside 0 to 50. The id is
                // printed with radix 10, so for example id 51 gives "methodId 51 not found in
                // module _uni-camera".
                throw UTSError("methodId " + id.toString(10) + " not found in module _uni-camera")
            })
        }
    }
}
