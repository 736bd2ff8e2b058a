// Stand-in for the JS engine behind io.dcloud.uniappxv.js_invoke.JSMethodInvoke (libuniappx), as a Robolectric
// shadow: a task for the main thread runs there and is waited for; the other methods answer their defaults.
package shadows;

import android.os.Handler;
import android.os.Looper;

import io.dcloud.uniappxv.js_invoke.JSMethodInvoke;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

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
}
