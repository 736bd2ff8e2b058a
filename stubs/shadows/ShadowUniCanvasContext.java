// Stand-in for the engine's native canvas 2D context (libuniappx over GCanvas) behind io.dcloud.canvas.UniCanvasContext,
// as a Robolectric shadow: plain, it hands out a context handle per canvas and draws nothing.
package shadows;

import io.dcloud.canvas.UniCanvasContext;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.atomic.AtomicLong;

@Implements(UniCanvasContext.class)
public class ShadowUniCanvasContext {
    private static final AtomicLong handles = new AtomicLong();

    @Implementation
    public long nativeCreate(int appId, int pageId, int elementId, String canvasViewId) {
        return handles.incrementAndGet();
    }

    @Implementation
    public void nativeDestroy(long nativeHandle) {
    }
}
