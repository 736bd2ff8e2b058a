/*
 * Wraps one native camera view element. start gets a CameraImpl from CameraManager, binds its
 * preview view and registers activity lifecycle callbacks for the top page. Only after CAMERA
 * permission is granted does it start the camera and hook its stop and init-done callbacks. stop,
 * resume and destory save, restore and clear the element's config through CameraManager. Results
 * reach the element as "error", "stop", "initdone" and "scancode" events, and the setters do
 * nothing once cameraImpl is null.
 */
package uts.sdk.modules.DCloudUniCamera

import android.app.Activity
import androidx.camera.core.ImageProxy

import io.dcloud.uniapp.extapi.getCurrentPages
import io.dcloud.uniappxv.runtime.UniNativeViewElement
import io.dcloud.uniappxv.runtime.UniNativeViewEvent
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.setTimeout

class CameraInstance {

	lateinit var `$element`:UniNativeViewElement
	constructor(element:UniNativeViewElement){
		this.`$element` = element
	}

	private var acvitiyLifeCycleCallback : UTSAcvitiyLifeCycleCallback? = null
	/**
	 * Set by the permission-denied callback; after that, requestCameraPermission returns silently
	 * without prompting or running its callback.
	 */
	private var permissionDenied = false
	private var cameraImpl:CameraImpl? = null
	fun start(position:String){
		val activity = this.`$element`.getAndroidActivity() as Activity
		cameraImpl = CameraManager.getCameraImpl(activity, this.`$element`)
		acvitiyLifeCycleCallback = UTSAcvitiyLifeCycleCallback(this)
		val pages = getCurrentPages()
		// Callbacks are tied to the route of the last entry from getCurrentPages, the page on top.
		UTSAndroid.onActivityCallback(acvitiyLifeCycleCallback!!, pages[pages.length - 1].route)
		val cameraElement = resolveCameraElement(this.`$element`)
		if (cameraElement != null) {
			cameraElement.setCamera(this.cameraImpl!!)
		}
		// Without a preview view the instance is torn down at once, and permission is never
		// requested.
		cameraImpl?.getCameraPreviewView(position)?.let {
			this.`$element`.bindAndroidView(it)
		} ?: run {
			destory()
			return
		}
		requestCameraPermission{
			cameraImpl?.startCamera()
			registerStopCallback()
			registerInitDoneCallback()
		}
	}
	fun resume(){
		requestCameraPermission{
			cameraImpl?.startCamera()
			// The current impl is recorded and saved config restored 100 ms after startCamera is
			// called, not in the same step.
			setTimeout({
				cameraImpl?.let {
					CameraManager.setCurrentCameraImpl(this.`$element`, it)
					CameraManager.restoreConfig(this.`$element`)
				}
			}, 100)
		}
	}
	fun requestCameraPermission(callback:()->Unit){
		val activity = UTSAndroid.getUniActivity()!!
		// A granted permission runs the callback at once. Otherwise the user is prompted, and the
		// callback runs only if every requested permission is granted.
		val checkPermission = UTSAndroid.checkSystemPermissionGranted(activity, _uA("android.permission.CAMERA"));
		if(checkPermission){
			callback()
		}else{
			if(permissionDenied){
				return
			}
			UTSAndroid.requestSystemPermission(activity,  _uA("android.permission.CAMERA"), {allRight:Boolean, grantedPermissions:UTSArray<String> ->
				if(allRight){
					callback()
				}
			}, {allRight:Boolean, grantedPermissions:UTSArray<String> ->
				this.`$element`.dispatchEvent("error",UniNativeViewEvent("error", _uO("error" to "permission denied")))
				permissionDenied = true
			})
		}
	}

	fun stop() {
		// The config is saved here so that resume can restore it through restoreConfig.
		CameraManager.saveConfig(this.`$element`)
		cameraImpl?.stopAnalysis()
	}

	fun destory(){
		UTSAndroid.offActivityCallback(this.acvitiyLifeCycleCallback!!)
		CameraManager.clearConfig(this.`$element`)
		// stopCamera runs only when the page has a parentPage. cameraImpl is cleared either way,
		// so later calls do nothing.
		if (this.`$element`.uniPage?.parentPage !== null) {
			cameraImpl?.stopCamera()
		}
		cameraImpl = null
		UTSAndroid.destroyInstance(this)
	}

	fun switchCamera(position: String) {
		cameraImpl?.switchCamera(position)
	}

	fun setFlash(flash: String) {
		cameraImpl?.setFlash(flash)
	}

	fun setFrameSize(size: String) {
		cameraImpl?.setFrameSize(size)
	}

	fun setPhotoResolution(resolution: String) {
		cameraImpl?.setPhotoResolution(resolution)
	}
	fun setScanCode(checked: Boolean) {
		if (checked) {
			val ele = this.`$element`
			cameraImpl?.startAnalysis(object : ICallBack {
				override fun callback(type: String, _imageProxy: Any?) {
					val imageProxy = _imageProxy as ImageProxy
					// An empty scanTypes array is passed to the scanner.
					val scanTypes: UTSArray<String> = UTSArray();


					//调用扫码接口
					val scannerOptions = AndroidFrameScannerOptions(
						imageProxy,
						scanTypes,
						false,
						-1,
						-1,
						object : AndroidScannerListener{
							override fun onLight(light: Boolean) {}

							override fun onScanSuccess(barcodeInformation: UTSArray<BarcodeInformation>, screenShot: ScreenShot?) {
								// A scan with no results sends no event; otherwise only index 0 is
								// reported.
								if (numberEquals(barcodeInformation.length, 0)) {
									return
								}

								//只处理第一个扫码结果
								val first = barcodeInformation[0]

								val result = first.result
								val scanType = first.scanType
								val charset = first.charset
								val rawData = first.rawData
								val scanArea = first.scanArea

								ele.dispatchEvent(UniNativeViewEvent("scancode", _uO(
									"scanCodeStatus" to "1",
									"result" to result,
									"scanType" to scanType,
									"charset" to charset,
									"rawData" to rawData,
									"scanArea" to scanArea
								)))
							}

							override fun onScanFailure(error:String){
								ele.dispatchEvent(UniNativeViewEvent("scancode", _uO(
									"scanCodeStatus" to "0",
									"error" to error
								)))
							}

							override fun needZoom() {}
						})

					val scanner = getAndroidScanner();
					// With no scanner the frame is closed here, since CameraX delivers no further
					// frames until each ImageProxy is closed.
					if (scanner == null) {
						imageProxy.close()
						return
					}
					scanner.processScanBarCode(scannerOptions);
				}

			})

		} else {
			cameraImpl?.stopAnalysis()
		}
	}
	fun registerStopCallback(){
		this.cameraImpl?.setStopCallBack(object : ICallBack{
			override fun callback(type: String, error: Any?) {
				// The event name is fixed as "stop", while the event type comes from the impl, and
				// error must be a String.
				this@CameraInstance.`$element`.dispatchEvent("stop", UniNativeViewEvent(type, _uO("error" to (error as String))))
			}
		})

	}
	fun registerInitDoneCallback(){
		this.cameraImpl?.setInitDoneCallBack(object : ICallBack{
			override fun callback(type: String, maxzoom: Any?) {
				// maxzoom from the impl must be a Number.
				this@CameraInstance.`$element`.dispatchEvent("initdone", UniNativeViewEvent(type, _uO("maxzoom" to (maxzoom as Number))))
			}
		})
	}

}
