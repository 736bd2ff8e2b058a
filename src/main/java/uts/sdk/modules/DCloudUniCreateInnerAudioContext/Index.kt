/*
 * Provides the inner audio API on Android's MediaPlayer. setInnerAudioOption stores app-wide
 * options and can switch the speakerphone. createInnerAudioContext makes an InnerAudioContext
 * whose src setter loads the source asynchronously; a play requested before preparation is
 * deferred until the prepared listener runs. Player callbacks become named events dispatched to
 * listener lists that the on/off methods manage, and a main-thread ticker emits timeUpdate while
 * playing. Times are seconds at the API and milliseconds at MediaPlayer.
 */
package uts.sdk.modules.DCloudUniCreateInnerAudioContext

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import io.dcloud.uniapp.IUniError
import io.dcloud.uniapp.UniError
import io.dcloud.uniappxv.UniResource
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject
import io.dcloud.uts._uO

interface ICreateInnerAudioContextFail : IUniError

/**
 * CreateInnerAudioContextFailImpl looks up its message here, and a code not in the table gets
 * "unknown error".
 */
val InnerAudioErrorCodes: Map<Int, String> = mapOf(
    1107601 to "system error",
    1107602 to "network error",
    1107603 to "file error",
    1107604 to "format error",
    1107605 to "unknown error",
    1107609 to "empty src",
)

/**
 * The code is looked up as an Int, so 1107609 gives "empty src".
 */
open class CreateInnerAudioContextFailImpl(errCode: Number) :
    UniError("uni-createInnerAudioContext", errCode, InnerAudioErrorCodes[errCode.toInt()] ?: "unknown error"), ICreateInnerAudioContextFail

open class SetInnerAudioOptionSuccess(open var errMsg: String) : UTSObject()

open class SetInnerAudioOptionOptions(
    open var mixWithOther: Boolean?, open var speakerOn: Boolean?, open var obeyMuteSwitch: Boolean?,
    open var success: ((result: SetInnerAudioOptionSuccess) -> Unit)?, open var fail: ((result: ICreateInnerAudioContextFail) -> Unit)?,
    open var complete: ((result: Any) -> Unit)?,
) : UTSObject()

/** The app-wide audio options: whether to take the audio focus from other apps, and the speaker. */
internal object InnerAudioOption {
    /**
     * These are stored for the app; of the three, only speakerOn acts on the system here.
     */
    var mixWithOther = true
    var speakerOn = true
    var obeyMuteSwitch = true
}

/**
 * Only the options that are given overwrite stored values. success and complete both receive the
 * same result, and fail is never called.
 */
val setInnerAudioOption = fun(options: SetInnerAudioOptionOptions) {
    options.mixWithOther?.let { InnerAudioOption.mixWithOther = it }
    options.obeyMuteSwitch?.let { InnerAudioOption.obeyMuteSwitch = it }
    options.speakerOn?.let {
        InnerAudioOption.speakerOn = it
        val am = UTSAndroid.getAppContext().getSystemService(android.content.Context.AUDIO_SERVICE) as AudioManager
        // This switches the device speakerphone through the app's AudioManager, not just for this
        // player.
        @Suppress("DEPRECATION")
        am.isSpeakerphoneOn = it
    }
    val res = SetInnerAudioOptionSuccess("setInnerAudioOption:ok")
    options.success?.invoke(res)
    options.complete?.invoke(res)
}

/** An audio player over MediaPlayer; times are in seconds, events as the JS side names them. */
open class InnerAudioContext {
    /**
     * Each context owns one MediaPlayer, released in destroy.
     */
    private val player = MediaPlayer()
    private val main = Handler(Looper.getMainLooper())
    private val listeners = HashMap<String, MutableList<Any>>()
    /**
     * Seeking, position and speed calls check prepared, because MediaPlayer rejects them before
     * preparation with IllegalStateException.
     */
    private var prepared = false
    /**
     * This records a play requested before preparation; the prepared listener honours it, and
     * pause and stop clear it.
     */
    private var playWhenReady = false
    private var destroyed = false

