/*
 * Declares the events a native PDF view reports: ready and state with page, count and scale, find
 * progress, errors, and bookmark JSON, which subclasses may ignore.
 */
package uts.sdk.modules.aimcbdPdfViewer

/**
 * PDF 原生视图事件回调；`onBookmarksJson` 默认不处理。
 */
abstract class AimcbdPdfCallbacks {
	abstract fun onReady(page : Int, pageCount : Int, scale : Double)
	abstract fun onState(page : Int, pageCount : Int, scale : Double)
	abstract fun onFind(
		keyword : String,
		page : Int,
		index : Int,
		total : Int,
		done : Boolean
	)
	abstract fun onError(message : String)
	open fun onBookmarksJson(json : String) {
	}
}
