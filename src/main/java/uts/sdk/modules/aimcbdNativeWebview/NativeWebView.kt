/*
 * Wraps a system WebView in a white FrameLayout bound to a uni-app native view element, configures
 * it, and relays page events to an optional listener and to element events. The view is built once
 * in the constructor; if the element has no Activity, webView stays null and each method that
 * needs it returns without effect. The client, chrome client and JS bridge objects receive this
 * instance and call back into the emit methods, which go silent once destroy sets destroyed.
 * Cookies are written through CookieManager and flushed on API 28 and below.
 */
package uts.sdk.modules.aimcbdNativeWebview

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import io.dcloud.uniappxv.runtime.UniNativeViewElement
import io.dcloud.uniappxv.runtime.UniNativeViewEvent
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.toString

open class NativeWebView {
	private var element: UniNativeViewElement
	private var listener: NativeWebViewListener?
	private var root: FrameLayout? = null
	private var webView: WebView? = null
	/**
	 * Set only by destroy and never cleared; every emit method and safeDispatch check it, so late
	 * WebView callbacks are dropped.
	 */
	private var destroyed: Boolean = false
	/** API 28 及以下：写入 Cookie 后须显式 flush */
	private var legacyCookieBridge: Boolean = false
	/**
	 * Last non-blank URL passed to loadUrl; resolveCookieBaseUrl falls back to it for non-absolute
	 * page URLs.
	 */
	private var currentUrl: String = ""

	constructor(element: UniNativeViewElement, listener: NativeWebViewListener? = null) {
		try {
			// A failure here is ignored so the view is still built.
			AimcbdNativeWebViewLeakHelper.install()
		} catch (e: Throwable) {
		}
		this.element = element
		this.listener = listener
		bindView()
	}