    /** Seconds; known once the source is ready. */
    open var duration: Number = 0
    /**
     * The position comes from milliseconds, so 12500 ms reads as 12.5; assigning the property
     * seeks.
     */
    open var currentTime: Number
        get() = if (prepared) player.currentPosition / 1000.0 else 0
        set(value) = seek(value)
    open var paused: Boolean = true
    /**
     * Every assignment reloads, even when the value is the same.
     */
    open var src: String = ""
        set(value) {
            field = value
            load(value)
        }
    open var startTime: Number = 0
    open var buffered: Number = 0
    open var autoplay: Boolean = false
    open var loop: Boolean = false
        set(value) {
            field = value
            player.isLooping = value
        }
    open var obeyMuteSwitch: Boolean = true
    open var volume: Number = 1
        set(value) {
            field = value
            player.setVolume(value.toFloat(), value.toFloat())
        }
    /**
     * The rate takes effect at once only when prepared; otherwise the prepared listener applies it
     * if it is not 1.
     */
    open var playbackRate: Number? = 1
        set(value) {
            field = value
            if (prepared && value != null) applyRate(value)
        }
    open var cache: Boolean = true

    /**
     * The ticker reposts itself every 250 ms and stops by itself on its first run after paused
     * turns true or the context is destroyed.
     */
    private val ticker = object : Runnable {
        override fun run() {
            if (!paused && !destroyed) {
                emit("timeUpdate", _uO())
                main.postDelayed(this, 250)
            }
        }
    }

