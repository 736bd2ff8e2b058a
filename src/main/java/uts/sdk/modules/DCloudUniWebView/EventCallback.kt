package uts.sdk.modules.DCloudUniWebView

/** What the web view reports to its element. onMessage's type: 1 a message from the page, 2 one for the web-view service. */
interface EventCallback {
	fun onError(errCode: Number, errMsg: String, fullUrl: String)
	fun onLoading(url: String)
	fun onLoad(url: String)
	fun onDownload(url: String, userAgent: String, contentDisposition: String, mimetype: String, contentLength: Number)
	fun onMessage(params: String, type: Number)
	fun onContentHeightChange(height: Number)
	fun onConsoleMessage(message: String, lineNumber: Number, sourceId: String)
}