	/** 绑定系统 android.webkit.WebView */
	private fun bindView() {
		val activity = element.getAndroidActivity()
		// Without an Activity nothing is created or bound, leaving root and webView null.
		if (activity == null) return
		val container = FrameLayout(activity)
		container.setBackgroundColor(Color.WHITE)
		val wv = WebView(activity)
		wv.setBackgroundColor(Color.WHITE)
		try { wv.setBackgroundResource(0) } catch (e: Throwable) {}
		container.addView(wv, FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT,
		))
		this.legacyCookieBridge = isLegacyCookieBridge()
		val ws = wv.getSettings()
		ws.setJavaScriptEnabled(true)
		ws.setDomStorageEnabled(true)
		ws.setAllowFileAccess(true)
		ws.setLoadWithOverviewMode(true)
		ws.setUseWideViewPort(true)
		ws.setCacheMode(WebSettings.LOAD_DEFAULT)
		ws.setSupportZoom(true)
		ws.setBuiltInZoomControls(true)
		ws.setDisplayZoomControls(false)
		ws.setMediaPlaybackRequiresUserGesture(false)
		ws.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE)
		// Third-party cookie acceptance is set per WebView instance, so syncSessionCookies sets it
		// again for this view.
		android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true)
		android.webkit.CookieManager.getInstance().setAcceptCookie(true)
		// The legacy flag is passed by value here, so the client keeps the value read at bind
		// time.
		wv.setWebViewClient(AimcbdWebViewClient(this as NativeWebView, legacyCookieBridge))
		wv.setWebChromeClient(AimcbdWebChromeClient(this as NativeWebView))
		// The name must match the global BRIDGE_JS calls, and destroy removes the interface by the
		// same name.
		wv.addJavascriptInterface(AimcbdJsBridge(this as NativeWebView), "AimcbdNativeBridge")
		wv.setOverScrollMode(android.view.View.OVER_SCROLL_IF_CONTENT_SCROLLS)
		this.root = container
		this.webView = wv
		// Only the container is handed to the element; the WebView fills it through MATCH_PARENT.
		element.bindAndroidView(container as View)
	}

	open fun setListener(listener: NativeWebViewListener?) {
		this.listener = listener
	}

	/** 将给定 Cookie 写入系统 WebView Cookie 库，完成后回调 onReady */
	open fun syncSessionCookies(pageUrl: String, items: UTSArray<UTSJSONObject>, onReady: () -> Unit) {
		// A relative pageUrl is replaced by the last loaded URL before the cookie origin is
		// resolved.
		val url = AimcbdWebViewCookieHelper.resolveCookieOriginUrl(resolveCookieBaseUrl(pageUrl))
		val secure = url.indexOf("https://") == 0
		val cm = android.webkit.CookieManager.getInstance()
		cm.setAcceptCookie(true)
		if (webView != null) {
			cm.setAcceptThirdPartyCookies(webView!!, true)
		}
		for (item in items) {
			// Missing fields become empty strings; items with a blank name are skipped, and the
			// value is kept untrimmed.
			val name = ("" + (item["name"] ?: "").toString(10)).trim()
			val value = "" + (item["value"] ?: "").toString(10)
			if (name == "") {
				continue
			}
			val domain = ("" + (item["domain"] ?: "").toString(10)).trim()
			val path = ("" + (item["path"] ?: "/").toString(10)).trim()
			val pathVal = if (path != "") path else "/"
			// Example: name "sid", value "abc", no domain, path "" on an https URL gives "sid=abc;
			// Path=/; Secure".
			var c = name + "=" + value + "; Path=" + pathVal
			if (domain != "") {
				c += "; Domain=" + domain
			}
			if (secure) {
				c += "; Secure"
			}
			cm.setCookie(url, c)
		}
		// The flush runs before onReady, so on API 28 and below the cookies are persisted before
		// the caller continues.
		flushCookiesIfLegacy()
		onReady()
	}

	private fun resolveCookieBaseUrl(pageUrl: String): String {
		val s = ("" + pageUrl).trim()
		// Fallback applies only when the input is not http(s) and a page has been loaded;
		// otherwise the trimmed input is returned, possibly empty.
		if (s.indexOf("http://") != 0 && s.indexOf("https://") != 0 && currentUrl != "") {
			return currentUrl
		}
		return s
	}

	open fun loadUrl(url: String) {
		val s = ("" + url).trim()
		val wv = webView
		if (s == "" || wv == null) return
		// Recorded before loading so later cookie syncs with relative URLs resolve against this
		// page.
		currentUrl = s
		flushCookiesIfLegacy()
		wv.loadUrl(s)
	}

	private fun flushCookiesIfLegacy() {
		if (legacyCookieBridge) {
			AimcbdWebViewCookieHelper.flushCookies()
		}
	}

	open fun injectBridge() {
		evalJS(BRIDGE_JS)
	}

	open fun evalJS(code: String) {
		val js = "" + code
		val wv = webView
		// A blank script or missing view is a no-op; no result callback is passed and errors are
		// ignored.
		if (js == "" || wv == null) return
		try {
			wv.evaluateJavascript(js, null)
		} catch (e: Throwable) {}
	}

	/** 通过切换 overscroll 模式控制边缘回弹效果 */
	open fun setBounces(enabled: Boolean) {
		val wv = webView
		if (wv == null) return
		wv.setOverScrollMode(if (enabled) android.view.View.OVER_SCROLL_IF_CONTENT_SCROLLS else android.view.View.OVER_SCROLL_NEVER)
	}

	open fun setCacheMode(mode: String) {
		val wv = webView
		if (wv == null) return
		// Example: " No-Cache " becomes "no-cache" and selects LOAD_NO_CACHE; any other string,
		// including empty, restores LOAD_DEFAULT.
		val m = ("" + mode).trim().lowercase()
		try {
			when (m) {
				"nocache", "no-cache", "load_no_cache" -> {
					wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE)
				}
				else -> {
					wv.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT)
				}
			}
		} catch (e: Throwable) {}
	}

	open fun back() {
		val wv = webView
		if (wv == null) return
		// Navigation happens only when history allows it, so calls at either end do nothing.
		if (wv.canGoBack() == true) {
			wv.goBack()
		}
	}

	open fun forward() {
		val wv = webView
		if (wv == null) return
		if (wv.canGoForward() == true) {
			wv.goForward()
		}
	}

	open fun canGoBack(): Boolean {
		val wv = webView
		return wv != null && wv.canGoBack() == true
	}

	open fun canGoForward(): Boolean {
		val wv = webView
		return wv != null && wv.canGoForward() == true
	}

	open fun stop() {
		val wv = webView
		if (wv != null) {
			wv.stopLoading()
		}
	}

	open fun reload() {
		val wv = webView
		if (wv != null) {
			wv.reload()
		}
	}

	open fun emitLoading(url: String) {
		if (destroyed) return
		// The listener is invoked before the element event is dispatched.
		listener?.onLoading?.invoke(url)
		safeDispatch("loading", _uO("url" to url))
	}

	open fun emitLoad(url: String) {
		if (destroyed) return
		listener?.onLoad?.invoke(url)
		safeDispatch("pageload", _uO("url" to url))
	}

	open fun emitError(url: String, message: String) {
		if (destroyed) return
		listener?.onError?.invoke(url, message)
		safeDispatch("pageerror", _uO("url" to url, "message" to message))
	}

	open fun emitProgress(progress: Int) {
		if (destroyed) return
		listener?.onProgress?.invoke(progress)
		safeDispatch("progress", _uO("progress" to progress))
	}

	/** 切换到主线程后派发 message 事件 */
	open fun emitMessageOnMain(payload: String) {
		if (destroyed) return
		val msg = "" + payload
		// On the main thread, emitMessage checks destroyed again, since destroy may run before the
		// posted task.
		UTSAndroid.getDispatcher("main").async(fun(_: Any?) {
			emitMessage(msg)
		})
	}

	open fun emitMessage(payload: String) {
		if (destroyed) return
		listener?.onMessage?.invoke(payload)
		safeDispatch("message", _uO("data" to payload))
	}

	open fun emitNavState() {
		if (destroyed) return
		// Both flags are false when no WebView exists.
		val canBack = canGoBack()
		val canForward = canGoForward()
		safeDispatch("navstate", _uO(
			"canBack" to canBack,
			"canForward" to canForward,
		))
	}

	/**
	 * Dispatch errors are swallowed so a failing element cannot break WebView callbacks.
	 */
	private fun safeDispatch(name: String, detail: UTSJSONObject) {
		if (destroyed) return
		try {
			element.dispatchEvent(UniNativeViewEvent(name, detail))
		} catch (e: Throwable) {}
	}

	/**
	 * 先停加载、卸 client/回调，再从父 View 移除并 destroy。
	 */
	open fun destroy() {
		// A repeat call only repeats unregister.
		if (destroyed) {
			try { AimcbdNativeWebViewLeakHelper.unregister(this as NativeWebView) } catch (e: Throwable) {}
			return
		}
		destroyed = true
		listener = null
		val wv = webView
		val container = root
		// Fields are cleared before teardown so any later call finds no WebView and returns early.
		webView = null
		root = null
		if (wv != null) {
			try {
				wv.stopLoading()
				try {
					// Loading a blank page stops the current page's activity before the clients
					// are swapped for plain defaults, which detaches this instance from WebView
					// callbacks.
					wv.loadUrl("about:blank")
				} catch (e: Throwable) {}
				try {
					wv.setWebChromeClient(android.webkit.WebChromeClient())
				} catch (e: Throwable) {}
				try {
					wv.setWebViewClient(android.webkit.WebViewClient())
				} catch (e: Throwable) {}
				try {
					wv.removeJavascriptInterface("AimcbdNativeBridge")
				} catch (e: Throwable) {}
				try {
					// The WebView is detached from its parent before destroy is called on it.
					val p = wv.getParent()
					if (p != null && p is ViewGroup) {
						(p as ViewGroup).removeView(wv)
					}
				} catch (e: Throwable) {}
				// If stopLoading or destroy throws, the rest of this block is skipped, but
				// container cleanup and unregister still run.
				wv.destroy()
			} catch (e: Throwable) {}
		}
		if (container != null) {
			try {
				container.removeAllViews()
			} catch (e: Throwable) {}
		}
		try {
			AimcbdNativeWebViewLeakHelper.unregister(this as NativeWebView)
		} catch (e: Throwable) {}
	}
}
