// Stand-in for the JS engine behind io.dcloud.uniappxv.js_invoke.JSMethodInvoke (libuniappx), as a Robolectric
// shadow: a task for the main thread runs there and is waited for; uni.$on/$once/$off/$emit go to the JS side's event
// bus (JSUniEventBus); the other methods answer their defaults. Of the uni JS methods that Kotlin invokes, it does the
// engine's part where a job needs it: it opens and closes dialog pages through JSCBridge (calling the
// success/fail/complete closures it is handed; without a parentPage a dialog page hangs on the current main page),
// answers a page by id, the page stack and the launch options. A page is handed to Kotlin as a JS object whose handle
// names the page (ShadowProxyJSAble).
package shadows;

import android.os.Handler;
import android.os.Looper;

import io.dcloud.uniappxv.AppRuntime;
import io.dcloud.uniappxv.HostEngine;
import io.dcloud.uniappxv.PageDialog;
import io.dcloud.uniappxv.UniPageImpl2;
import io.dcloud.uniappxv.bridge.JSCBridge;
import io.dcloud.uniappxv.js_invoke.JSMethodInvoke;
import io.dcloud.uniappxv.js_invoke.ProxyJSAble;
import io.dcloud.uniappxv.runtime.UniPage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

@Implements(JSMethodInvoke.class)
public class ShadowJSMethodInvoke {
    @Implementation
    public static void nativeRunOnMainThreadSync(Runnable task) throws InterruptedException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                task.run();
            } finally {
                done.countDown();
            }
        });
        done.await();
    }

    @Implementation
    public static Object nativeInvokeUniJSMethod(int appId, String methodName, Object[] args) {
        if (JSUniEventBus.handles(methodName)) return JSUniEventBus.invoke(appId, methodName, args);
        AppRuntime app = HostEngine.INSTANCE.findAppById(appId);
        if (app == null) return null;
        switch (methodName) {
            case "openDialogPage":
                return openDialogPage(app, options(args));
            case "closeDialogPage":
                return closeDialogPage(app, options(args));
            case "findUniPageById":
                return app.findPageById(((Number) args[0]).intValue()) != null ? pageObject(appId, ((Number) args[0]).intValue()) : null;
            case "getCurrentPages": {
                List<Object> pages = new ArrayList<>();
                for (UniPageImpl2 page : app.getPageManager().getActivePages()) {
                    pages.add(new ProxyJSAble(ShadowProxyJSAble.handleOf(appId, page.getPageId())));
                }
                return pages.toArray();
            }
            case "getLaunchOptionsSync": {
                Map<String, Object> launch = new LinkedHashMap<>();
                launch.put("path", ShadowBridge.entryPagePath(appId));
                launch.put("query", new LinkedHashMap<String, Object>());
                return launch;
            }
            default:
                return null;
        }
    }

    private static Map<?, ?> options(Object[] args) {
        return args.length > 0 && args[0] instanceof Map ? (Map<?, ?>) args[0] : new LinkedHashMap<>();
    }

    /** A page as the engine hands it over: a JS object with its handle, and its id. */
    private static Map<String, Object> pageObject(int appId, int pageId) {
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("__dc_uni_type", "jsObject");
        page.put("__dc_uni_nativeHandle", ShadowProxyJSAble.handleOf(appId, pageId));
        page.put("pageId", pageId);
        return page;
    }

    private static Integer pageIdOf(Object ref) {
        if (ref instanceof JSMethodInvoke.JSObjectArgReference) {
            return ShadowProxyJSAble.pageIdOf(((JSMethodInvoke.JSObjectArgReference) ref).nativeHandle);
        }
        return null;
    }

    private static Object openDialogPage(AppRuntime app, Map<?, ?> options) {
        Integer parentId = pageIdOf(options.get("parentPage"));
        if (parentId == null) {
            // a dialog page hangs on a main page: the top dialog's own page when the top page is a dialog
            UniPageImpl2 top = app.getPageManager().topPage();
            UniPage main = top instanceof PageDialog ? ((PageDialog) top).getPage() : top;
            parentId = main != null ? main.getPageId() : -1;
        }
        int pageId = ShadowBridge.newPageId();
        Object url = options.get("url");
        if (!(url instanceof String) || !JSCBridge.createDialogPageInKotlin(app.getId(), pageId, (String) url, "{}", parentId)
            || !JSCBridge.showPageInKotlin(app.getId(), pageId, null, 0)) {
            finish(app, options, false, "openDialogPage:fail page not created");
            return null;
        }
        finish(app, options, true, "openDialogPage:ok");
        return pageObject(app.getId(), pageId);
    }

    private static Object closeDialogPage(AppRuntime app, Map<?, ?> options) {
        Integer pageId = pageIdOf(options.get("dialogPage"));
        if (pageId == null) {
            UniPageImpl2 top = app.getPageManager().topPage();
            pageId = top instanceof PageDialog ? top.getPageId() : null;
        }
        if (pageId == null || !(app.findPageById(pageId) instanceof PageDialog)
            || !JSCBridge.closePageInKotlin(app.getId(), pageId, null, 0)) {
            finish(app, options, false, "closeDialogPage:fail dialog page not found");
            return null;
        }
        finish(app, options, true, "closeDialogPage:ok");
        return null;
    }

    /** Calls the success or fail closure, then complete, with the result's errMsg. */
    private static void finish(AppRuntime app, Map<?, ?> options, boolean ok, String errMsg) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("errMsg", errMsg);
        for (String key : new String[]{ok ? "success" : "fail", "complete"}) {
            Object closure = options.get(key);
            if (closure instanceof JSMethodInvoke.ClosureReference) {
                JSMethodInvoke.dispatchClosure(app.getId(), ((JSMethodInvoke.ClosureReference) closure).closureId, result);
            }
        }
    }

    @Resetter
    public static void reset() {
        JSUniEventBus.clear();
    }
}
