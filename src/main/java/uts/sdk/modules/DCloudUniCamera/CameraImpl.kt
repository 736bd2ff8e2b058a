/*
 * Drives one camera for a page through CameraX, bound to this object's own lifecycle, with a
 * MediaRecorder for video. getCameraPreviewView creates the PreviewView and picks the lens.
 * startCamera waits for the camera provider, then bindCamera binds preview, still capture and
 * analysis together and reports "initdone" or "stop" through callbacks set beforehand. The lens,
 * frame-size and photo-resolution setters rebind only while a camera is bound, while flash and
 * zoom act on the live camera. Results go out as ICallBack calls with an event name and a value,
 * and files are written to a "uni-camera" folder in the app cache.
 */
package uts.sdk.modules.DCloudUniCamera

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.util.Size
import android.view.View
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import java.io.File
import java.io.FileOutputStream

/** One camera shown on a page: CameraX's preview, photo capture and frame analysis, and a MediaRecorder for video. */
class CameraImpl(private val activity: Activity) : LifecycleOwner {
    /**
     * Being its own LifecycleOwner lets this object control the use cases: RESUMED in bindCamera
     * lets CameraX run them, and CREATED in stopCamera stops them.
     */
    private val lifecycleRegistry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = lifecycleRegistry

    var cameraSelector: CameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
    /**
     * flash takes "on", "off" or "torch", any other value meaning auto; frameSize takes "small" or
     * "large" and photoResolution takes "low", "high" or "original", with anything else giving the
     * middle size.
     */
    internal var flash = "auto"
    internal var frameSize = "medium"
    internal var photoResolution = "medium"
    private var previewView: PreviewView? = null
    private var camera: Camera? = null
    private var imageCapture: ImageCapture? = null
    private var imageAnalysis: ImageAnalysis? = null
    /**
     * This is kept so that each bindCamera can attach the analyzer to the new ImageAnalysis.
     */
    private var analysisCallback: ICallBack? = null
    private var stopCallBack: ICallBack? = null
    private var initDoneCallBack: ICallBack? = null
    private var recorder: MediaRecorder? = null
    private var videoFile: File? = null
    /**
     * This is built in startRecord with the timeout in milliseconds and cancelled in stopRecord.
     */
    private var recordTimer: CameraImplStartRecordClosure1x2x1? = null
    private var recordTimeoutCallback: ICallBack? = null

    /**
     * Returns null once the activity is finishing or destroyed. Otherwise the same PreviewView is
     * reused, so a later call only changes the lens, which takes effect at the next bind.
     */
    fun getCameraPreviewView(position: String): View? {
        if (activity.isFinishing || activity.isDestroyed) return null
        cameraSelector = selectorOf(position)
        return previewView ?: PreviewView(activity, null).also { previewView = it }
    }

    private fun selectorOf(position: String) = if (position == "front") CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA

    /** Once the camera provider is ready: "initdone" with the selected camera's max zoom, or "stop" with why not. */
    fun startCamera() {
        val future = ProcessCameraProvider.getInstance(activity)
        // The listener runs on the main executor once the provider future has completed, so get()
        // there returns without waiting.
        future.addListener({ bindCamera(future.get()) }, activity.mainExecutor)
    }

    /** Binds preview, capture and analysis to the selected camera. */
    private fun bindCamera(provider: ProcessCameraProvider) {
        // Unbinding first lets a rebind replace the earlier use cases with the new ones.
        provider.unbindAll()
        lifecycleRegistry.currentState = Lifecycle.State.RESUMED
        val preview = Preview.Builder().build()
        // The preview gets a surface only if getCameraPreviewView ran before binding.
        previewView?.let { preview.setSurfaceProvider(it.surfaceProvider) }
        // "original" maps to null, so no target resolution is set and CameraX chooses one.
        imageCapture = ImageCapture.Builder().apply { photoSizeOf(photoResolution)?.let { setTargetResolution(it) } }.setFlashMode(flashModeOf(flash)).build()
        imageAnalysis = ImageAnalysis.Builder().setTargetResolution(frameSizeOf(frameSize)).build()
        // This reattaches analysis started earlier, including analysis started before the first
        // bind.
        analysisCallback?.let { startAnalysis(it) }
        // On failure the method returns before assigning camera and before sending initdone, and
        // "stop" carries the exception's message or the text for that code.
        camera = try {
            provider.bindToLifecycle(this, cameraSelector, preview, imageCapture, imageAnalysis)
        } catch (e: Exception) {
            stopCallBack?.callback("stop", e.message ?: CameraErrorCodes[2003006])
            return
        }
        // Torch is not a capture flash mode (flashModeOf maps it to off), so it is switched on
        // separately after binding.
        if (flash == "torch") camera?.cameraControl?.enableTorch(true)
        initDoneCallBack?.callback("initdone", camera!!.cameraInfo.zoomState.value!!.maxZoomRatio)
    }

