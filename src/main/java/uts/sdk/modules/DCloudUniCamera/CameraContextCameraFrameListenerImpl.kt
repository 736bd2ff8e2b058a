/*
 * Ties a frame callback to a camera element held through a WeakReference, so the listener never
 * keeps the element alive. The constructor installs the callback at once. Start reinstalls it and
 * begins delivery, and stop ends delivery. Both then call success and complete with a fixed
 * message.
 */
package uts.sdk.modules.DCloudUniCamera

import java.lang.ref.WeakReference

internal class CameraContextCameraFrameListenerImpl : CameraContextCameraFrameListener {
    private val elementRef: WeakReference<UniCameraElement>?

    constructor(element: UniCameraElement, callback: (frame: CameraContextOnCameraFrame) -> Unit) {
        this.elementRef = WeakReference(element)
        this.callback = callback
        element.setFrameCallback(callback)
    }

    override fun start(options: CameraContextCameraFrameListenerStartOptions) {
        this.elementRef?.get()?.setFrameCallback(callback = this.callback)
        this.elementRef?.get()?.startOnFrame()
        options.success?.invoke("start on camera frame")
        options.complete?.invoke("start on camera frame")
    }

    /**
     * Kept so that start can reinstall it after another listener on the same element has installed
     * its own.
     */
    private val callback: (frame: CameraContextOnCameraFrame) -> Unit

    override fun stop(options: CameraContextCameraFrameListenerStopOptions) {
        this.elementRef?.get()?.stopOnFrame()
        options.success?.invoke("stop on camera frame")
        options.complete?.invoke("stop on camera frame")
    }
}
