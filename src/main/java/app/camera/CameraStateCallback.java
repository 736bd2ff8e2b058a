/*
 * Receives the camera device's open, disconnect and error events for a Camera2Controller. Every
 * event releases the controller's open lock so a waiting opener can go on; success stores the
 * device and starts the preview session, failure closes it and clears the field.
 */
package app.camera;

import android.hardware.camera2.CameraDevice;

/**
 * 相机状态回调。
 */
public final class CameraStateCallback extends android.hardware.camera2.CameraDevice.StateCallback {

    public final Camera2Controller owner;

    public CameraStateCallback(Camera2Controller owner) {
        this.owner = owner;
    }

    @Override
    public final void onOpened(android.hardware.camera2.CameraDevice camera) {
        // The lock is released first, so the thread that requested the open is freed before the
        // session is built.
        owner.cameraOpenLock.release();
        owner.cameraDevice = camera;
        // Called only after cameraDevice is set, so the session is created for the device just
        // opened.
        owner.createPreviewSession();
    }

    @Override
    public final void onDisconnected(android.hardware.camera2.CameraDevice camera) {
        // Released here too, so a waiter is never left blocked when the open fails.
        owner.cameraOpenLock.release();
        camera.close();
        owner.cameraDevice = null;
    }

    @Override
    public final void onError(android.hardware.camera2.CameraDevice camera, int error) {
        owner.cameraOpenLock.release();
        camera.close();
        owner.cameraDevice = null;
    }
}