    fun stopCamera() {
        // A recording in progress is finished first, as type 0 with no callbacks.
        if (recorder != null) stopRecord(0, null, null)
        // get() waits for the provider if its future has not completed yet.
        ProcessCameraProvider.getInstance(activity).get().unbindAll()
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
        // With camera null, rebind, setZoom and startRecord do nothing or fail until startCamera
        // runs again.
        camera = null
    }

    /**
     * When nothing is bound, new settings are only stored, and the next bindCamera uses them.
     */
    private fun rebind() {
        if (camera != null) bindCamera(ProcessCameraProvider.getInstance(activity).get())
    }

    fun switchCamera(position: String) {
        cameraSelector = selectorOf(position)
        rebind()
    }

    fun setFlash(flash: String) {
        this.flash = flash
        // This updates the existing capture without rebinding; enableTorch(false) for every value
        // except "torch" turns off a torch that was left on.
        imageCapture?.flashMode = flashModeOf(flash)
        camera?.cameraControl?.enableTorch(flash == "torch")
    }

    private fun flashModeOf(flash: String) = when (flash) {
        "on" -> ImageCapture.FLASH_MODE_ON
        "off", "torch" -> ImageCapture.FLASH_MODE_OFF
        else -> ImageCapture.FLASH_MODE_AUTO
    }

    fun setFrameSize(size: String) {
        frameSize = size
        rebind()
    }

    /**
     * Sizes are given portrait-first: width 480 and height 640 for "small".
     */
    private fun frameSizeOf(size: String) = when (size) {
        "small" -> Size(480, 640)
        "large" -> Size(1080, 1920)
        else -> Size(720, 1280)
    }

    fun setPhotoResolution(resolution: String) {
        photoResolution = resolution
        rebind()
    }

    private fun photoSizeOf(resolution: String) = when (resolution) {
        "low" -> Size(480, 640)
        "high" -> Size(1080, 1920)
        "original" -> null
        else -> Size(720, 1280)
    }

    /**
     * The request is clamped to the camera's range, so asking for 10 with a maximum of 8 sets 8.
     * Without a bound camera or zoom state, nothing happens.
     */
    fun setZoom(zoom: Number) {
        val state = camera?.cameraInfo?.zoomState?.value ?: return
        camera!!.cameraControl.setZoomRatio(zoom.toFloat().coerceIn(state.minZoomRatio, state.maxZoomRatio))
    }

    fun getCurrentZoom(): Number = camera?.cameraInfo?.zoomState?.value?.zoomRatio ?: 1

    /** Each analysed frame (an ImageProxy) goes to [callback] as ("analysis", frame). */
    fun startAnalysis(callback: ICallBack) {
        // The analyzer runs on the main thread and passes the ImageProxy on. Under CameraX's
        // default strategy, no further frames arrive until the receiver closes this one.
        analysisCallback = callback
        imageAnalysis?.setAnalyzer(activity.mainExecutor) { image -> callback.callback("analysis", image) }
    }

    fun stopAnalysis() {
        analysisCallback = null
        imageAnalysis?.clearAnalyzer()
    }

    fun setStopCallBack(callback: ICallBack) {
        stopCallBack = callback
    }

    fun setInitDoneCallBack(callback: ICallBack) {
        initDoneCallBack = callback
    }

    /** success ("takephotosuccess", the JPEG's path) or fail ("takephotofail", why). */
    fun takePhoto(quality: String?, selfieMirror: Boolean, success: ICallBack?, fail: ICallBack?) {
        // Before the first bind there is no capture use case, so the call fails at once with that
        // code's text.
        val capture = imageCapture
        if (capture == null) {
            fail?.callback("takephotofail", CameraErrorCodes[2003004])
            return
        }
        // The capture result is handled on the main executor by CameraImplTakePhotoClosure, which
        // receives the mirror flag, the quality and both callbacks.
        capture.takePicture(activity.mainExecutor, CameraImplTakePhotoClosure(selfieMirror, this, quality, success, fail))
    }

