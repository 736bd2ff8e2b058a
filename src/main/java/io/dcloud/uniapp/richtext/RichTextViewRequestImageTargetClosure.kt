/*
 * Receives the result of one image load and routes it back to the owning RichTextView. A loaded
 * bitmap is cached on the calling thread, and the rest of the work is posted to the view's main
 * handler. Success and failure both end the request first. They update the engine only while the
 * view is open, still on the request's content version and still holding the same engine instance.
 */
package io.dcloud.uniapp.richtext

import android.graphics.Bitmap

/**
 * RichTextView — 图片请求回调
 *
 * 图片成功/失败回调。
 */
class RichTextViewRequestImageTargetClosure internal constructor(
	private val view: RichTextView,
	private val url: String,
	private val requestVersion: Int,
	private val requestEngine: RichTextEngine,
) : RichTextImageTarget {
	override fun onBitmapReady(bitmap: Bitmap) {
		// 取出图片保护标记后写入位图缓存。
		val veryImportant = view.takeImageProtection(url, requestVersion)
		RichTextBitmapCache.put(url, bitmap, veryImportant)
		view.mainHandler.post {
			// 先结束该图片请求，再检查视图与版本是否仍匹配。
			view.completeImageRequest(url, requestVersion)
			// For example, a request for version 3 that succeeds after the content moved to 4
			// still fills the cache but skips the engine.
			if (!view.isClosed && view.contentVersion == requestVersion && view.engine === requestEngine) {
				requestEngine.onImageBitmapReady(url, bitmap)
				view.schedulePendingImageBatchFlush(requestEngine)
			}
		}
	}

	override fun onLoadFailed(error: String) {
		view.mainHandler.post {
			// 失败同样先结束该图片请求。
			view.completeImageRequest(url, requestVersion)
			if (!view.isClosed && view.contentVersion == requestVersion && view.engine === requestEngine) {
				requestEngine.onImageFailed(url, error)
				view.refreshTilesAfterImageStateChanged()
			}
		}
	}
}
