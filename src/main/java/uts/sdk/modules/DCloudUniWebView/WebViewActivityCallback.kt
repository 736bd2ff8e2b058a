/*
 * Forwards activity results to the wrapped NativeWebViewImpl's handleOnActivityResult until
 * destroy drops the reference; after that, results are ignored.
 */
package uts.sdk.modules.DCloudUniWebView

import android.content.Intent
import io.dcloud.uniappxv.runtime.UniActivityCallback
import io.dcloud.uniappxv.runtime.UniActivityParams

open class WebViewActivityCallback(webview: NativeWebViewImpl) : UniActivityCallback() {
	private var webview: NativeWebViewImpl? = webview

	override fun onActivityResult(params: UniActivityParams, requestCode: Int, resultCode: Int, data: Intent?) {
		this.webview?.handleOnActivityResult(requestCode, resultCode, data)
	}
	
	fun destroy() {
		this.webview = null
	}
}