    /**
     * preScale(-1, 1) flips the image left to right into a new bitmap, leaving the input
     * unchanged.
     */
    fun mirrorBitmap(bitmap: Bitmap): Bitmap =
        Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { preScale(-1f, 1f) }, true)

    /**
     * mkdirs runs on every call, so the folder is recreated if the cache has been cleared.
     */
    private fun outputDir() = File(activity.cacheDir, "uni-camera").apply { mkdirs() }

    fun getPicFile(): File = File(outputDir(), "IMG_" + System.currentTimeMillis() + ".jpg")

    /**
     * null or any other name gives 75.
     */
    fun getJpegQuality(quality: String?): Int = when (quality) {
        "original" -> 100
        "high" -> 90
        "low" -> 50
        else -> 75
    }

    fun compressAndSaveBitmap(bitmap: Bitmap, quality: Int, file: File) {
        // use closes the stream even when compress throws.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
    }

    /** Records the camera with the microphone until stopRecord, or [timeout] seconds (then "timeout" to [timeoutCallback]). */
    fun startRecord(timeout: Number?, success: ICallBack?, fail: ICallBack?, timeoutCallback: ICallBack?) {
        // This fails when no camera is bound or a recording is already running; here the code is
        // passed as a number, not as text.
        if (camera == null || recorder != null) {
            fail?.callback("startrecordfail", 2003008)
            return
        }
        val file = File(outputDir(), "VID_" + System.currentTimeMillis() + ".mp4")
        val mediaRecorder = MediaRecorder(activity)
        try {
            // MediaRecorder needs this order: sources, then output format, then encoders and file,
            // then prepare, then start.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE)
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mediaRecorder.setOutputFile(file.absolutePath)
            mediaRecorder.prepare()
            mediaRecorder.start()
        } catch (e: Exception) {
            // The recorder is released and no fields are set, so a later start can try again from
            // a clean state.
            mediaRecorder.release()
            fail?.callback("startrecordfail", 2003008)
            return
        }
        recorder = mediaRecorder
        videoFile = file
        recordTimeoutCallback = timeoutCallback
        // The timeout defaults to 30 s; a timeout of 10 gives 10000 ms.
        recordTimer = CameraImplStartRecordClosure1x2x1(this, (timeout ?: 30).toLong() * 1000).also { it.start() }
        success?.callback("startrecordsuccess", file.absolutePath)
    }

    /** Ends the recording: [type] 1 is its timeout (the result goes to the timeout callback), else a stop asked for. */
    fun stopRecord(type: Int, success: ICallBack?, fail: ICallBack?) {
        // The recorder and file are read into locals and the fields cleared before stopping, so a
        // second stop, or one from the timer, finds no recording.
        val mediaRecorder = recorder
        val file = videoFile
        if (mediaRecorder == null || file == null) {
            fail?.callback("stoprecordfail", 2003007)
            return
        }
        recordTimer?.cancel()
        recorder = null
        videoFile = null
        try {
            // MediaRecorder.stop throws a RuntimeException when no valid media was recorded, for
            // example right after start; the fields are already cleared by then.
            mediaRecorder.stop()
        } catch (e: RuntimeException) {
            mediaRecorder.release()
            fail?.callback("stoprecordfail", 2003008)
            return
        }
        mediaRecorder.release()
        // thumb is null when no frame could be read.
        val thumb = videoThumb(file)
        // Type 1 sends a timeout result to the callback stored at start; every other type goes to
        // success.
        if (type == 1) {
            recordTimeoutCallback?.callback("timeout", CameraContextStartRecordTimeoutResult(thumb, file.absolutePath))
        } else {
            success?.callback("stoprecordsuccess", CameraContextStopRecordResult(thumb, file.absolutePath))
        }
    }

    private fun videoThumb(video: File): String? {
        val frame = try {
            // getFrameAtTime() with no argument returns some frame of the video; an exception or
            // no frame gives a null thumbnail.
            MediaMetadataRetriever().run { setDataSource(video.absolutePath); getFrameAtTime().also { release() } }
        } catch (e: Exception) {
            null
        } ?: return null
        // VID_123.mp4 gets VID_123.jpg in the same folder, saved at quality 80.
        val thumb = File(outputDir(), video.nameWithoutExtension + ".jpg")
        compressAndSaveBitmap(frame, 80, thumb)
        return thumb.absolutePath
    }
}
