// Stand-in for the JS side's uni event bus (uni.$on/$once/$off/$emit in the engine, libuniappx), which the Kotlin
// side reaches through JSMethodInvoke: listeners are the Kotlin closures handed over, called back by their id.
package shadows;

import io.dcloud.uniappxv.js_invoke.JSMethodInvoke;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class JSUniEventBus {
    private static final class Listener {
        final int closureId;
        final boolean once;

        Listener(int closureId, boolean once) {
            this.closureId = closureId;
            this.once = once;
        }
    }

    private static final Map<String, List<Listener>> listeners = new HashMap<>();

    private JSUniEventBus() {
    }

    private static String key(int appId, Object eventName) {
        return appId + "/" + eventName;
    }

    private static int closureId(Object callback) {
        return ((JSMethodInvoke.ClosureReference) callback).closureId;
    }

    static synchronized void clear() {
        listeners.clear();
    }

    /** Runs `uni.<methodName>(...args)`; true when the method is one of the bus's. */
    static boolean handles(String methodName) {
        return methodName.equals("$on") || methodName.equals("$once") || methodName.equals("$off") || methodName.equals("$emit");
    }

    static synchronized Object invoke(int appId, String methodName, Object[] args) {
        // In uni-app, uni.$off() with no arguments removes every listener, but here it fails at
        // args[0], and a listener is kept per app id and the event name's string form.
        String key = key(appId, args[0]);
        switch (methodName) {
            case "$on":
            case "$once":
                listeners.computeIfAbsent(key, k -> new ArrayList<>()).add(new Listener(closureId(args[1]), methodName.equals("$once")));
                return null;
            case "$off":
                if (args.length < 2 || args[1] == null) {
                    listeners.remove(key);
                } else {
                    List<Listener> list = listeners.get(key);
                    int id = closureId(args[1]);
                    if (list != null) list.removeIf(l -> l.closureId == id);
                }
                return null;
            default: {
                List<Listener> list = listeners.get(key);
                if (list == null) return null;
                Object[] eventArgs = new Object[args.length - 1];
                System.arraycopy(args, 1, eventArgs, 0, eventArgs.length);
                for (Listener l : new ArrayList<>(list)) {
                    if (l.once) list.remove(l);
                    JSMethodInvoke.dispatchClosure(appId, l.closureId, eventArgs);
                }
                return null;
            }
        }
    }
}
