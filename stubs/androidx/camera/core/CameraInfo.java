// Stand-in for CameraX's CameraInfo: which camera (its Camera2 id) and its zoom state.
package androidx.camera.core;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public final class CameraInfo {
    public final String cameraId;
    private final LiveData<ZoomState> zoomState;

    CameraInfo(String cameraId, ZoomState zoomState) {
        this.cameraId = cameraId;
        this.zoomState = new MutableLiveData<>(zoomState);
    }

    public LiveData<ZoomState> getZoomState() {
        return zoomState;
    }
}
