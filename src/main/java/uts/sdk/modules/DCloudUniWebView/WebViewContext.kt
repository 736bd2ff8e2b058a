/*
 * Script-facing handle for a web-view: navigation, script evaluation, content height and data
 * loading.
 */
package uts.sdk.modules.DCloudUniWebView

interface WebViewContext {
	fun back()

	fun forward()

	fun reload()

	fun stop()

	fun evalJS(js: String)

	fun getContentHeight(): Number

	fun loadData(options: UniWebViewContextLoadDataOptions)
}
