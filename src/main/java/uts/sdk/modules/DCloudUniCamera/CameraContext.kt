/*
 * Control surface for one camera view covering zoom, photo capture and recording. It offers two
 * frame paths: converted frames through a returned listener, which may be null, and raw ImageProxy
 * frames until offAndroidCameraOriginalFrame is called.
 */
package uts.sdk.modules.DCloudUniCamera

import androidx.camera.core.ImageProxy

interface CameraContext {
    fun getCurrentZoom(): Number

    fun stopRecord(options: CameraContextStopRecordOptions)

    fun startRecord(options: CameraContextStartRecordOptions)

    fun takePhoto(options: CameraContextTakePhotoOptions)

    fun setZoom(options: CameraContextSetZoomOptions)

    fun onCameraFrame(callback: (frame: CameraContextOnCameraFrame) -> Unit): CameraContextCameraFrameListener?

    fun onAndroidCameraOriginalFrame(callback: (imageProxy: ImageProxy) -> Unit)

    fun offAndroidCameraOriginalFrame()
}
