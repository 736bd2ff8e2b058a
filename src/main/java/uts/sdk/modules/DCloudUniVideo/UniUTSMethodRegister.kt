/*
 * Dispatches calls that reach UTSBridge under the module name "_uni-video" to Kotlin objects of
 * types Video, AudioManager, Brightness, UniVideoElement and VideoContext, and to the free
 * function createVideoContext. Each call carries a numeric method id from the constant table below
 * and an argument array. The single lambda installed by registerUTSMethod tests the ids in turn,
 * and the first matching branch casts the arguments, invokes the member and returns its result.
 * For instance members args[0] is the receiver and the rest are parameters, while constructors and
 * createVideoContext take no receiver and hand their new object to
 * UTSBridge.registerJavaScriptClassInstance. The companion's builder helpers turn plain
 * UTSJSONObject arguments into the typed option objects those members take, and none of this code
 * is reachable from the bridge until registerUTSMethod has run.
 */
package uts.sdk.modules.DCloudUniVideo

import io.dcloud.uniapp.extapi.ComponentPublicInstance
import io.dcloud.uniappxv.runtime.UniNativeViewElement
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

/**
 * Method ids for the dispatcher, running contiguously from 0 to 70; ids 0 to 24 are getter and
 * setter pairs for Video properties. Each value selects one branch in registerUTSMethod by numeric
 * comparison, so the values must stay distinct: if two constants shared a number, the branch
 * tested first would always win and the later one could never run.
 */
const val METHOD_UNI_VIDEO_GET_VIDEO_IMPL = 0;
const val METHOD_UNI_VIDEO_SET_VIDEO_IMPL = 1;
const val METHOD_UNI_VIDEO_CONSTRUCTOR = 2;
const val METHOD_UNI_VIDEO_GET_SRC = 3;
const val METHOD_UNI_VIDEO_SET_SRC = 4;
const val METHOD_UNI_VIDEO_GET_POSTER = 5;
const val METHOD_UNI_VIDEO_SET_POSTER = 6;
const val METHOD_UNI_VIDEO_GET_OBJECT_FIT = 7;
const val METHOD_UNI_VIDEO_SET_OBJECT_FIT = 8;
const val METHOD_UNI_VIDEO_GET_AUTOPLAY = 9;
const val METHOD_UNI_VIDEO_SET_AUTOPLAY = 10;
const val METHOD_UNI_VIDEO_GET_LOOP = 11;
const val METHOD_UNI_VIDEO_SET_LOOP = 12;
const val METHOD_UNI_VIDEO_GET_MUTED = 13;
const val METHOD_UNI_VIDEO_SET_MUTED = 14;
const val METHOD_UNI_VIDEO_GET_PLAYBACK_RATE = 15;
const val METHOD_UNI_VIDEO_SET_PLAYBACK_RATE = 16;
const val METHOD_UNI_VIDEO_GET_H_T_T_P_CACHE = 17;
const val METHOD_UNI_VIDEO_SET_H_T_T_P_CACHE = 18;
const val METHOD_UNI_VIDEO_GET_HEADER = 19;
const val METHOD_UNI_VIDEO_SET_HEADER = 20;
const val METHOD_UNI_VIDEO_GET_DURATION = 21;
const val METHOD_UNI_VIDEO_SET_DURATION = 22;
const val METHOD_UNI_VIDEO_GET_CODEC = 23;
const val METHOD_UNI_VIDEO_SET_CODEC = 24;
/**
 * Ids 25 to 36 select Video's callable methods rather than its properties; unlike the property
 * ids, their branches check the argument count before casting.
 */
const val METHOD_UNI_VIDEO_PLAY = 25;
const val METHOD_UNI_VIDEO_PAUSE = 26;
const val METHOD_UNI_VIDEO_SEEK = 27;
const val METHOD_UNI_VIDEO_STOP = 28;
const val METHOD_UNI_VIDEO_SEND_DANMU = 29;
const val METHOD_UNI_VIDEO_PLAYBACK_RATE_INTERNAL = 30;
const val METHOD_UNI_VIDEO_REQUEST_FULLSCREEN = 31;
const val METHOD_UNI_VIDEO_EXIT_FULLSCREEN = 32;
const val METHOD_UNI_VIDEO_UPDATE_LAYOUT = 33;
const val METHOD_UNI_VIDEO_DISPLAY_THE_FIRST_FRAME = 34;
const val METHOD_UNI_VIDEO_CHANGE_VOLUME = 35;
const val METHOD_UNI_VIDEO_DESTROY = 36;
/**
 * Ids 37 to 45 cover AudioManager: three getter and setter pairs, its zero-argument constructor,
 * and the register and unregister pair for volume-change callbacks.
 */
