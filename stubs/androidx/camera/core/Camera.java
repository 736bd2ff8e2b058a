// Stand-in for CameraX's Camera: what bindToLifecycle returns, its info and its controls.
package androidx.camera.core;

public final class Camera {
    private final CameraInfo cameraInfo;
    private final CameraControl cameraControl;

    /** The camera with that Camera2 id, zoomable from 1 to maxZoomRatio. */
    public Camera(String cameraId, float maxZoomRatio) {
        ZoomState zoomState = new ZoomState(1f, maxZoomRatio);
        cameraInfo = new CameraInfo(cameraId, zoomState);
        cameraControl = new CameraControl(zoomState);
    }

    public CameraInfo getCameraInfo() {
        return cameraInfo;
    }

    public CameraControl getCameraControl() {
        return cameraControl;
    }
}
