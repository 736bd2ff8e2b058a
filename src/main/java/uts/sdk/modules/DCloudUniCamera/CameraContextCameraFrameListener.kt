/*
 * Handle to start and stop delivery of camera frames to a registered callback.
 */
package uts.sdk.modules.DCloudUniCamera

interface CameraContextCameraFrameListener {
    fun start(options: CameraContextCameraFrameListenerStartOptions)
    fun stop(options: CameraContextCameraFrameListenerStopOptions)
}