const val METHOD_AUDIO_MANAGER_GET_CURRENT_VOLUME = 37;
const val METHOD_AUDIO_MANAGER_SET_CURRENT_VOLUME = 38;
const val METHOD_AUDIO_MANAGER_GET_MAX_VOLUME = 39;
const val METHOD_AUDIO_MANAGER_SET_MAX_VOLUME = 40;
const val METHOD_AUDIO_MANAGER_GET_MIN_VOLUME = 41;
const val METHOD_AUDIO_MANAGER_SET_MIN_VOLUME = 42;
const val METHOD_AUDIO_MANAGER_CONSTRUCTOR = 43;
const val METHOD_AUDIO_MANAGER_ON_VOLUME_CHANGE = 44;
const val METHOD_AUDIO_MANAGER_OFF_VOLUME_CHANGE = 45;
/**
 * Ids 46 to 48 cover Brightness: the constructor first, then its read and write methods.
 */
const val METHOD_BRIGHTNESS_CONSTRUCTOR = 46;
const val METHOD_BRIGHTNESS_GET_BRIGHTNESS = 47;
const val METHOD_BRIGHTNESS_SET_BRIGHTNESS = 48;
/**
 * Ids 49 to 61 cover UniVideoElement: two string property pairs, setNativeVideo and the playback
 * and fullscreen methods that mirror Video's.
 */
const val METHOD_UNI_VIDEO_ELEMENT_GET_TAG_NAME = 49;
const val METHOD_UNI_VIDEO_ELEMENT_SET_TAG_NAME = 50;
const val METHOD_UNI_VIDEO_ELEMENT_GET_NODE_NAME = 51;
const val METHOD_UNI_VIDEO_ELEMENT_SET_NODE_NAME = 52;
const val METHOD_UNI_VIDEO_ELEMENT_SET_NATIVE_VIDEO = 53;
const val METHOD_UNI_VIDEO_ELEMENT_PLAY = 54;
const val METHOD_UNI_VIDEO_ELEMENT_PAUSE = 55;
const val METHOD_UNI_VIDEO_ELEMENT_SEEK = 56;
const val METHOD_UNI_VIDEO_ELEMENT_STOP = 57;
const val METHOD_UNI_VIDEO_ELEMENT_SEND_DANMU = 58;
const val METHOD_UNI_VIDEO_ELEMENT_PLAYBACK_RATE = 59;
const val METHOD_UNI_VIDEO_ELEMENT_REQUEST_FULL_SCREEN = 60;
const val METHOD_UNI_VIDEO_ELEMENT_EXIT_FULL_SCREEN = 61;
/**
 * Id 62 is the free function createVideoContext, which takes no receiver; ids 63 to 70 are the
 * methods of the VideoContext it produces.
 */
const val METHOD_CREATE_VIDEO_CONTEXT = 62;
const val METHOD_VIDEO_CONTEXT_PLAY = 63;
const val METHOD_VIDEO_CONTEXT_PAUSE = 64;
const val METHOD_VIDEO_CONTEXT_SEEK = 65;
const val METHOD_VIDEO_CONTEXT_STOP = 66;
const val METHOD_VIDEO_CONTEXT_SEND_DANMU = 67;
const val METHOD_VIDEO_CONTEXT_PLAYBACK_RATE = 68;
const val METHOD_VIDEO_CONTEXT_REQUEST_FULL_SCREEN = 69;
const val METHOD_VIDEO_CONTEXT_EXIT_FULL_SCREEN = 70;

/**
 * Has no instance members of its own; everything is reached through the companion as
 * UniUTSMethodRegister.registerUTSMethod() or through the builder helpers below.
 */
open class UniUTSMethodRegister {

