/*
 * Relays each native viewer event to the held NativePdfViewer. Ready, state, find and bookmark
 * events go to its matching onNative methods, and error messages go to emitError.
 */
package uts.sdk.modules.aimcbdPdfViewer

/**
 * 与 [NativePdfViewer] 交互的回调实现。
 */
class AimcbdPdfAndroidCallbacks(
	private var host: NativePdfViewer
) : AimcbdPdfCallbacks() {
	override fun onReady(page : Int, pageCount : Int, scale : Double) {
		host.onNativeReady(page, pageCount, scale)
	}
	override fun onState(page : Int, pageCount : Int, scale : Double) {
		host.onNativeState(page, pageCount, scale)
	}
	override fun onFind(
		keyword : String,
		page : Int,
		index : Int,
		total : Int,
		done : Boolean
	) {
		host.onNativeFind(keyword, page, index, total, done)
	}
	override fun onError(message : String) {
		host.emitError(message)
	}
	override fun onBookmarksJson(json : String) {
		host.onNativeBookmarksJson(json)
	}
}
