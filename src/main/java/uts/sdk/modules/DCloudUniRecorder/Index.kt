/*
 * Records microphone audio to a file under the cache directory through one lazily created
 * RecorderManager. start chooses the container and encoder from the format, starts MediaRecorder,
 * takes transient audio focus and schedules an automatic stop. pause and resume track the
 * remaining time so the automatic stop counts only recording time. stop releases the recorder and
 * reports the file path. Failures are never thrown: they go to the onError listener with a code
 * from RecorderErrorCodes. Each on/off pair keeps one callback, and a new registration replaces
 * the old one.
 */
package uts.sdk.modules.DCloudUniRecorder

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import io.dcloud.uniapp.IUniError
import io.dcloud.uniapp.UniError
import io.dcloud.uniappxv.HostEngine
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSObject
import io.dcloud.uts._uO
import java.io.File

interface IRecorderManagerFail : IUniError

val RecorderErrorCodes: Map<Int, String> = mapOf(
    1107501 to "record permission denied",
    1107502 to "format not supported",
    1107503 to "recorder is already recording",
    1107504 to "recorder is not recording",
    1107505 to "recorder failed",
)

/**
 * The message is the given one if any, otherwise the table text, otherwise "unknown error".
 */
open class RecorderManagerFailImpl(errCode: Number, message: String? = null) :
    UniError("uni-recorder", errCode, message ?: RecorderErrorCodes[errCode.toInt()] ?: "unknown error"), IRecorderManagerFail

open class RecorderManagerStartOptions(
    open var duration: Number? = null, open var sampleRate: Number? = null, open var numberOfChannels: Number? = null,
    open var encodeBitRate: Number? = null, open var format: String? = null, open var frameSize: Number? = null,
) : UTSObject()

open class RecorderManagerOnStopResult(open var tempFilePath: String) : UTSObject()

/** The app's one audio recorder over MediaRecorder (microphone); the recording goes to a temp file. */
open class RecorderManager {
    /**
     * A non-null recorder marks an open session, whether recording or paused; every method checks
     * it first.
     */
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var paused = false
    /**
     * The milliseconds left before the automatic stop; startedAt is the uptime at which the
     * current running stretch began.
     */
    private var remaining = 0L
    private var startedAt = 0L
    private val main = Handler(Looper.getMainLooper())
    /**
     * Posted on the main handler, so the automatic stop runs on the main thread.
     */
    private val autoStop = Runnable { stop() }
    private var onStart: ((Any) -> Any?)? = null
    private var onPause: ((Any) -> Any?)? = null
    private var onResume: ((Any) -> Any?)? = null
    private var onStop: ((RecorderManagerOnStopResult) -> Any?)? = null
    private var onFrameRecorded: ((Any) -> Any?)? = null
    private var onError: ((IRecorderManagerFail) -> Any?)? = null
    private var onInterruptionBegin: ((Any) -> Any?)? = null
    private var onInterruptionEnd: ((Any) -> Any?)? = null

