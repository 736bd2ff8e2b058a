// Stand-in for CameraX's ZoomState: the camera's zoom ratio and the range it may take.
package androidx.camera.core;

public final class ZoomState {
    private final float minZoomRatio;
    private final float maxZoomRatio;
    private float zoomRatio;

    public ZoomState(float minZoomRatio, float maxZoomRatio) {
        this.minZoomRatio = minZoomRatio;
        this.maxZoomRatio = maxZoomRatio;
        this.zoomRatio = minZoomRatio;
    }

    public float getZoomRatio() {
        return zoomRatio;
    }

    public float getMinZoomRatio() {
        return minZoomRatio;
    }

    public float getMaxZoomRatio() {
        return maxZoomRatio;
    }

    void setZoomRatio(float zoomRatio) {
        this.zoomRatio = zoomRatio;
    }
}
