/*
 * Routes WebView callbacks to the host NativeWebView: page start emits loading, page finish and
 * history updates re-inject the bridge and emit navigation state, and main-frame errors are
 * reported. With legacyCookieBridge set, it also hands cookie work to AimcbdWebViewCookieHelper on
 * page start, page finish and every request.
 */
package uts.sdk.modules.aimcbdNativeWebview

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

open class AimcbdWebViewClient(
  private val host: NativeWebView,
  private val legacyCookieBridge: Boolean
) : WebViewClient() {
  override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
    super.onPageStarted(view, url, favicon)
    if (legacyCookieBridge) AimcbdWebViewCookieHelper.onMainFrameStarted(url ?: "")
    host.emitLoading(url ?: "")
  }

  override fun onPageFinished(view: WebView?, url: String?) {
    super.onPageFinished(view, url)
    if (legacyCookieBridge) AimcbdWebViewCookieHelper.flushCookies()
    host.injectBridge()
    host.emitLoad(url ?: "")
    host.emitNavState()
  }

  override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
    // Without the legacy bridge, this client never intercepts requests.
    if (!legacyCookieBridge) {
      return super.shouldInterceptRequest(view, request)
    }
    val intercepted = AimcbdWebViewCookieHelper.interceptRequestWithCookies(request)
    // A null from the helper falls through to the default handling.
    if (intercepted != null) return intercepted
    return super.shouldInterceptRequest(view, request)
  }

  override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
    super.onReceivedError(view, request, error)
    // Sub-resource failures are ignored; only main-frame errors reach the host.
    if (request != null && request.isForMainFrame) {
      val desc = if (error != null) "${error.description}" else "error"
      val d = desc.lowercase()
      // 被中止的加载不作为错误上报
      val ignore = d.indexOf("err_aborted") >= 0 || d.indexOf("aborted") >= 0
      if (!ignore) {
        host.emitError(request.url?.toString() ?: "", desc)
        host.emitNavState()
      }
    }
  }

  override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
    super.doUpdateVisitedHistory(view, url, isReload)
    // Runs on every history update as well as on page finish, so the bridge is injected again
    // after each one.
    host.injectBridge()
    host.emitNavState()
  }
}
