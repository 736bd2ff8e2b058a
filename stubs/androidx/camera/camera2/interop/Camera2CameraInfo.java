// Stand-in for CameraX's Camera2CameraInfo: the Camera2 id behind a CameraX camera.
package androidx.camera.camera2.interop;

import androidx.camera.core.CameraInfo;

public final class Camera2CameraInfo {
    private final String cameraId;

    private Camera2CameraInfo(String cameraId) {
        this.cameraId = cameraId;
    }

    public static Camera2CameraInfo from(CameraInfo cameraInfo) {
        return new Camera2CameraInfo(cameraInfo.cameraId);
    }

    public String getCameraId() {
        return cameraId;
    }
}
