// Stand-in for androidx.lifecycle's LiveData (lifecycle-livedata-core, not on the classpath): a value
// holder; CameraX's CameraInfo.getZoomState() hands the zoom state out in one.
package androidx.lifecycle;

public class LiveData<T> {
    private volatile T value;

    public LiveData(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
