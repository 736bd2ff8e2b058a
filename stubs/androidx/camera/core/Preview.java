// Stand-in for CameraX's Preview use case: shows the camera stream on the surface its provider gives.
package androidx.camera.core;

public final class Preview extends UseCase {

    /** Gives the surface the preview draws into (PreviewView's). */
    public interface SurfaceProvider {
    }

    public SurfaceProvider surfaceProvider;

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
