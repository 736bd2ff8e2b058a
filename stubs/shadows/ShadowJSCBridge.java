// Stand-in for the native engine's (libuniappx) side of io.dcloud.uniappxv.bridge.JSCBridge, as a Robolectric shadow:
// the results Kotlin notifies the engine of (nativeNotify*) are recorded, in order, so a test can read what reached
// the engine; nothing else is done with them.
package shadows;

import io.dcloud.uniappxv.bridge.JSCBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(JSCBridge.class)
public class ShadowJSCBridge {
    /** One notification: its name (the native's name without `nativeNotify`) and its arguments. */
    public static final class Notified {
        public final String name;
        public final List<Object> args;

        Notified(String name, Object... args) {
            this.name = name;
            this.args = Arrays.asList(args);
        }

        @Override
        public String toString() {
            return name + args;
        }
    }

    /**
     * Static and shared by every app and test in the process, so notifications pile up until
     * reset() clears them.
     */
    private static final List<Notified> notified = new ArrayList<>();

    /** The notifications named [name] that reached the engine, oldest first. */
    public static synchronized List<Notified> notified(String name) {
        List<Notified> result = new ArrayList<>();
        for (Notified n : notified) {
            if (n.name.equals(name)) result.add(n);
        }
        return result;
    }

    private static synchronized void record(String name, Object... args) {
        notified.add(new Notified(name, args));
    }

    /** Forgets what was recorded (a test calls it before it starts the app). */
    public static synchronized void reset() {
        notified.clear();
    }

    @Implementation
    protected static void nativeNotifyShowPageResult(int appId, int pageId, int callbackId) {
        record("ShowPageResult", appId, pageId, callbackId);
    }

    @Implementation
    protected static void nativeNotifyClosePageResult(int appId, int pageId, int callbackId) {
        record("ClosePageResult", appId, pageId, callbackId);
    }

    @Implementation
    protected static void nativeNotifyWaitNativeRenderResult(int appId, int pageId, int callbackId) {
        record("WaitNativeRenderResult", appId, pageId, callbackId);
    }

    @Implementation
    protected static void nativeNotifyPageStatusBarHeightChanged(int appId, int pageId, int height) {
        record("PageStatusBarHeightChanged", appId, pageId, height);
    }

    @Implementation
    protected static void nativeNotifyPageSafeAreaInsetsChanged(int appId, int pageId, int left, int right, int top, int bottom) {
        record("PageSafeAreaInsetsChanged", appId, pageId, left, right, top, bottom);
    }

    @Implementation
    protected static void nativeNotifyTabBarEvent(int appId, int pageId, int eventType, int index) {
        record("TabBarEvent", appId, pageId, eventType, index);
    }

    @Implementation
    protected static void nativeNotifyTouchStartResult(int appId, int pageId, int callbackId, int touchesCount, int changedTouchesCount, float[] touches) {
        // Only the two counts are recorded; the touches float array is dropped, so a test can
        // check how many touches reached the engine but not where they were.
        record("TouchStartResult", appId, pageId, callbackId, touchesCount, changedTouchesCount);
    }

    @Implementation
    protected static void nativeNotifyTouchEndResult(int appId, int pageId, int callbackId, int touchesCount, int changedTouchesCount, float[] touches) {
        // As with touch start, the touches array is not kept, only the counts.
        record("TouchEndResult", appId, pageId, callbackId, touchesCount, changedTouchesCount);
    }

    @Implementation
    protected static void nativeNotifyLayoutChangeResult(int appId, int pageId, int callbackId, double duration) {
        // The duration argument is dropped, so only the ids and callback id can be checked.
        record("LayoutChangeResult", appId, pageId, callbackId);
    }

    @Implementation
    protected static void nativeNotifyRenderChangeResult(int appId, int pageId, int callbackId, double updateDuration, double duration) {
        // Both durations are dropped; only the ids and callback id are recorded.
        record("RenderChangeResult", appId, pageId, callbackId);
    }

    @Implementation
    protected static void nativeNotifyLoadFontFaceResult(int appId, int requestId, boolean success, int errCode, String errMsg) {
        record("LoadFontFaceResult", appId, requestId, success, errCode, errMsg);
    }

    @Implementation
    protected static void nativeNotifyPageLoadFontFaceResult(int appId, int pageId, int requestId, boolean success, int errCode, String errMsg) {
        record("PageLoadFontFaceResult", appId, pageId, requestId, success, errCode, errMsg);
    }

    @Implementation
    protected static void nativeNotifyViewToTempFilePathResult(int appId, int pageId, int requestId, boolean success, String tempFilePath, String errMsg) {
        record("ViewToTempFilePathResult", appId, pageId, requestId, success, tempFilePath, errMsg);
    }
}
