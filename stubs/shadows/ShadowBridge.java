// Stand-in for the native engine behind io.dcloud.uniappxv.bridge.Bridge (libuniappx: the JS engine, the C++ DOM/CSS
// engine and its flex layout), as a Robolectric shadow. It is a host and a renderer, so it stays plain: the methods it
// does not name answer their defaults. It does the host's part of starting an app (create and show the entry page that
// the app's manifest.json names, or the tab-bar page over its first tab when the manifest has a `tabBar`, and listen for
// the back key: see ShadowCEventManager), answers a page layout with the
// body laid out at the page's size, answers `#id` selectors from the page's elements as its DOM would, and reports a
// runtime teardown as finished. The JS timers and animation frames that
// Kotlin fires back (onJSTimerFired, onJSAnimationFrame) are recorded for a test to read.
package shadows;

import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;

import io.dcloud.uniappxv.AppRuntime;
import io.dcloud.uniappxv.HostEngine;
import io.dcloud.uniappxv.UniPageImpl2;
import io.dcloud.uniappxv.bridge.Bridge;
import io.dcloud.uniappxv.bridge.BridgeEventType;
import io.dcloud.uniappxv.bridge.CEventManager;
import io.dcloud.uniappxv.bridge.JSCBridge;
import io.dcloud.uniappxv.runtime.UniElement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(Bridge.class)
public class ShadowBridge {
    private static final String ASSET_ROOT = "/android_asset/";
    private static final AtomicInteger nextPageId = new AtomicInteger(0);
    private static AssetManager assets;
    private static final Map<Integer, String> entryPages = new ConcurrentHashMap<>();
    /** The JS timers that fired (ids, in order) and the animation frames that ran, as the engine received them. */
    public static final List<Integer> firedTimers = Collections.synchronizedList(new ArrayList<>());
    public static final AtomicInteger animationFrames = new AtomicInteger();

    /** The id the engine gives the next page it creates. */
    public static int newPageId() {
        return nextPageId.incrementAndGet();
    }

    /** The entry page path of the app [id], as its manifest names it. */
    public static String entryPagePath(int id) {
        return entryPages.get(id);
    }

    /** Forgets what was recorded (a test calls it before it starts the app). */
    public static void reset() {
        firedTimers.clear();
        animationFrames.set(0);
        entryPages.clear();
    }

    @Implementation
    public void initBridge(float scaleFactor, AssetManager assetManager, String cachePath, boolean isDebug, boolean isFlattenSupported) {
        assets = assetManager;
    }

