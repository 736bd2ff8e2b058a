// Stand-in for the native engine's (libuniappx) side of io.dcloud.uniappxv.bridge.CEventManager, as a Robolectric
// shadow. It stays plain: the events it does not name go nowhere. The engine owns the back key (ShadowBridge listens
// for onBackButton when it creates the app): with a dialog page on top it closes that dialog page, else with more than
// one page it navigates back, closing the top page, each through JSCBridge.closePageInKotlin, and answers handled; on
// the first page with no dialog page open it leaves the key to Android.
package shadows;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.dcloud.uniappxv.AppRuntime;
import io.dcloud.uniappxv.HostEngine;
import io.dcloud.uniappxv.PageDialog;
import io.dcloud.uniappxv.UniPageImpl2;
import io.dcloud.uniappxv.bridge.BridgeEventType;
import io.dcloud.uniappxv.bridge.CEventManager;
import io.dcloud.uniappxv.bridge.JSCBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CEventManager.class)
public class ShadowCEventManager {
    @Implementation
    public boolean onKeyEvent(int appId, int eventTypeId, int keyCode, String keyType) {
        AppRuntime app = HostEngine.INSTANCE.findAppById(appId);
        UniPageImpl2 top = app == null ? null : app.getPageManager().topPage();
        if (eventTypeId != BridgeEventType.ON_BACK_BUTTON || top == null
            || !(top instanceof PageDialog) && app.getPageManager().getActivePages().size() < 2) {
            return false;
        }
        int pageId = top.getPageId();
        new Handler(Looper.getMainLooper()).post(() -> JSCBridge.closePageInKotlin(appId, pageId, null, 0));
        return true;
    }

    /** The element events (touch, scroll, refresher) the engine received, in order: a test reads them. */
    public static final List<Object[]> elementEvents = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    public boolean onTouchEvent(int appId, int pageId, int targetNodeId, int eventTypeId, int touchesCount,
                                float[] packedTouchesBuffer, int changedTouchesCount, int bufferLayout) {
        elementEvents.add(new Object[]{eventTypeId, targetNodeId, packedTouchesBuffer.clone()});
        return false;
    }

    @Implementation
    public void onScrollEvent(int appId, int pageId, int elementId, int eventTypeId, float scrollTop, float scrollLeft,
                              float scrollHeight, float scrollWidth, float deltaY, float deltaX) {
        elementEvents.add(new Object[]{eventTypeId, elementId, scrollTop});
    }

    @Implementation
    public void onRefresherEvent(int appId, int pageId, int elementId, int eventTypeId, float dy) {
        elementEvents.add(new Object[]{eventTypeId, elementId, dy});
    }
}
