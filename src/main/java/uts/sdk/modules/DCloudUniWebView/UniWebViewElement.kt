/*
 * Native element for the web-view tag. It forwards navigation, script, data-loading and height
 * calls to the NativeWebView last passed to setNativeWebView. While none is set, each call does
 * nothing and getContentHeight returns 0.
 */
package uts.sdk.modules.DCloudUniWebView

import android.view.View
import android.webkit.WebView
import io.dcloud.uniappxv.runtime.UniNativeViewElementImpl

open class UniWebViewElement : UniNativeViewElementImpl() {
	companion object {
		/**
		 * Turns on whole-document drawing for WebViews in the process; the platform requires this
		 * before any WebView is created.
		 */
		fun enableWholeDraw() {
			WebView.enableSlowWholeDocumentDraw()
		}
	}

	private var nativeWebView: NativeWebView? = null
	public override var tagName: String = "WEB-VIEW"
	public override var nodeName: String = "WEB-VIEW"
	fun setNativeWebView(nativeWebView: NativeWebView?) {
		this.nativeWebView = nativeWebView
	}

	fun back() {
		this.nativeWebView?.back()
	}

	fun forward() {
		this.nativeWebView?.forward()
	}

	fun reload() {
		this.nativeWebView?.reload()
	}

	fun stop() {
		this.nativeWebView?.stop()
	}

	fun evalJS(js: String) {
		this.nativeWebView?.evalJS(js)
	}

	fun getContentHeight(): Number {
		return this.nativeWebView?.contentHeight ?: 0
	}

	fun loadData(options: UniWebViewElementLoadDataOptions) {
		this.nativeWebView?.loadData(options)
	}

	override fun <T : View> getAndroidView(): T {
		return this.nativeWebView?.webViewImpl?.getAndroidWebView() as T
	}
}