    @Implementation
    public boolean createApp(int id, String appRootPath, boolean isJsEngine, boolean isStaticRenderMode, int themeMode) {
        JSONObject manifest = readManifest(appRootPath);
        String entry = manifest == null ? "" : manifest.optString("entryPagePath");
        if (entry.isEmpty()) {
            return false;
        }
        entryPages.put(id, entry);
        CEventManager.registerKeyEventListener(id, BridgeEventType.ON_BACK_BUTTON);
        JSONObject tabBar = manifest.optJSONObject("tabBar");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (tabBar != null) {
                startTabBar(id, tabBar);
                return;
            }
            int pageId = newPageId();
            if (JSCBridge.createPageInKotlin(id, pageId, entry, "{}")) {
                JSCBridge.showPageInKotlin(id, pageId, null, 0);
            }
        });
        return true;
    }

    /**
     * A tab-bar app (the manifest's `tabBar`: colours and the `list` of {pagePath, text}) starts on the tab-bar page
     * with its first tab's page selected; the tab-bar events are listened for.
     */
    private static void startTabBar(int id, JSONObject tabBar) {
        JSONArray list = tabBar.optJSONArray("list");
        int count = list == null ? 0 : list.length();
        String[] paths = new String[count];
        String[] texts = new String[count];
        boolean[] visible = new boolean[count];
        for (int i = 0; i < count; i++) {
            paths[i] = list.optJSONObject(i).optString("pagePath");
            texts[i] = list.optJSONObject(i).optString("text");
            visible[i] = true;
        }
        int tabBarId = newPageId();
        if (count == 0 || !JSCBridge.createPageInKotlin(id, tabBarId, "tabBar", "{}")) {
            return;
        }
        JSCBridge.initTabBarInKotlin(id, tabBarId, paths, texts, new String[count], new String[count], visible,
            tabBar.optString("color", null), tabBar.optString("selectedColor", null), tabBar.optString("backgroundColor", null),
            null, null, null, -1f, -1f, -1f, -1f, null, 0,
            new boolean[count], new String[count * 4], new float[count], null, 0, new String[0], new float[0]);
        int first = newPageId();
        JSCBridge.createPageInKotlin(id, first, paths[0], "{}");
        JSCBridge.appendTabBarItemInKotlin(id, tabBarId, String.valueOf(first));
        JSCBridge.switchTabBarSelectInKotlin(id, tabBarId, String.valueOf(first), 0);
        JSCBridge.setTabBarEventEnabledInKotlin(id, tabBarId, true);
        JSCBridge.showPageInKotlin(id, tabBarId, null, 0);
        JSCBridge.showPageInKotlin(id, first, null, 0);
    }

    @Implementation
    public void destroyAppForRestart(int id, long requestId) {
        new Handler(Looper.getMainLooper()).post(() -> JSCBridge.onRuntimeRestartTeardownComplete(requestId, true));
    }

    @Implementation
    public void onJSTimerFired(int appid, int timerId) {
        firedTimers.add(timerId);
    }

    @Implementation
    public void onJSAnimationFrame(int appid, double frameTimeMillis) {
        animationFrames.incrementAndGet();
    }

    /** The body element (node 0) gets the page's whole size. */
    @Implementation
    public void pageLayout(int appid, int id, float width, float height) {
        float scale = HostEngine.INSTANCE.getScale();
        ByteBuffer buffer = ByteBuffer.allocate(6 * 4).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(0x04000000).putInt(0).putInt(0)
            .putInt(Math.round(width * scale)).putInt(Math.round(height * scale))
            .putInt(0xffff);
        buffer.flip();
        Bridge.INSTANCE.onUpdateLayout(appid, id, buffer);
    }

    /** The elements the engine handed pointers to (pointer n is entry n - 1): app id, page id, element id. */
    private static final List<int[]> elementPtrs = new ArrayList<>();

    @Implementation
    public long getElementPtr(int appid, int pageId, int eleId) {
        synchronized (elementPtrs) {
            elementPtrs.add(new int[] {appid, pageId, eleId});
            return elementPtrs.size();
        }
    }

    /** An `#id` selector finds the page's element of that id when it is under the element [ptr]; others find none. */
    @Implementation
    public int[] querySelectorAllFromPtr(long ptr, String selector) {
        int[] scope;
        synchronized (elementPtrs) {
            scope = elementPtrs.get((int) ptr - 1);
        }
        AppRuntime app = HostEngine.INSTANCE.findAppById(scope[0]);
        UniPageImpl2 page = app == null ? null : app.getPageManager().getPage(scope[1]);
        if (page == null || !selector.startsWith("#")) {
            return new int[0];
        }
        UniElement found = page.elementRegistry.getValue().getElementsById().getValue().get(selector.substring(1));
        for (UniElement e = found == null ? null : found.getParentElement(); e != null; e = e.getParentElement()) {
            if (e.getElementId() == scope[2]) {
                return new int[] {found.getNodeId()};
            }
        }
        return new int[0];
    }

    @Implementation
    public int querySelectorFromPtr(long ptr, String selector) {
        int[] ids = querySelectorAllFromPtr(ptr, selector);
        return ids.length > 0 ? ids[0] : -1;
    }

    private static JSONObject readManifest(String appRootPath) {
        try {
            String manifest;
            if (appRootPath.startsWith(ASSET_ROOT)) {
                try (InputStream in = assets.open(appRootPath.substring(ASSET_ROOT.length()) + "manifest.json")) {
                    manifest = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            } else {
                manifest = new String(Files.readAllBytes(new File(appRootPath, "manifest.json").toPath()), StandardCharsets.UTF_8);
            }
            return new JSONObject(manifest);
        } catch (Exception e) {
            return null;
        }
    }

    /** The heights Kotlin set on elements' styles (element id to logical px), for a test to read. */
    public static final java.util.Map<Integer, Float> elementHeights = new java.util.concurrent.ConcurrentHashMap<>();

    @Implementation
    public boolean updateElementStyleHeight(int appid, int pageId, int eleId, float height) {
        elementHeights.put(eleId, height);
        return true;
    }
}
