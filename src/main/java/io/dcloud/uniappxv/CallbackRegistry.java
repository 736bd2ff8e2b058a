/*
 * Keeps per-app maps of callbacks and of theme listeners keyed by generated integer ids, plus one
 * shared map from each id back to its app id, so removal needs only the id. register and
 * unregister act on whichever listener map and id counter the caller passes in; notifyThemeChanged
 * reads only the theme listeners.
 */
package io.dcloud.uniappxv;

import io.dcloud.uts.UTSJSONObject;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;

public abstract class CallbackRegistry {

    public static final AtomicInteger nextCallbackId = new AtomicInteger(1000);

    public static final AtomicInteger nextListenerId = new AtomicInteger(3000);

    public static final ConcurrentHashMap<String, ConcurrentHashMap<Integer, Function1>> callbacksByName = new ConcurrentHashMap<>();

    public static final ConcurrentHashMap<String, ConcurrentHashMap<Integer, Function1>> themeListenersByName = new ConcurrentHashMap<>();

    public static final ConcurrentHashMap nameById = new ConcurrentHashMap<>();

    public static Integer register(AppRuntime appRuntime, AtomicInteger idGenerator, ConcurrentHashMap listeners, Function1 handler) {
        String appId = appRuntime.getAppId();
        int id = idGenerator.getAndIncrement();
        Object handlers = listeners.get(appId);
        if (handlers == null) {
            handlers = new ConcurrentHashMap<>();
            // putIfAbsent settles a race between two first registrations for the same app, so both
            // end up using the map that was stored.
            Object existing = listeners.putIfAbsent(appId, handlers);
            if (existing != null) {
                handlers = existing;
            }
        }
        ((ConcurrentHashMap) handlers).put(id, handler);
        nameById.put(id, appId);
        return id;
    }

    public static void unregister(Number number, ConcurrentHashMap listeners) {
        int id = number.intValue();
        // An id never registered, or already removed, is absent here, so the call does nothing.
        String appId = (String) nameById.get(id);
        if (appId == null) {
            return;
        }
        ConcurrentHashMap handlers = (ConcurrentHashMap) listeners.get(appId);
        if (handlers != null) {
            handlers.remove(Integer.valueOf(id));
        }
        nameById.remove(Integer.valueOf(id));
    }

    public static void notifyThemeChanged(String appId, int appTheme) {
        Map themeListenerMap = (ConcurrentHashMap) themeListenersByName.get(appId);
        if (themeListenerMap == null) {
            return;
        }
        for (Map.Entry entry : (Set<Map.Entry>) themeListenerMap.entrySet()) {
            // -1 maps to "auto", 0 to "dark" and any other value to "light"; for example 1 sends
            // {appTheme: "light"} to each listener of that app.
            String themeName = appTheme != -1 ? appTheme != 0 ? "light" : "dark" : "auto";
            UTSJSONObject theme = new UTSJSONObject(MapsKt.mapOf(TuplesKt.to("appTheme", themeName)));
            ((Function1) entry.getValue()).invoke(theme);
        }
    }
}
