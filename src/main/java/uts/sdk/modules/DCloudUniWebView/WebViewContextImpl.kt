/*
 * Implements WebViewContext by forwarding each call to a UniWebViewElement held through a weak
 * reference, so this handle does not keep the element alive. Once the element is collected, calls
 * do nothing and getContentHeight returns 0.
 */
package uts.sdk.modules.DCloudUniWebView

import java.lang.ref.WeakReference

open class WebViewContextImpl : WebViewContext {
	private var webviewElementRef: WeakReference<UniWebViewElement>? = null

	constructor(webviewElement: UniWebViewElement) {
		this.webviewElementRef = WeakReference(webviewElement)
	}

	override fun back() {
		this.webviewElementRef?.get()?.back()
	}

	override fun forward() {
		this.webviewElementRef?.get()?.forward()
	}

	override fun reload() {
		this.webviewElementRef?.get()?.reload()
	}

	override fun stop() {
		this.webviewElementRef?.get()?.stop()
	}

	override fun evalJS(js: String) {
		this.webviewElementRef?.get()?.evalJS(js)
	}

	override fun getContentHeight(): Number {
		return this.webviewElementRef?.get()?.getContentHeight() ?: 0
	}

	/**
	 * Copies the options field by field into the element's own options type.
	 */
	override fun loadData(options: UniWebViewContextLoadDataOptions) {
		this.webviewElementRef?.get()?.loadData(
			UniWebViewElementLoadDataOptions(
				options.data,
				options.baseURL,
				options.mimeType,
				options.encoding
			)
		)
	}
}
