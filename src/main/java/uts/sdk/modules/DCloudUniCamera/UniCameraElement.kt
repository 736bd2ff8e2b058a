/*
 * A camera element that forwards the camera context's calls to its camera implementation and turns
 * the results into the context's success, fail and complete callbacks. A call made before
 * setCamera fails with code 2003004, a failed photo with 2003003, and recording errors pass on the
 * code the camera gives. Frames reach the frame callback only after setFrameCallback and
 * startOnFrame, and recording first asks for the microphone.
 */
package uts.sdk.modules.DCloudUniCamera

import androidx.camera.core.ImageProxy
import io.dcloud.uniappxv.runtime.UniViewElementImpl
import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts._uA
import java.nio.ByteBuffer

/** The `camera` element: holds the native view the camera shows in, and answers the camera context's calls. */
open class UniCameraElement : UniViewElementImpl() {
	public override var tagName: String = "CAMERA"
	public override var nodeName: String = "CAMERA"
	var cameraImpl: CameraImpl? = null
	private var frameCallback: ((data: CameraContextOnCameraFrame) -> Unit)? = null

	fun setCamera(camera: CameraImpl) {
		cameraImpl = camera
	}

	fun setZoom(zoom: Number) {
		cameraImpl?.setZoom(zoom)
	}

	/**
	 * With no camera, the zoom reads as 1.
	 */
	fun getCurrentZoom(): Number = cameraImpl?.getCurrentZoom() ?: 1

	fun setFrameCallback(callback: (data: CameraContextOnCameraFrame) -> Unit) {
		frameCallback = callback
	}

	/** Each frame to the frame callback as RGBA pixels. */
	fun startOnFrame() {
		startAnalysis { image ->
			val bitmap = image.toBitmap()
			// The proxy is closed as soon as the bitmap is made, releasing the frame back to the
			// camera before the copy and the callback run.
			image.close()
			val pixels = ByteBuffer.allocate(bitmap.byteCount)
			bitmap.copyPixelsToBuffer(pixels)
			// rewind sets the position back to 0 after the copy so the buffer reads from the first
			// pixel; e.g. a 640x480 frame at 4 bytes per pixel gives 1,228,800 bytes.
			pixels.rewind()
			frameCallback?.invoke(CameraContextOnCameraFrame(bitmap.width, bitmap.height, ArrayBuffer.fromByteBuffer(pixels)))
		}
	}

	fun stopOnFrame() {
		stopAnalysis()
	}

	fun takePhoto(options: CameraContextTakePhotoOptions) {
		val impl = cameraImpl ?: return fail(2003004, options.fail, options.complete)
		impl.takePhoto(options.quality, options.selfieMirror ?: false, object : ICallBack {
			override fun callback(type: String, param: Any?) {
				// Success carries the camera's string result.
				val result = CameraContextTakePhotoResult(param as String)
				options.success?.invoke(result)
				options.complete?.invoke(result)
			}
		}, object : ICallBack {
			override fun callback(type: String, param: Any?) = fail(2003003, options.fail, options.complete)
		})
	}

	fun startRecord(options: CameraContextStartRecordOptions) {
		val impl = cameraImpl ?: return fail(2003004, options.fail, options.complete)
		// Recording starts only if the permission is granted; a denial, or no activity, reaches no
		// callback at all.
		requestRecordAudioPermission {
			impl.startRecord(options.timeout, object : ICallBack {
				override fun callback(type: String, param: Any?) {
					options.success?.invoke(param!!)
					options.complete?.invoke(param!!)
				}
			}, object : ICallBack {
				override fun callback(type: String, param: Any?) = fail(param as Number, options.fail, options.complete)
			}, object : ICallBack {
				override fun callback(type: String, param: Any?) {
					options.timeoutCallback?.invoke(param!!)
				}
			})
		}
	}

	fun stopRecord(options: CameraContextStopRecordOptions) {
		val impl = cameraImpl ?: return fail(2003004, options.fail, options.complete)
		impl.stopRecord(0, object : ICallBack {
			override fun callback(type: String, param: Any?) {
				options.success?.invoke(param as CameraContextStopRecordResult)
				options.complete?.invoke(param!!)
			}
		}, object : ICallBack {
			override fun callback(type: String, param: Any?) = fail(param as Number, options.fail, options.complete)
		})
	}

	/**
	 * Builds the error from the code alone and hands the same object to fail and then to complete.
	 */
	private fun fail(errCode: Number, fail: ((CameraContextFail) -> Unit)?, complete: ((Any) -> Unit)?) {
		val error = CameraContextFailImpl(errCode)
		fail?.invoke(error)
		complete?.invoke(error)
	}

	/** [callback] once the microphone may be used (asked for if it is not yet). */
	fun requestRecordAudioPermission(callback: () -> Unit) {
		val activity = UTSAndroid.getUniActivity() ?: return
		UTSAndroid.requestSystemPermission(activity, _uA("android.permission.RECORD_AUDIO"), { allRight, _ -> if (allRight) callback() }, { _, _ -> })
	}

	fun startAnalysis(callback: (imageProxy: ImageProxy) -> Unit) {
		cameraImpl?.startAnalysis(object : ICallBack {
			// Each analysis frame arrives as the callback's param and is cast to ImageProxy.
			override fun callback(type: String, param: Any?) = callback(param as ImageProxy)
		})
	}

	fun stopAnalysis() {
		cameraImpl?.stopAnalysis()
	}
}
