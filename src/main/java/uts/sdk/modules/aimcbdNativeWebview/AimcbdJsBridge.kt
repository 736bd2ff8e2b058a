/*
 * Exposes two methods to page JavaScript: postMessage forwards text to the host's main-thread
 * emitter, and storeCdnCa hands a string to the cookie helper.
 */
package uts.sdk.modules.aimcbdNativeWebview

import android.webkit.JavascriptInterface

class AimcbdJsBridge(private val host: NativeWebView) {
    @JavascriptInterface
    fun postMessage(msg: String) {
        host.emitMessageOnMain("" + msg)
    }

    @JavascriptInterface
    fun storeCdnCa(ca: String) {
        try {
            AimcbdWebViewCookieHelper.rememberCdnCa("" + ca)
        } catch (e: Throwable) {
            // Failures to store the CA are ignored
        }
    }
}
