/*
 * Forwards each progress value reported by WebChromeClient to the host after the default handling.
 */
package uts.sdk.modules.aimcbdNativeWebview

import android.webkit.WebChromeClient
import android.webkit.WebView

open class AimcbdWebChromeClient(private val host: NativeWebView) : WebChromeClient() {
  override fun onProgressChanged(view: WebView?, newProgress: Int) {
    super.onProgressChanged(view, newProgress)
    host.emitProgress(newProgress)
  }
}
