/*
 * A retrying Runnable that loads a file into the helper's pdfView once the view has a size, then
 * wires viewer callbacks back into the helper's state. Every run and callback first compares its
 * gen with helper.openGeneration, so work from an older open is dropped. Ready is emitted from
 * onRender, or by a 6500 ms fallback. Page and scale changes update the helper and emit state
 * unless suppressed or dragging.
 */
package uts.sdk.modules.aimcbdPdfViewer

import com.github.barteksc.pdfviewer.util.FitPolicy

import java.io.File
import java.util.concurrent.atomic.AtomicReference

import kotlin.math.max

/**
 * 打开 PDF 的加载任务；视图尚未布局时延迟重试。
 */
class AimcbdPdfAndroidHelperOpenPathLoadRunnableClosure internal constructor(
	private val gen : Int,
	private val helper : AimcbdPdfAndroidHelper,
	private val path : AtomicReference<String?>,
	private val file : File,
	private val targetZero : Int
) : Runnable {
	override fun run() {
		if (gen != helper.openGeneration) {
			return
		}
		// Also stops if the helper's path no longer matches the captured path.
		if (helper.filePath != path.get()) {
			return
		}
		helper.ensurePdfViewSized()
		// PDF loading needs a laid-out view. A zero width or height falls through to the delayed
		// retry below.
		if (helper.pdfView.width > 0 && helper.pdfView.height > 0) {
			try {
				helper.pdfView.setBackgroundColor(helper.pageBg)
				helper.pdfView.fromFile(file)
					.enableSwipe(true)
					.swipeHorizontal(false)
					.enableDoubletap(true)
					.defaultPage(kotlin.math.max(0, targetZero))
					.spacing(8)
					.pageFitPolicy(FitPolicy.WIDTH)
					.fitEachPage(false)
					.enableAntialiasing(true)
					.enableAnnotationRendering(false)
					.onLoad { nbPages ->
						if (gen != helper.openGeneration) return@onLoad
						helper.pageCount = nbPages
						// Clamps the requested page to 1..pageCount; for example, 0 becomes 1 and
						// 9 becomes 5 in a 5-page file.
						helper.page = helper.pendingInitialPage.coerceIn(1, max(1, nbPages))
						helper.mainHandler.post {
							if (gen != helper.openGeneration) return@post
							helper.emitBookmarksFromPdfium(path.get()!!, gen)
							helper.scheduleCollectLinks(path.get()!!, gen)
						}
						// This is a fallback in case onRender never emits ready. readyEmitted
						// prevents a second ready signal.
						helper.mainHandler.postDelayed({
							if (gen != helper.openGeneration) return@postDelayed
							if (helper.readyEmitted) return@postDelayed
							helper.syncScaleFromView()
							helper.suppressState = false
							helper.emitReadyOnce()
							helper.emitState(true)
						}, 6500)
					}
					.onRender { nbPages ->
						if (gen != helper.openGeneration) return@onRender
						helper.pageCount = nbPages
						val wantDisplay = helper.pendingInitialPage.coerceIn(1, max(1, nbPages))
						var curD = -1
						try {
							curD = helper.pdfView.currentPage
						} catch (_e : Throwable) {
						}
						// pdfView pages are zero-based, while helper.page is one-based, so only a
						// mismatch on a page after the first triggers a jump.
						if (wantDisplay > 1 && curD != wantDisplay - 1) {
							try {
								helper.pdfView.jumpTo(wantDisplay - 1, false)
							} catch (_e : Throwable) {
							}
						}
						helper.page = wantDisplay
						helper.pdfView.post {
							if (gen != helper.openGeneration) return@post
							helper.syncScaleFromView()
							helper.suppressState = false
							helper.emitReadyOnce()
							helper.emitState(true)
							if (!helper.bookmarksEmitted) {
								helper.emitBookmarksFromPdfium(path.get()!!, gen)
							}
						}
					}
					.onPageChange { pageIndex, nbPagesChange ->
						if (gen != helper.openGeneration) return@onPageChange
						helper.pageCount = nbPagesChange
						helper.page = pageIndex + 1
						helper.syncScaleFromView()
						if (!helper.draggingIndicator && !helper.suppressState) {
							helper.emitState()
						}
					}
					.onPageScroll { _scroll, offsetIn ->
						if (gen != helper.openGeneration) return@onPageScroll
						helper.syncScaleFromView()
						if (!helper.draggingIndicator) {
							// The scroll offset is clamped to 0..1, and it is not overwritten
							// while the user drags the indicator.
							helper.lastDragRatio = offsetIn.coerceIn(0f, 1f)
						}
						helper.invalidate()
						if (!helper.draggingIndicator && !helper.suppressState) {
							helper.emitState()
						}
					}
					.onDrawAll { canvas, pageWidth, pageHeight, displayedPage ->
						helper.drawLinkHighlights(canvas, displayedPage + 1, pageWidth, pageHeight)
						helper.drawHighlights(canvas, displayedPage + 1, pageWidth, pageHeight)
					}
					.onError { t ->
						if (gen != helper.openGeneration) return@onError
						helper.lastError = "打开 PDF 失败"
						helper.callbacks?.onError("打开 PDF 失败: " + (t?.message ?: ""))
					}
					.load()
			} catch (t : Throwable) {
				helper.lastError = "打开 PDF 失败"
				helper.callbacks?.onError("打开 PDF 失败: " + (t.message ?: ""))
			}
			return
		}
		// The view gets up to 20 retries, 80 ms apart, which is roughly 1.6 s, before the layout
		// error is reported.
		if (helper.sizeWait < 20) {
			helper.sizeWait += 1
			helper.pdfView.postDelayed(this, 80)
			return
		}
		helper.lastError = "PDF 视图尚未布局"
		helper.callbacks?.onError(helper.lastError)
	}
}
