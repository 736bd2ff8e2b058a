// Stand-in for CameraX's FocusMeteringAction: the points to focus/meter on and when to cancel it.
package androidx.camera.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class FocusMeteringAction {
    public final List<MeteringPoint> meteringPoints;
    public final long autoCancelDurationInMillis;

    FocusMeteringAction(List<MeteringPoint> meteringPoints, long autoCancelDurationInMillis) {
        this.meteringPoints = meteringPoints;
        this.autoCancelDurationInMillis = autoCancelDurationInMillis;
    }

    public static final class Builder {
        private final List<MeteringPoint> points = new ArrayList<>();
        private long autoCancelDurationInMillis = 5000;

        public Builder(MeteringPoint point) {
            points.add(point);
        }

        public Builder addPoint(MeteringPoint point) {
            points.add(point);
            return this;
        }

        /**
         * This stub accepts any duration, whereas CameraX rejects a duration under 1 with
         * IllegalArgumentException.
         */
        public Builder setAutoCancelDuration(long duration, TimeUnit timeUnit) {
            autoCancelDurationInMillis = timeUnit.toMillis(duration);
            return this;
        }

        public FocusMeteringAction build() {
            return new FocusMeteringAction(new ArrayList<>(points), autoCancelDurationInMillis);
        }
    }
}
