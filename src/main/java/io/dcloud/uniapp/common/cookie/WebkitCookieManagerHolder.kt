/*
 * Lazily creates one WebView cookie manager with cookies accepted, always building it on the main
 * thread. Callers on other threads post the setup to the main looper and block on a latch for up
 * to ten seconds. A failure raised there is kept in initFailure and attached as the cause of the
 * exception the caller gets.
 */
package io.dcloud.uniapp.common.cookie

import android.os.Handler
import android.os.Looper
import io.dcloud.uniappxv.utils.UniLog
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object WebkitCookieManagerHolder {
    private const val MAIN_THREAD_WAIT_TIMEOUT_MS = 10_000L
    private const val TAG = "WebkitCookieManager"

    private val initLock = Any()

    @Volatile
    private var instance: android.webkit.CookieManager? = null

    @Volatile
    private var initFailure: Throwable? = null

    fun getInstance(): android.webkit.CookieManager {
        // Fast path: once instance is set, it is returned without locking or thread checks.
        instance?.let { return it }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return initOnMainThread()
        }

        // Initialize on the main thread and wait for it here.
        val latch = CountDownLatch(1)
        // Each waiting caller posts its own task; the checks in initOnMainThread make later tasks
        // return the cached instance.
        Handler(Looper.getMainLooper()).post {
            try {
                initOnMainThread()
            } catch (t: Throwable) {
                initFailure = t
                UniLog.e(TAG, "init webkit cookie manager failed on main thread", t)
            } finally {
                latch.countDown()
            }
        }

        val completed = try {
            latch.await(MAIN_THREAD_WAIT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            // Restores the interrupt flag and treats the wait as not completed, so the timeout
            // message is used.
            Thread.currentThread().interrupt()
            false
        }
        // After a timeout the posted task may still finish later and set instance for the next
        // call.
        return instance ?: throw IllegalStateException(
            if (completed) {
                "webkit cookie manager init failed on main thread"
            } else {
                "wait webkit cookie manager init on main thread timeout(${MAIN_THREAD_WAIT_TIMEOUT_MS}ms)"
            },
            initFailure
        )
    }

    private fun initOnMainThread(): android.webkit.CookieManager {
        instance?.let { return it }
        // Checked again under the lock so two entries build and log the manager only once.
        synchronized(initLock) {
            instance?.let { return it }
            val start = System.nanoTime()
            return android.webkit.CookieManager.getInstance().apply {
                setAcceptCookie(true)
                instance = this
                initFailure = null
                val costMs = (System.nanoTime() - start) / 1_000_000
                UniLog.i(
                    TAG,
                    "init webview cookie manager cost=${costMs}ms thread=${Thread.currentThread().name}"
                )
            }
        }
    }
}
