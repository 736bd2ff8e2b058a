// Stand-in for the JS engine behind io.dcloud.uniappxv.js_invoke.JSMethodInvoke (libuniappx), as a Robolectric
// shadow: a task for the main thread runs there and is waited for; uni.$on/$once/$off/$emit go to the JS side's event
// bus (JSUniEventBus); the other methods answer their defaults.
package shadows;

import android.os.Handler;
import android.os.Looper;

import io.dcloud.uniappxv.js_invoke.JSMethodInvoke;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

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
        return JSUniEventBus.handles(methodName) ? JSUniEventBus.invoke(appId, methodName, args) : null;
    }

    @Resetter
    public static void reset() {
        JSUniEventBus.clear();
    }
}
