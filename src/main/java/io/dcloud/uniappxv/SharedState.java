/*
 * Process-wide static state guarded by lock: the current RetryPluginTask, its id, a ready flag,
 * and a Handler bound to the main looper.
 */
package io.dcloud.uniappxv;

import android.os.Handler;
import android.os.Looper;

public final class SharedState {
    public static final Object lock = new Object();
    public static RetryPluginTask current;
    public static int currentId;
    public static boolean ready;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Reads ready and currentId together under lock. It returns true only when ready is set and
     * the id matches.
     */
    public static boolean isCurrent(int id) {
        synchronized (lock) {
            if (ready) {
                return currentId == id;
            }
            return false;
        }
    }
}
