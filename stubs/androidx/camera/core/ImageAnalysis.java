// Stand-in for CameraX's ImageAnalysis use case. There is no camera behind it: a frame reaches the
// analyzer only when something hands an ImageProxy to it, as the camera would.
package androidx.camera.core;

import android.util.Size;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;

public final class ImageAnalysis extends UseCase {

    public interface Analyzer {
        void analyze(@NonNull ImageProxy image);
    }

    public final Size targetResolution;
    public final int backpressureStrategy;
    public Executor executor;
    public Analyzer analyzer;

    ImageAnalysis(Size targetResolution, int backpressureStrategy) {
        this.targetResolution = targetResolution;
        this.backpressureStrategy = backpressureStrategy;
    }

    /**
     * In this stub the executor is only stored and never used; whoever calls analyze runs it on
     * their own thread, unlike CameraX, which runs it on this executor.
     */
    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    public void clearAnalyzer() {
        this.executor = null;
        this.analyzer = null;
    }

    public static final class Builder {
        private Size targetResolution;
        private int backpressureStrategy;

        public Builder setTargetResolution(Size resolution) {
            this.targetResolution = resolution;
            return this;
        }

        public Builder setBackpressureStrategy(int strategy) {
            this.backpressureStrategy = strategy;
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis(targetResolution, backpressureStrategy);
        }
    }
}