    init {
        player.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
        // Rate and start position are applied before canplay and play, so playback begins at
        // startTime at the chosen speed; 185000 ms gives a duration of 185.0.
        player.setOnPreparedListener {
            prepared = true
            duration = player.duration / 1000.0
            playbackRate?.let { r -> if (r.toDouble() != 1.0) applyRate(r) }
            if (startTime.toDouble() > 0) player.seekTo((startTime.toDouble() * 1000).toInt())
            emit("canplay", _uO())
            if (autoplay || playWhenReady) play()
        }
        player.setOnCompletionListener {
            // A looping player starts over at completion, so no ended is emitted for it.
            if (!player.isLooping) {
                paused = true
                emit("ended", _uO())
            }
        }
        player.setOnSeekCompleteListener { emit("seeked", _uO()) }
        // A 200 s source that is 40% buffered gives buffered = 80.
        player.setOnBufferingUpdateListener { _, percent -> buffered = duration.toDouble() * percent / 100 }
        // Returning false leaves the info unhandled.
        player.setOnInfoListener { _, what, _ ->
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) emit("waiting", _uO())
            false
        }
        player.setOnErrorListener { _, what, extra ->
            paused = true
            // extra is checked before what, so what=UNKNOWN with extra=IO gives the file error
            // 1107603.
            val code = when {
                extra == MediaPlayer.MEDIA_ERROR_IO -> 1107603
                extra == MediaPlayer.MEDIA_ERROR_MALFORMED || extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED -> 1107604
                extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT -> 1107602
                what == MediaPlayer.MEDIA_ERROR_SERVER_DIED -> 1107601
                else -> 1107605
            }
            emit("error", CreateInnerAudioContextFailImpl(code))
            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener.
            true
        }
    }

    private fun applyRate(rate: Number) {
        // The playing state is read before the speed change, so only a player that was paused is
        // paused again afterwards.
        val playing = player.isPlaying
        player.playbackParams = player.playbackParams.setSpeed(rate.toFloat())
        // setting a speed starts a paused player
        if (!playing && player.isPlaying) player.pause()
    }

    private fun load(value: String) {
        // reset() returns the player to its idle state and drops looping, so looping is set again;
        // prepared goes false first so that calls during loading wait.
        prepared = false
        player.reset()
        player.isLooping = loop
        if (value.isEmpty()) {
            emit("error", CreateInnerAudioContextFailImpl(1107609))
            return
        }
        try {
            val path = if (value.startsWith("http://") || value.startsWith("https://")) value else UTSAndroid.convert2AbsFullPath(value).removePrefix("file://")
            UniResource.openAssetFd(path)?.use { player.setDataSource(it) } ?: player.setDataSource(path)
            // prepareAsync returns at once; readiness comes through the prepared listener and
            // failures through the error listener.
            player.prepareAsync()
        } catch (e: Exception) {
            // A failure while setting the data source is reported as a file error.
            emit("error", CreateInnerAudioContextFailImpl(1107603))
        }
    }

    open fun play() {
        // Play is ignored after destroy; before preparation it is only noted.
        if (destroyed) return
        if (!prepared) {
            playWhenReady = true
            return
        }
        playWhenReady = false
        player.start()
        paused = false
        emit("play", _uO())
        // Removing the ticker before posting it means repeated play calls never run two tickers.
        main.removeCallbacks(ticker)
        main.post(ticker)
    }

    open fun pause() {
        // Before preparation this only cancels a pending play; pause is emitted only when the
        // state actually changes.
        playWhenReady = false
        if (prepared && player.isPlaying) player.pause()
        if (!paused) {
            paused = true
            emit("pause", _uO())
        }
    }

    open fun stop() {
        playWhenReady = false
        // Pausing and seeking back to startTime leaves the player prepared, whereas
        // MediaPlayer.stop would need a new preparation; the stop event is always emitted.
        if (prepared) {
            if (player.isPlaying) player.pause()
            player.seekTo((startTime.toDouble() * 1000).toInt())
        }
        paused = true
        emit("stop", _uO())
    }

    /** Moves to [position] seconds. */
    open fun seek(position: Number) {
        // A seek before preparation is dropped; seeking is emitted now and seeked when the player
        // finishes, and 3.25 s becomes 3250 ms.
        if (!prepared) return
        emit("seeking", _uO())
        player.seekTo((position.toDouble() * 1000).toInt())
    }

    open fun destroy() {
        // The destroyed flag blocks play and ends the ticker, and after release the player must
        // not be used.
        destroyed = true
        main.removeCallbacks(ticker)
        listeners.clear()
        player.release()
    }

    /**
     * Listeners are iterated over a copy, so one may call off while being called.
     */
    private fun emit(event: String, arg: Any) {
        @Suppress("UNCHECKED_CAST")
        listeners[event]?.toList()?.forEach { (it as (Any) -> Unit)(arg) }
    }

    private fun on(event: String, callback: Any) {
        // Adding the same callback twice stores it twice; off removes one entry per call.
        listeners.getOrPut(event) { ArrayList() }.add(callback)
    }

    private fun off(event: String, callback: Any?) {
        // A null callback removes every listener of that event.
        if (callback == null) listeners.remove(event) else listeners[event]?.remove(callback)
    }

    /**
     * Each on/off pair just adds to or removes from the list under its event name.
     */
    open fun onCanplay(callback: (result: Any) -> Unit) = on("canplay", callback)
    open fun onPlay(callback: (result: Any) -> Unit) = on("play", callback)
    open fun onPause(callback: (result: Any) -> Unit) = on("pause", callback)
    open fun onStop(callback: (result: Any) -> Unit) = on("stop", callback)
    open fun onEnded(callback: (result: Any) -> Unit) = on("ended", callback)
    open fun onTimeUpdate(callback: (result: Any) -> Unit) = on("timeUpdate", callback)
    open fun onError(callback: (result: ICreateInnerAudioContextFail) -> Unit) = on("error", callback)
    open fun onWaiting(callback: (result: Any) -> Unit) = on("waiting", callback)
    open fun onSeeking(callback: (result: Any) -> Unit) = on("seeking", callback)
    open fun onSeeked(callback: (result: Any) -> Unit) = on("seeked", callback)
    open fun offCanplay(callback: ((result: Any) -> Unit)?) = off("canplay", callback)
    open fun offPlay(callback: ((result: Any) -> Unit)?) = off("play", callback)
    open fun offPause(callback: ((result: Any) -> Unit)?) = off("pause", callback)
    open fun offStop(callback: ((result: Any) -> Unit)?) = off("stop", callback)
    open fun offEnded(callback: ((result: Any) -> Unit)?) = off("ended", callback)
    open fun offTimeUpdate(callback: ((result: Any) -> Unit)?) = off("timeUpdate", callback)
    open fun offError(callback: ((result: ICreateInnerAudioContextFail) -> Unit)?) = off("error", callback)
    open fun offWaiting(callback: ((result: Any) -> Unit)?) = off("waiting", callback)
    open fun offSeeking(callback: ((result: Any) -> Unit)?) = off("seeking", callback)
    open fun offSeeked(callback: ((result: Any) -> Unit)?) = off("seeked", callback)
}

/**
 * Each call creates an independent player with its own listeners.
 */
val createInnerAudioContext = fun(): InnerAudioContext = InnerAudioContext()
