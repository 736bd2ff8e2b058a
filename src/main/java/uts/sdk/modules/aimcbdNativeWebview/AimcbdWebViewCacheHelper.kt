/*
 * The caller blocks on a latch while the main thread builds a throwaway WebView on the application
 * context, clears its cache including disk files, and destroys it.
 */
package uts.sdk.modules.aimcbdNativeWebview

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.WebView

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** 在主线程用临时 WebView 清除 WebView 缓存，最多等待 8 秒，返回是否成功。 */
object AimcbdWebViewCacheHelper {
  @JvmStatic
  fun clearSync(context: Context): Boolean {
    val latch = CountDownLatch(1)
    var ok = false
    val app = context.applicationContext
    Handler(Looper.getMainLooper()).post {
      try {
        val wv = WebView(app)
        wv.clearCache(true)
        wv.destroy()
        ok = true
      } catch (_: Throwable) {
        ok = false
      } finally {
        latch.countDown()
      }
    }
    return try {
      // On timeout this returns false even if the task later succeeds; called from the main
      // thread, the task cannot run during the wait, so the result is false.
      latch.await(8, TimeUnit.SECONDS) && ok
    } catch (_: InterruptedException) {
      false
    }
  }
}
