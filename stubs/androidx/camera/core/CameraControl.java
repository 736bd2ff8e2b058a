// Stand-in for CameraX's CameraControl: holds what was asked of the camera (torch, zoom, focus point).
package androidx.camera.core;

public final class CameraControl {
    private final ZoomState zoomState;
    public boolean torchEnabled;
    public FocusMeteringAction focusMeteringAction;

    CameraControl(ZoomState zoomState) {
        this.zoomState = zoomState;
    }

    public void enableTorch(boolean torch) {
        torchEnabled = torch;
    }

    public void setZoomRatio(float ratio) {
        // This stub throws here, unlike CameraX, whose setZoomRatio returns a future that fails
        // with this exception.
        if (ratio < zoomState.getMinZoomRatio() || ratio > zoomState.getMaxZoomRatio()) {
            throw new IllegalArgumentException("Requested zoomRatio " + ratio + " is not within valid range ["
                    + zoomState.getMinZoomRatio() + " , " + zoomState.getMaxZoomRatio() + "]");
        }
        zoomState.setZoomRatio(ratio);
    }

    public void startFocusAndMetering(FocusMeteringAction action) {
        focusMeteringAction = action;
    }

    public void cancelFocusAndMetering() {
        focusMeteringAction = null;
    }
}
