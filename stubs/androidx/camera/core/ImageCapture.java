// Stand-in for CameraX's ImageCapture use case. There is no camera behind it: a picture asked for is taken only
// when something hands a frame to capture(), as the camera would; unbound, it fails as CameraX does.
package androidx.camera.core;

import android.util.Size;

import java.util.concurrent.Executor;

public final class ImageCapture extends UseCase {
    public static final int FLASH_MODE_AUTO = 0;
    public static final int FLASH_MODE_ON = 1;
    public static final int FLASH_MODE_OFF = 2;
    public static final int CAPTURE_MODE_MAXIMIZE_QUALITY = 0;
    public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;
    public static final int ERROR_CAMERA_CLOSED = 3;

    public abstract static class OnImageCapturedCallback {
        public void onCaptureSuccess(ImageProxy image) {
        }

        public void onError(ImageCaptureException exception) {
        }
    }

    public final Size targetResolution;
    public final int captureMode;
    private int flashMode;
    private boolean bound;
    private Executor executor;
    private OnImageCapturedCallback callback;

    ImageCapture(Size targetResolution, int captureMode, int flashMode) {
        this.targetResolution = targetResolution;
        this.captureMode = captureMode;
        this.flashMode = flashMode;
    }

    /** ProcessCameraProvider's part: the use case is bound to a camera, or no longer. */
    public static void setBound(ImageCapture useCase, boolean bound) {
        useCase.bound = bound;
    }

    public int getFlashMode() {
        return flashMode;
    }

    public void setFlashMode(int flashMode) {
        this.flashMode = flashMode;
    }

    public void takePicture(Executor executor, OnImageCapturedCallback callback) {
        if (!bound) {
            executor.execute(() -> callback.onError(new ImageCaptureException(ERROR_CAMERA_CLOSED, "Not bound to a valid Camera", null)));
            return;
        }
        this.executor = executor;
        this.callback = callback;
    }

    /** The camera's part: the frame of the picture asked for reaches its callback. False if none was asked for. */
    public boolean capture(ImageProxy frame) {
        OnImageCapturedCallback pending = callback;
        if (pending == null) return false;
        callback = null;
        executor.execute(() -> pending.onCaptureSuccess(frame));
        return true;
    }

    public static final class Builder {
        private Size targetResolution;
        private int captureMode = CAPTURE_MODE_MINIMIZE_LATENCY;
        private int flashMode = FLASH_MODE_OFF;

        public Builder setTargetResolution(Size resolution) {
            this.targetResolution = resolution;
            return this;
        }

        public Builder setCaptureMode(int captureMode) {
            this.captureMode = captureMode;
            return this;
        }

        public Builder setFlashMode(int flashMode) {
            this.flashMode = flashMode;
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture(targetResolution, captureMode, flashMode);
        }
    }
}