    // another app taking the audio focus interrupts the recording
    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        when {
            // Negative focus changes are losses, and they pause only a running recording. On a
            // later gain, the code reports the interruption end but the recording stays paused
            // until resume is called.
            change < 0 && recorder != null && !paused -> {
                pause()
                onInterruptionBegin?.invoke(_uO())
            }
            change == AudioManager.AUDIOFOCUS_GAIN && recorder != null -> onInterruptionEnd?.invoke(_uO())
        }
    }

    private val context: Context get() = UTSAndroid.getAppContext()

    private fun audioManager() = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * With no onError listener registered, the error is dropped.
     */
    private fun error(code: Int, message: String? = null) {
        onError?.invoke(RecorderManagerFailImpl(code, message))
    }

    open fun start(options: RecorderManagerStartOptions) {
        // A second start during an open session fails with 1107503 and leaves that session
        // untouched.
        if (recorder != null) return error(1107503)
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return error(1107501)
        // The format defaults to aac and is matched case-insensitively; "m4a" and "mp4" share
        // MPEG_4, and an unknown name fails with 1107502.
        val format = (options.format ?: "aac").lowercase()
        // container and encoder by format
        val (outputFormat, encoder) = when (format) {
            "aac" -> MediaRecorder.OutputFormat.AAC_ADTS to MediaRecorder.AudioEncoder.AAC
            "m4a", "mp4" -> MediaRecorder.OutputFormat.MPEG_4 to MediaRecorder.AudioEncoder.AAC
            "amr" -> MediaRecorder.OutputFormat.AMR_NB to MediaRecorder.AudioEncoder.AMR_NB
            "3gp" -> MediaRecorder.OutputFormat.THREE_GPP to MediaRecorder.AudioEncoder.AMR_NB
            else -> return error(1107502, "format $format not supported")
        }
        // The file is named by the current milliseconds plus the format, e.g. "<millis>.m4a", in a
        // uni-recorder folder that is created when needed.
        val cache = HostEngine.currentApp?.environment?.cacheDir ?: context.cacheDir.path
        val out = File(File(cache, "uni-recorder").apply { mkdirs() }, "${System.currentTimeMillis()}.$format")
        @Suppress("DEPRECATION")
        val r = MediaRecorder()
        // MediaRecorder needs the source and output format set before the encoder and the options,
        // and prepare before start. Any failure releases the recorder and reports 1107505, so no
        // session opens.
        try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(outputFormat)
            r.setAudioEncoder(encoder)
            options.sampleRate?.let { r.setAudioSamplingRate(it.toInt()) }
            options.numberOfChannels?.let { r.setAudioChannels(it.toInt()) }
            options.encodeBitRate?.let { r.setAudioEncodingBitRate(it.toInt()) }
            r.setOutputFile(out.path)
            r.prepare()
            r.start()
        } catch (e: Exception) {
            r.release()
            return error(1107505, e.message)
        }
        // The session state is set only after recording has actually started.
        recorder = r
        file = out
        paused = false
        @Suppress("DEPRECATION")
        audioManager().requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        // duration in ms: 60 s unless given, at most 10 minutes
        remaining = (options.duration?.toLong() ?: 60000L).coerceIn(1L, 600000L)
        startedAt = SystemClock.uptimeMillis()
        // The duration is clamped to 1 ms to 10 minutes, so 0 becomes 1 and 900000 becomes 600000.
        main.postDelayed(autoStop, remaining)
        onStart?.invoke(_uO())
    }

    open fun pause() {
        val r = recorder ?: return error(1107504)
        // A second pause is a no-op and sends no event.
        if (paused) return
        r.pause()
        main.removeCallbacks(autoStop)
        // The elapsed stretch is subtracted: 60000 remaining, paused after 20000, leaves 40000,
        // and resume reschedules for that.
        remaining -= SystemClock.uptimeMillis() - startedAt
        paused = true
        onPause?.invoke(_uO())
    }

    open fun resume() {
        val r = recorder ?: return error(1107504)
        if (!paused) return
        r.resume()
        startedAt = SystemClock.uptimeMillis()
        main.postDelayed(autoStop, remaining)
        paused = false
        onResume?.invoke(_uO())
    }

    open fun stop() {
        val r = recorder ?: return error(1107504)
        // The timer is cancelled and the recorder cleared before stopping, so a failing stop still
        // ends the session; that failure reports 1107505 instead of onStop.
        main.removeCallbacks(autoStop)
        recorder = null
        @Suppress("DEPRECATION")
        audioManager().abandonAudioFocus(focusListener)
        try {
            r.stop()
        } catch (e: Exception) {
            r.release()
            return error(1107505, e.message)
        }
        r.release()
        // file is always set together with recorder in start, so it is present whenever a session
        // existed.
        onStop?.invoke(RecorderManagerOnStopResult(file!!.path))
    }

    /**
     * Each on method overwrites its slot and each off method clears it; only one listener per
     * event is kept.
     */
    open fun onStart(callback: (result: Any) -> Any?) { onStart = callback }
    open fun offStart() { onStart = null }
    open fun onPause(callback: (result: Any) -> Any?) { onPause = callback }
    open fun offPause() { onPause = null }
    open fun onResume(callback: (result: Any) -> Any?) { onResume = callback }
    open fun offResume() { onResume = null }
    open fun onStop(callback: (result: RecorderManagerOnStopResult) -> Any?) { onStop = callback }
    open fun offStop() { onStop = null }
    /** MediaRecorder writes the encoded audio to its file and hands out no frames. */
    open fun onFrameRecorded(callback: (result: Any) -> Any?) { onFrameRecorded = callback }
    open fun offFrameRecorded() { onFrameRecorded = null }
    open fun onError(callback: (result: IRecorderManagerFail) -> Any?) { onError = callback }
    open fun offError() { onError = null }
    open fun onInterruptionBegin(callback: (result: Any) -> Any?) { onInterruptionBegin = callback }
    open fun offInterruptionBegin() { onInterruptionBegin = null }
    open fun onInterruptionEnd(callback: (result: Any) -> Any?) { onInterruptionEnd = callback }
    open fun offInterruptionEnd() { onInterruptionEnd = null }
}

/**
 * Created on first use; getRecorderManager returns the same instance every time.
 */
private val recorderManager by lazy { RecorderManager() }

val getRecorderManager: () -> RecorderManager = { recorderManager }