    companion object {

        /**
         * Reads "src" with a non-null String cast, so a null or non-String value throws and no
         * BuilderVideoOptions is built. "previewUri" uses a nullable cast and passes on as null
         * when it is null, but any other non-String value still throws.
         */
        fun createUTSBuilderVideoOptions(options: UTSJSONObject): BuilderVideoOptions {
            val src = options["src"] as String
            val previewUri = options["previewUri"] as String?
            return BuilderVideoOptions(src = src,previewUri = previewUri)
        }

        /**
         * Builds the nested "options" object first through createUTSBuilderVideoOptions, so a bad
         * "src" fails here before any other key is read. "event" is cast straight to VideoEvent?,
         * so it must already be that object and not plain JSON. "eventSeed" is the only other
         * required value. For example, {options: {src: "a.mp4"}, eventSeed: 1} yields params whose
         * event, objectFit, muted, autoplay, loop and controls are all null.
         */
        fun createUTSBuilderVideoParams(options: UTSJSONObject): BuilderVideoParams {
            val videoOptions = createUTSBuilderVideoOptions(options["options"] as UTSJSONObject)
            val event = options["event"] as VideoEvent?
            val objectFit = options["objectFit"] as String?
            val muted = options["muted"] as Boolean?
            val autoplay = options["autoplay"] as Boolean?
            val loop = options["loop"] as Boolean?
            val controls = options["controls"] as Boolean?
            val eventSeed = options["eventSeed"] as Number
            return BuilderVideoParams(options = videoOptions,event = event,objectFit = objectFit,muted = muted,autoplay = autoplay,loop = loop,controls = controls,eventSeed = eventSeed)
        }

        /**
         * Every field is optional. An empty object yields Danmu(text = null, color = null, time =
         * null), while a present value of the wrong type, such as a numeric "text", makes its cast
         * throw.
         */
        fun createUTSDanmu(options: UTSJSONObject): Danmu {
            val text = options["text"] as String?
            val color = options["color"] as String?
            val time = options["time"] as Number?
            return Danmu(text = text,color = color,time = time)
        }

        /**
         * Only "direction" is read, and it is nullable. An empty object gives
         * RequestFullScreenOptions(direction = null), which differs from passing no options at
         * all: the fullscreen branches then pass null instead of this object.
         */
        fun createUTSRequestFullScreenOptions(options: UTSJSONObject): RequestFullScreenOptions {
            val direction = options["direction"] as Number?
            return RequestFullScreenOptions(direction = direction)
        }

        /**
         * Each bridge call runs the lambda once. Ids are tested top to bottom with numberEquals,
         * the first match returns, and an id matching nothing falls through to the final throw.
         * Property getter and setter branches never check args.size, so a short array fails when
         * it is indexed rather than with the UTSError used by the method branches.
         */
        fun registerUTSMethod() {
            // The module name given here is the one this handler answers to, and it is repeated in
            // the final not-found error text.
            UTSBridge.registerUTSMethod("_uni-video") { methodId, args ->
                if (numberEquals(methodId, METHOD_UNI_VIDEO_GET_VIDEO_IMPL)) {
                    //Video#get videoImpl
                    return@registerUTSMethod (args[0] as Video).videoImpl
                }
                // Each property setter branch follows this pattern: cast args[1] to the property's
                // declared type, assign it to the receiver in args[0], then return true as the
                // call's result, since an assignment yields no value of its own. This one accepts
                // null because the cast is to VideoImpl?.
                if (numberEquals(methodId, METHOD_UNI_VIDEO_SET_VIDEO_IMPL)) {
                    //Video#set videoImpl
                    (args[0] as Video).videoImpl = args[1] as VideoImpl?
                    return@registerUTSMethod true
                }
                // Constructors take no receiver, so both arguments are real parameters: args[0] is
                // the element and args[1] the raw params JSON. The error text therefore reports
                // args.size itself, unlike the instance branches below, which subtract one for the
                // receiver.
                if (numberEquals(methodId, METHOD_UNI_VIDEO_CONSTRUCTOR)) {
                    //Video#constructor(context: UniNativeViewElement, params: BuilderVideoParams)
                    if (args.size != 2) {
                        throw UTSError("Video.constructor parameters length error, got ${args.size} parameters")
                    }
                    // The params JSON is converted before Video is constructed, so a conversion
                    // failure leaves no instance behind. The caller receives whatever
                    // registerJavaScriptClassInstance returns, not the Video object itself.
                    return@registerUTSMethod UTSBridge.registerJavaScriptClassInstance(Video(element = args[0] as UniNativeViewElement,params = createUTSBuilderVideoParams(args[1] as UTSJSONObject)))
                }
                if (numberEquals(methodId, METHOD_UNI_VIDEO_GET_SRC)) {
                    //Video#get src
                    return@registerUTSMethod (args[0] as Video).src
                }
                // The non-null String cast means assigning null throws here, whereas the poster
                // setter below uses a nullable cast and accepts null.
                if (numberEquals(methodId, METHOD_UNI_VIDEO_SET_SRC)) {
                    //Video#set src
                    (args[0] as Video).src = args[1] as String
                    return@registerUTSMethod true
                }
                // Plain property read with no argument-count check; only args[0] is used.
                if (numberEquals(methodId, METHOD_UNI_VIDEO_GET_POSTER)) {
                    //Video#get poster
                    return@registerUTSMethod (args[0] as Video).poster
                }
                if (numberEquals(methodId, METHOD_UNI_VIDEO_SET_POSTER)) {
                    //Video#set poster
                    (args[0] as Video).poster = args[1] as String?
                    return@registerUTSMethod true
                }
                if (numberEquals(methodId, METHOD_UNI_VIDEO_GET_OBJECT_FIT)) {
                    //Video#get objectFit
                    return@registerUTSMethod (args[0] as Video).objectFit
                }
                // The cast is to non-null String, so null is rejected here as it is for src.
                if (numberEquals(methodId, METHOD_UNI_VIDEO_SET_OBJECT_FIT)) {
                    //Video#set objectFit
                    (args[0] as Video).objectFit = args[1] as String
                    return@registerUTSMethod true
                }
                if (numberEquals(methodId, METHOD_UNI_VIDEO_GET_AUTOPLAY)) {
                    //Video#get autoplay
                    return@registerUTSMethod (args[0] as Video).autoplay
                }
                // The autoplay, loop, muted and httpCache setters all cast to non-null Boolean, so
                // null or a non-Boolean value throws before the receiver is touched.
                if (numberEquals(methodId, METHOD_UNI_VIDEO_SET_AUTOPLAY)) {
                    //Video#set autoplay
                    (args[0] as Video).autoplay = args[1] as Boolean
                    return@registerUTSMethod true
                }
                if (numberEquals(methodId, METHOD_UNI_VIDEO_GET_LOOP)) {
                    //Video#get loop
                    return@registerUTSMethod (args[0] as Video).loop
                }
                if (numberEquals(methodId, METHOD_UNI_VIDEO_SET_LOOP)) {
                    //Video#set loop
                    (args[0] as Video).loop = args[1] as Boolean
                    return@registerUTSMethod true
                }
                if (numberEquals(methodId, METHOD_UNI_VIDEO_GET_MUTED)) {
                    //Video#get muted
                    return@registerUTSMethod (args[0] as Video).muted
                }
                if (numberEquals(methodId, METHOD_UNI_VIDEO_SET_MUTED)) {
                    //Video#set muted
                    (args[0] as Video).muted = args[1] as Boolean
                    return@registerUTSMethod true
                }
                if (numberEquals(methodId, METHOD_UNI_VIDEO_GET_PLAYBACK_RATE)) {
                    //Video#get playbackRate
                    return@registerUTSMethod (args[0] as Video).playbackRate
                }
                // This assigns the playbackRate property. It is a separate branch from the
                // playbackRateInternal method at id 30, and each id reaches only its own member.
                if (numberEquals(methodId, METHOD_UNI_VIDEO_SET_PLAYBACK_RATE)) {
                    //Video#set playbackRate
                    (args[0] as Video).playbackRate = args[1] as Number
                    return@registerUTSMethod true
                }
                if (numberEquals(methodId, METHOD_UNI_VIDEO_GET_H_T_T_P_CACHE)) {
                    //Video#get httpCache
                    return@registerUTSMethod (args[0] as Video).httpCache
                }
                if (numberEquals(methodId, METHOD_UNI_VIDEO_SET_H_T_T_P_CACHE)) {
                    //Video#set httpCache
                    (args[0] as Video).httpCache = args[1] as Boolean
                    return@registerUTSMethod true
                }
                if (numberEquals(methodId, METHOD_UNI_VIDEO_GET_HEADER)) {
                    //Video#get header
                    return@registerUTSMethod (args[0] as Video).header
                }
                // The header value is passed on as the raw UTSJSONObject, or null, without being
                // converted through any builder helper.
                if (numberEquals(methodId, METHOD_UNI_VIDEO_SET_HEADER)) {
                    //Video#set header
                    (args[0] as Video).header = args[1] as UTSJSONObject?
                    return@registerUTSMethod true
                }
                if (numberEquals(methodId, METHOD_UNI_VIDEO_GET_DURATION)) {
                    //Video#get duration
                    return@registerUTSMethod (args[0] as Video).duration
                }
                // Although duration has a setter here, the cast is to non-null Number, so clearing
                // it with null throws.
                if (numberEquals(methodId, METHOD_UNI_VIDEO_SET_DURATION)) {
                    //Video#set duration
                    (args[0] as Video).duration = args[1] as Number
                    return@registerUTSMethod true
                }
                if (numberEquals(methodId, METHOD_UNI_VIDEO_GET_CODEC)) {
                    //Video#get codec
                    return@registerUTSMethod (args[0] as Video).codec
                }
                if (numberEquals(methodId, METHOD_UNI_VIDEO_SET_CODEC)) {
                    //Video#set codec
                    (args[0] as Video).codec = args[1] as String
                    return@registerUTSMethod true
                }
                // A count of 1 means receiver only. The message subtracts the receiver, so a call
                // arriving as [video, x] reports "got 1 parameters".
                if (numberEquals(methodId, METHOD_UNI_VIDEO_PLAY)) {
                    //Video#play()
                    if (args.size != 1) {
                        throw UTSError("Video.play parameters length error, got ${args.size - 1} parameters")
                    }
                    return@registerUTSMethod (args[0] as Video).play()
                }
                if (numberEquals(methodId, METHOD_UNI_VIDEO_PAUSE)) {
                    //Video#pause()
                    if (args.size != 1) {
                        throw UTSError("Video.pause parameters length error, got ${args.size - 1} parameters")
                    }
                    return@registerUTSMethod (args[0] as Video).pause()
                }
                // Requires exactly the receiver and one Number. For example, [video, 12.5] calls
                // seek(12.5), and a String in args[1] makes the cast throw instead.
                if (numberEquals(methodId, METHOD_UNI_VIDEO_SEEK)) {
                    //Video#seek(keyTime: Number)
                    if (args.size != 2) {
                        throw UTSError("Video.seek parameters length error, got ${args.size - 1} parameters")
                    }
                    return@registerUTSMethod (args[0] as Video).seek(args[1] as Number)
                }
                if (numberEquals(methodId, METHOD_UNI_VIDEO_STOP)) {
                    //Video#stop()
                    if (args.size != 1) {
                        throw UTSError("Video.stop parameters length error, got ${args.size - 1} parameters")
                    }
                    return@registerUTSMethod (args[0] as Video).stop()
                }
                // The danmu argument arrives as JSON and is converted through createUTSDanmu
                // before sendDanmu runs, so conversion errors surface before the receiver is
                // called.
                if (numberEquals(methodId, METHOD_UNI_VIDEO_SEND_DANMU)) {
                    //Video#sendDanmu(danmu: Danmu)
                    if (args.size != 2) {
                        throw UTSError("Video.sendDanmu parameters length error, got ${args.size - 1} parameters")
                    }
                    return@registerUTSMethod (args[0] as Video).sendDanmu(createUTSDanmu(args[1] as UTSJSONObject))
                }
                // Takes a rate argument, unlike the playbackRate property branches above, and the
                // count check requires exactly the receiver plus that rate.
                if (numberEquals(methodId, METHOD_UNI_VIDEO_PLAYBACK_RATE_INTERNAL)) {
                    //Video#playbackRateInternal(rate: Number)
                    if (args.size != 2) {
                        throw UTSError("Video.playbackRateInternal parameters length error, got ${args.size - 1} parameters")
                    }
                    return@registerUTSMethod (args[0] as Video).playbackRateInternal(args[1] as Number)
                }
                // The options parameter is optional. With args [video] null is passed; with
                // [video, null] null is also passed; with [video, {direction: 1}] a
                // RequestFullScreenOptions whose direction is 1 is passed. With three entries the
                // error reports "got 2 parameters".
                if (numberEquals(methodId, METHOD_UNI_VIDEO_REQUEST_FULLSCREEN)) {
                    //Video#requestFullscreen(options: RequestFullScreenOptions)
                    when (args.size) {
                        1 -> {
                            return@registerUTSMethod (args[0] as Video).requestFullscreen(null)
                        }
                        2 -> {
                            return@registerUTSMethod (args[0] as Video).requestFullscreen(if (args[1] != null) {
                                createUTSRequestFullScreenOptions(args[1] as UTSJSONObject)
                            }
                             else {
                                null
                            })
                        }
                        else -> {
                            throw UTSError("Video.requestFullscreen parameters length error, got ${args.size - 1} parameters")
                        }
                    }
                }
                if (numberEquals(methodId, METHOD_UNI_VIDEO_EXIT_FULLSCREEN)) {
                    //Video#exitFullscreen()
                    if (args.size != 1) {
                        throw UTSError("Video.exitFullscreen parameters length error, got ${args.size - 1} parameters")
                    }
                    return@registerUTSMethod (args[0] as Video).exitFullscreen()
                }
                // Needs three entries in fixed order: receiver, then left, then top. Swapping them
                // on the calling side swaps the coordinates, since nothing here checks which is
                // which.
                if (numberEquals(methodId, METHOD_UNI_VIDEO_UPDATE_LAYOUT)) {
                    //Video#updateLayout(left: Number, top: Number)
                    if (args.size != 3) {
                        throw UTSError("Video.updateLayout parameters length error, got ${args.size - 1} parameters")
                    }
                    return@registerUTSMethod (args[0] as Video).updateLayout(args[1] as Number, args[2] as Number)
                }
                if (numberEquals(methodId, METHOD_UNI_VIDEO_DISPLAY_THE_FIRST_FRAME)) {
                    //Video#displayTheFirstFrame()
                    if (args.size != 1) {
                        throw UTSError("Video.displayTheFirstFrame parameters length error, got ${args.size - 1} parameters")
                    }
                    return@registerUTSMethod (args[0] as Video).displayTheFirstFrame()
                }
                // The volume is passed on as received; no range is checked in this branch.
                if (numberEquals(methodId, METHOD_UNI_VIDEO_CHANGE_VOLUME)) {
                    //Video#changeVolume(volume: Number)
                    if (args.size != 2) {
                        throw UTSError("Video.changeVolume parameters length error, got ${args.size - 1} parameters")
                    }
                    return@registerUTSMethod (args[0] as Video).changeVolume(args[1] as Number)
                }
                // Only the receiver is passed on. Nothing here removes the instance from the
                // bridge, so that is left to destroy itself or to other code.
                if (numberEquals(methodId, METHOD_UNI_VIDEO_DESTROY)) {
                    //Video#destroy()
                    if (args.size != 1) {
                        throw UTSError("Video.destroy parameters length error, got ${args.size - 1} parameters")
                    }
                    return@registerUTSMethod (args[0] as Video).destroy()
                }
                // AudioManager properties follow the same getter and setter pattern as Video's.
                // All three setters cast to non-null Number.
                if (numberEquals(methodId, METHOD_AUDIO_MANAGER_GET_CURRENT_VOLUME)) {
                    //AudioManager#get currentVolume
                    return@registerUTSMethod (args[0] as AudioManager).currentVolume
                }
                if (numberEquals(methodId, METHOD_AUDIO_MANAGER_SET_CURRENT_VOLUME)) {
                    //AudioManager#set currentVolume
                    (args[0] as AudioManager).currentVolume = args[1] as Number
                    return@registerUTSMethod true
                }
                if (numberEquals(methodId, METHOD_AUDIO_MANAGER_GET_MAX_VOLUME)) {
                    //AudioManager#get maxVolume
                    return@registerUTSMethod (args[0] as AudioManager).maxVolume
                }
                if (numberEquals(methodId, METHOD_AUDIO_MANAGER_SET_MAX_VOLUME)) {
                    //AudioManager#set maxVolume
                    (args[0] as AudioManager).maxVolume = args[1] as Number
                    return@registerUTSMethod true
                }
                if (numberEquals(methodId, METHOD_AUDIO_MANAGER_GET_MIN_VOLUME)) {
                    //AudioManager#get minVolume
                    return@registerUTSMethod (args[0] as AudioManager).minVolume
                }
                if (numberEquals(methodId, METHOD_AUDIO_MANAGER_SET_MIN_VOLUME)) {
                    //AudioManager#set minVolume
                    (args[0] as AudioManager).minVolume = args[1] as Number
                    return@registerUTSMethod true
                }
                // AudioManager takes no constructor arguments, so any entry fails. For example,
                // one stray argument reports "got 1 parameters", because constructor counts do not
                // subtract a receiver.
                if (numberEquals(methodId, METHOD_AUDIO_MANAGER_CONSTRUCTOR)) {
                    //AudioManager#constructor()
                    if (args.size != 0) {
                        throw UTSError("AudioManager.constructor parameters length error, got ${args.size} parameters")
                    }
                    return@registerUTSMethod UTSBridge.registerJavaScriptClassInstance(AudioManager())
                }
                // Expects the receiver and a UTSCallback. The callback is adapted into a Kotlin
                // function taking a Number before AudioManager sees it.
                if (numberEquals(methodId, METHOD_AUDIO_MANAGER_ON_VOLUME_CHANGE)) {
                    //AudioManager#onVolumeChange(callback: (value: Number) => void)
                    if (args.size != 2) {
                        throw UTSError("AudioManager.onVolumeChange parameters length error, got ${args.size - 1} parameters")
                    }
                    val manager = args[0] as AudioManager
                    // reuse the wrapper cached on the callback, creating it on first use
                    var fnJS = (args[1] as UTSCallback).fnJS
                    // On the first registration of a given callback fnJS is null, so a forwarding
                    // lambda is built and cached. A later onVolumeChange with the same UTSCallback
                    // then hands AudioManager the same function object instead of a fresh one.
                    if (fnJS == null) {
                        fnJS = { v: Number ->
                            (args[1] as UTSCallback).invoke(v)
                        }
                        (args[1] as UTSCallback).fnJS = fnJS
                    }
                    // The cast to a function of Number cannot check parameter types at runtime; a
                    // cached value of another shape would only fail when invoked. The annotation
                    // just silences the compiler's warning.
                    @Suppress("UNCHECKED_CAST")
                    return@registerUTSMethod manager.onVolumeChange(fnJS as (arg0: Number) -> Unit)
                }
                // Takes no callback argument, only the receiver, so which listener it removes is
                // decided inside AudioManager, not here.
                if (numberEquals(methodId, METHOD_AUDIO_MANAGER_OFF_VOLUME_CHANGE)) {
                    //AudioManager#offVolumeChange()
                    if (args.size != 1) {
                        throw UTSError("AudioManager.offVolumeChange parameters length error, got ${args.size - 1} parameters")
                    }
                    return@registerUTSMethod (args[0] as AudioManager).offVolumeChange()
                }
                // Same zero-argument rule as AudioManager's constructor, and the new Brightness is
                // likewise passed through registerJavaScriptClassInstance.
                if (numberEquals(methodId, METHOD_BRIGHTNESS_CONSTRUCTOR)) {
                    //Brightness#constructor()
                    if (args.size != 0) {
                        throw UTSError("Brightness.constructor parameters length error, got ${args.size} parameters")
                    }
                    return@registerUTSMethod UTSBridge.registerJavaScriptClassInstance(Brightness())
                }
                // Brightness exposes read and write as methods, not properties, so these branches
                // check argument counts where the property branches do not.
                if (numberEquals(methodId, METHOD_BRIGHTNESS_GET_BRIGHTNESS)) {
                    //Brightness#getBrightness()
                    if (args.size != 1) {
                        throw UTSError("Brightness.getBrightness parameters length error, got ${args.size - 1} parameters")
                    }
                    return@registerUTSMethod (args[0] as Brightness).getBrightness()
                }
                // The value is passed on as a Number without any range check in this branch.
                if (numberEquals(methodId, METHOD_BRIGHTNESS_SET_BRIGHTNESS)) {
                    //Brightness#setBrightness(value: Number)
                    if (args.size != 2) {
                        throw UTSError("Brightness.setBrightness parameters length error, got ${args.size - 1} parameters")
                    }
                    return@registerUTSMethod (args[0] as Brightness).setBrightness(args[1] as Number)
                }
                // UniVideoElement's tagName and nodeName setters cast to non-null String, so null
                // is rejected for both.
                if (numberEquals(methodId, METHOD_UNI_VIDEO_ELEMENT_GET_TAG_NAME)) {
                    //UniVideoElement#get tagName
                    return@registerUTSMethod (args[0] as UniVideoElement).tagName
                }
                if (numberEquals(methodId, METHOD_UNI_VIDEO_ELEMENT_SET_TAG_NAME)) {
                    //UniVideoElement#set tagName
                    (args[0] as UniVideoElement).tagName = args[1] as String
                    return@registerUTSMethod true
                }
                if (numberEquals(methodId, METHOD_UNI_VIDEO_ELEMENT_GET_NODE_NAME)) {
                    //UniVideoElement#get nodeName
                    return@registerUTSMethod (args[0] as UniVideoElement).nodeName
                }
                if (numberEquals(methodId, METHOD_UNI_VIDEO_ELEMENT_SET_NODE_NAME)) {
                    //UniVideoElement#set nodeName
                    (args[0] as UniVideoElement).nodeName = args[1] as String
                    return@registerUTSMethod true
                }
                // With only the receiver, null is passed. With two entries args[1] is cast to
                // Video? without conversion, so it must be null or an actual Video, not JSON
                // describing one.
                if (numberEquals(methodId, METHOD_UNI_VIDEO_ELEMENT_SET_NATIVE_VIDEO)) {
                    //UniVideoElement#setNativeVideo(nativeVideo: Video | null)
                    when (args.size) {
                        1 -> {
                            return@registerUTSMethod (args[0] as UniVideoElement).setNativeVideo(null)
                        }
                        2 -> {
                            return@registerUTSMethod (args[0] as UniVideoElement).setNativeVideo(args[1] as Video?)
                        }
                        else -> {
                            throw UTSError("UniVideoElement.setNativeVideo parameters length error, got ${args.size - 1} parameters")
                        }
                    }
                }
                if (numberEquals(methodId, METHOD_UNI_VIDEO_ELEMENT_PLAY)) {
                    //UniVideoElement#play()
                    if (args.size != 1) {
                        throw UTSError("UniVideoElement.play parameters length error, got ${args.size - 1} parameters")
                    }
                    return@registerUTSMethod (args[0] as UniVideoElement).play()
                }
                if (numberEquals(methodId, METHOD_UNI_VIDEO_ELEMENT_PAUSE)) {
                    //UniVideoElement#pause()
                    if (args.size != 1) {
                        throw UTSError("UniVideoElement.pause parameters length error, got ${args.size - 1} parameters")
                    }
                    return@registerUTSMethod (args[0] as UniVideoElement).pause()
                }
                if (numberEquals(methodId, METHOD_UNI_VIDEO_ELEMENT_SEEK)) {
                    //UniVideoElement#seek(keyTime: Number)
                    if (args.size != 2) {
                        throw UTSError("UniVideoElement.seek parameters length error, got ${args.size - 1} parameters")
                    }
                    return@registerUTSMethod (args[0] as UniVideoElement).seek(args[1] as Number)
                }
                if (numberEquals(methodId, METHOD_UNI_VIDEO_ELEMENT_STOP)) {
                    //UniVideoElement#stop()
                    if (args.size != 1) {
                        throw UTSError("UniVideoElement.stop parameters length error, got ${args.size - 1} parameters")
                    }
                    return@registerUTSMethod (args[0] as UniVideoElement).stop()
                }
                // Same JSON-to-Danmu conversion as the Video branch, so both receivers see
                // identical Danmu objects for the same input.
                if (numberEquals(methodId, METHOD_UNI_VIDEO_ELEMENT_SEND_DANMU)) {
                    //UniVideoElement#sendDanmu(danmu: Danmu)
                    if (args.size != 2) {
                        throw UTSError("UniVideoElement.sendDanmu parameters length error, got ${args.size - 1} parameters")
                    }
                    return@registerUTSMethod (args[0] as UniVideoElement).sendDanmu(createUTSDanmu(args[1] as UTSJSONObject))
                }
                // For UniVideoElement, playbackRate is a method taking the rate rather than a
                // property, so it needs exactly two entries.
                if (numberEquals(methodId, METHOD_UNI_VIDEO_ELEMENT_PLAYBACK_RATE)) {
                    //UniVideoElement#playbackRate(rate: Number)
                    if (args.size != 2) {
                        throw UTSError("UniVideoElement.playbackRate parameters length error, got ${args.size - 1} parameters")
                    }
                    return@registerUTSMethod (args[0] as UniVideoElement).playbackRate(args[1] as Number)
                }
                // Same optional-options handling as Video.requestFullscreen: a missing or null
                // second entry becomes null, and an object is converted through
                // createUTSRequestFullScreenOptions.
                if (numberEquals(methodId, METHOD_UNI_VIDEO_ELEMENT_REQUEST_FULL_SCREEN)) {
                    //UniVideoElement#requestFullScreen(options: RequestFullScreenOptions)
                    when (args.size) {
                        1 -> {
                            return@registerUTSMethod (args[0] as UniVideoElement).requestFullScreen(null)
                        }
                        2 -> {
                            return@registerUTSMethod (args[0] as UniVideoElement).requestFullScreen(if (args[1] != null) {
                                createUTSRequestFullScreenOptions(args[1] as UTSJSONObject)
                            }
                             else {
                                null
                            })
                        }
                        else -> {
                            throw UTSError("UniVideoElement.requestFullScreen parameters length error, got ${args.size - 1} parameters")
                        }
                    }
                }
                if (numberEquals(methodId, METHOD_UNI_VIDEO_ELEMENT_EXIT_FULL_SCREEN)) {
                    //UniVideoElement#exitFullScreen()
                    if (args.size != 1) {
                        throw UTSError("UniVideoElement.exitFullScreen parameters length error, got ${args.size - 1} parameters")
                    }
                    return@registerUTSMethod (args[0] as UniVideoElement).exitFullScreen()
                }
                // A free function, so args[0] is the id string and not a receiver, and the error
                // reports args.size without subtracting one. With one entry no component instance
                // is passed; with two, args[1] may be null or a ComponentPublicInstance. The
                // resulting VideoContext is registered like a constructor's result.
                if (numberEquals(methodId, METHOD_CREATE_VIDEO_CONTEXT)) {
                    //createVideoContext(id: string, componentInstance?: ComponentPublicInstance)
                    when (args.size) {
                        1 -> {
                            return@registerUTSMethod UTSBridge.registerJavaScriptClassInstance(createVideoContext(args[0] as String, null))
                        }
                        2 -> {
                            return@registerUTSMethod UTSBridge.registerJavaScriptClassInstance(createVideoContext(args[0] as String, args[1] as ComponentPublicInstance?))
                        }
                        else -> {
                            throw UTSError("createVideoContext parameters length error, got ${args.size} parameters")
                        }
                    }
                }
                // The VideoContext branches mirror UniVideoElement's: each casts args[0] to
                // VideoContext and applies the same counts and conversions.
                if (numberEquals(methodId, METHOD_VIDEO_CONTEXT_PLAY)) {
                    //VideoContext#play()
                    if (args.size != 1) {
                        throw UTSError("VideoContext.play parameters length error, got ${args.size - 1} parameters")
                    }
                    return@registerUTSMethod (args[0] as VideoContext).play()
                }
                if (numberEquals(methodId, METHOD_VIDEO_CONTEXT_PAUSE)) {
                    //VideoContext#pause()
                    if (args.size != 1) {
                        throw UTSError("VideoContext.pause parameters length error, got ${args.size - 1} parameters")
                    }
                    return@registerUTSMethod (args[0] as VideoContext).pause()
                }
                if (numberEquals(methodId, METHOD_VIDEO_CONTEXT_SEEK)) {
                    //VideoContext#seek(keyTime: Number)
                    if (args.size != 2) {
                        throw UTSError("VideoContext.seek parameters length error, got ${args.size - 1} parameters")
                    }
                    return@registerUTSMethod (args[0] as VideoContext).seek(args[1] as Number)
                }
                if (numberEquals(methodId, METHOD_VIDEO_CONTEXT_STOP)) {
                    //VideoContext#stop()
                    if (args.size != 1) {
                        throw UTSError("VideoContext.stop parameters length error, got ${args.size - 1} parameters")
                    }
                    return@registerUTSMethod (args[0] as VideoContext).stop()
                }
                if (numberEquals(methodId, METHOD_VIDEO_CONTEXT_SEND_DANMU)) {
                    //VideoContext#sendDanmu(danmu: Danmu)
                    if (args.size != 2) {
                        throw UTSError("VideoContext.sendDanmu parameters length error, got ${args.size - 1} parameters")
                    }
                    return@registerUTSMethod (args[0] as VideoContext).sendDanmu(createUTSDanmu(args[1] as UTSJSONObject))
                }
                if (numberEquals(methodId, METHOD_VIDEO_CONTEXT_PLAYBACK_RATE)) {
                    //VideoContext#playbackRate(rate: Number)
                    if (args.size != 2) {
                        throw UTSError("VideoContext.playbackRate parameters length error, got ${args.size - 1} parameters")
                    }
                    return@registerUTSMethod (args[0] as VideoContext).playbackRate(args[1] as Number)
                }
                // Optional options again: [context] and [context, null] both pass null, while an
                // object is converted to RequestFullScreenOptions first.
                if (numberEquals(methodId, METHOD_VIDEO_CONTEXT_REQUEST_FULL_SCREEN)) {
                    //VideoContext#requestFullScreen(options: RequestFullScreenOptions)
                    when (args.size) {
                        1 -> {
                            return@registerUTSMethod (args[0] as VideoContext).requestFullScreen(null)
                        }
                        2 -> {
                            return@registerUTSMethod (args[0] as VideoContext).requestFullScreen(if (args[1] != null) {
                                createUTSRequestFullScreenOptions(args[1] as UTSJSONObject)
                            }
                             else {
                                null
                            })
                        }
                        else -> {
                            throw UTSError("VideoContext.requestFullScreen parameters length error, got ${args.size - 1} parameters")
                        }
                    }
                }
                if (numberEquals(methodId, METHOD_VIDEO_CONTEXT_EXIT_FULL_SCREEN)) {
                    //VideoContext#exitFullScreen()
                    if (args.size != 1) {
                        throw UTSError("VideoContext.exitFullScreen parameters length error, got ${args.size - 1} parameters")
                    }
                    return@registerUTSMethod (args[0] as VideoContext).exitFullScreen()
                }
                // Reached only when no constant matched. For example, id 71 produces "methodId 71
                // not found in module _uni-video", with the id printed in base 10.
                throw UTSError("methodId ${methodId.toString(10)} not found in module _uni-video")
            }
        }
    }
}
