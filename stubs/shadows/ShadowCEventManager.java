// Stand-in for the native engine's (libuniappx) side of io.dcloud.uniappxv.bridge.CEventManager, as a Robolectric
// shadow. It stays plain: the events it does not name go nowhere. The engine owns the back key (ShadowBridge listens
// for onBackButton when it creates the app): with more than one page it navigates back, closing the top page through
// JSCBridge.closePageInKotlin, and answers handled; on the first page it leaves the key to Android.
package shadows;

import android.os.Handler;
import android.os.Looper;

import io.dcloud.uniappxv.AppRuntime;
import io.dcloud.uniappxv.HostEngine;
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
        if (eventTypeId != BridgeEventType.ON_BACK_BUTTON || app == null || app.getPageManager().getActivePages().size() < 2) {
            return false;
        }
        int pageId = app.getPageManager().topPage().getPageId();
        new Handler(Looper.getMainLooper()).post(() -> JSCBridge.closePageInKotlin(appId, pageId, null, 0));
        return true;
    }
}
