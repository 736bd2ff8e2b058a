/*
 * Implements the camera context by forwarding each call to a camera element held through a
 * WeakReference, so the context never keeps the element alive. Once the element has been
 * collected, onCameraFrame returns null, getCurrentZoom reports 1, and the other calls reach no
 * element.
 */
package uts.sdk.modules.DCloudUniCamera

import androidx.camera.core.ImageProxy
import java.lang.ref.WeakReference

internal class CameraContextImpl : CameraContext {
    constructor(element: UniCameraElement) {
        this.elementRef = WeakReference(element)
    }

    private val elementRef: WeakReference<UniCameraElement>?

    override fun onCameraFrame(callback: (frame: CameraContextOnCameraFrame) -> Unit): CameraContextCameraFrameListener? {
        val element = elementRef?.get()
        if (element == null) {
            return null
        } else {
            // Each call creates a new listener, and that listener's constructor immediately
            // installs its callback on the element.
            return CameraContextCameraFrameListenerImpl(element, callback)
        }
    }

    override fun onAndroidCameraOriginalFrame(callback: (imageProxy: ImageProxy) -> Unit) {
        elementRef?.get()?.startAnalysis(callback)
    }

    override fun offAndroidCameraOriginalFrame() {
        elementRef?.get()?.stopAnalysis()
    }

    override fun setZoom(options: CameraContextSetZoomOptions) {
        // Unlike takePhoto and the record calls, which hand their options on to the element,
        // setZoom answers its success and complete callbacks itself right after forwarding the
        // value.
        elementRef?.get()?.setZoom(options.zoom)
        options.success?.invoke("setZoom success")
        options.complete?.invoke("setZoom success")
    }

    override fun getCurrentZoom(): Number {
        // The fallback of 1 covers both a missing reference and an element that has been
        // collected.
        return elementRef?.get()?.getCurrentZoom() ?: 1
    }

    override fun takePhoto(options: CameraContextTakePhotoOptions) {
        elementRef?.get()?.takePhoto(options)
    }

    override fun startRecord(options: CameraContextStartRecordOptions) {
        elementRef?.get()?.startRecord(options)
    }

    override fun stopRecord(options: CameraContextStopRecordOptions) {
        elementRef?.get()?.stopRecord(options)
    }
}
