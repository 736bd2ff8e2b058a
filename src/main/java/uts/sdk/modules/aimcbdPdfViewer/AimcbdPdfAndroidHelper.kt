/*
 * Holds the viewing state of one open PDF and answers the host's calls on it. Each open, rotation
 * or destroy raises openGeneration. Every background job keeps the number it started under and,
 * once its result is posted to the main thread, drops it if the number has changed, so late
 * outline, link or rotation results from an earlier file never reach the current one. pdfbox jobs
 * run one at a time on a single worker thread, and each one reopens the file from its path. While
 * pageCount is 0, page moves are only recorded for later.
 */
package uts.sdk.modules.aimcbdPdfViewer

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

/**
 * The native half of [NativePdfViewer]: a PDF view ([StablePdfView]) with find highlights and link marks drawn over
 * its pages; the outline, the links and the text for find are read with pdfbox on a worker thread.
 * Pages are numbered from 1 here; the PDF view counts from 0.
 */
class AimcbdPdfAndroidHelper(private val activity: Activity) : FrameLayout(activity) {
    /** A find hit on [page] (from 1): its box in the page's own units (top-left origin) and the page's size. */
    class FindHit(val page: Int, val left: Float, val top: Float, val right: Float, val bottom: Float, val pageWidth: Float, val pageHeight: Float)

    /** A link's box on its page (top-left origin) and the page's size. */
    private class LinkBox(val box: RectF, val pageWidth: Float, val pageHeight: Float)

    internal val pdfView = StablePdfView(activity)
    internal val mainHandler = Handler(Looper.getMainLooper())
    internal var callbacks: AimcbdPdfCallbacks? = null
    internal var openGeneration = 0
    internal var filePath: String? = null
    internal var pageBg = Color.parseColor("#F2F3F5")
    internal var page = 1
    internal var pageCount = 0
    /**
     * The page to show once the page count is known; goToPage stores its target here until then.
     */
    internal var pendingInitialPage = 1
    internal var readyEmitted = false
    internal var bookmarksEmitted = false
    internal var suppressState = true
    internal var draggingIndicator = false
    internal var lastDragRatio = 0f
    internal var lastError = ""
    internal var sizeWait = 0

    /**
     * Mirrors pdfView.zoom as of the last syncScaleFromView.
     */
    private var scale = 1.0
    /**
     * The total turn so far, 0, 90, 180 or 270 degrees; it returns to 0 on each open.
     */
    private var rotation = 0
    /**
     * A single thread runs pdfbox jobs one after another in the order they were submitted.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    private var hits: List<FindHit> = emptyList()
    /**
     * -1 means there is no current hit.
     */
    private var hitIndex = -1
    private var findWord = ""
    /**
     * Keyed by page counted from 1; pages without links have no entry, so every list is non-empty.
     */
    private var links: Map<Int, List<LinkBox>> = emptyMap()
    private val hitPaint = Paint().apply { color = 0x55FFC107; style = Paint.Style.FILL }
    /**
     * 0x88FF9800 is above Int.MAX_VALUE, so Kotlin types it as a Long and toInt keeps its 32 bits;
     * the other two colors already fit in an Int.
     */
    private val currentHitPaint = Paint().apply { color = 0x88FF9800.toInt(); style = Paint.Style.FILL }
    private val linkPaint = Paint().apply { color = 0x220089FF; style = Paint.Style.FILL }

    init {
        // pdfbox on Android needs its resources loaded before any document is read.
        PDFBoxResourceLoader.init(activity)
        setBackgroundColor(pageBg)
        addView(pdfView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    fun setCallbacks(callbacks: AimcbdPdfCallbacks?) {
        this.callbacks = callbacks
    }

    fun lastErrorMessage(): String = lastError

    /** Opens [path] at [startPage]; 1 when the load is under way, 0 (with [lastErrorMessage]) when the file is missing. */
    fun openPath(path: String, startPage: Int): Int {
        val file = File(path)
        // For a missing file, the current document and state are left as they are and nothing is
        // posted.
        if (!file.isFile) {
            lastError = "PDF 文件不存在: $path"
            return 0
        }
        // Raised first so that results still pending for the previous file are dropped.
        openGeneration += 1
        filePath = path
        // A startPage of 0 or less becomes 1; the load is given the page counted from 0.
        pendingInitialPage = maxOf(1, startPage)
        page = pendingInitialPage
        pageCount = 0
        rotation = 0
        readyEmitted = false
        bookmarksEmitted = false
        suppressState = true
        sizeWait = 0
        lastError = ""
        hits = emptyList()
        hitIndex = -1
        links = emptyMap()
        // The load runs on a later main-loop turn, after openPath has already returned 1.
        mainHandler.post(AimcbdPdfAndroidHelperOpenPathLoadRunnableClosure(openGeneration, this, AtomicReference(path), file, pendingInitialPage - 1))
        return 1
    }

    /** Gives the PDF view a size before it is laid out: this view's, else the activity's content area. */
    internal fun ensurePdfViewSized() {
        // Once the view has a size, nothing is done.
        if (pdfView.width > 0 && pdfView.height > 0) return
        var w = width
        var h = height
        if (w <= 0 || h <= 0) {
            val content = activity.findViewById<View>(android.R.id.content)
            w = content?.width ?: 0
            h = content?.height ?: 0
        }
        // If nothing has been laid out yet, the view stays unsized.
        if (w <= 0 || h <= 0) return
        pdfView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY))
        pdfView.layout(0, 0, w, h)
    }

    /**
     * use closes the document even when read throws.
     */
    private fun <T> withDocument(path: String, read: (PDDocument) -> T): T = PDDocument.load(File(path)).use(read)

    /** The outline as a flat list of {id, title, page, level}. */
    internal fun emitBookmarksFromPdfium(path: String, gen: Int) {
        worker.execute {
            val json = try {
                withDocument(path) { doc ->
                    val out = JSONArray()
                    fun walk(node: PDOutlineNode, level: Int) {
                        for (item in node.children()) {
                            // A destination that cannot be resolved, or that throws, gives the
                            // item page 1.
                            val target = try { item.findDestinationPage(doc) } catch (e: Throwable) { null }
                            val index = if (target != null) doc.pages.indexOf(target) else -1
                            // Ids follow the walk order, "bm-0", "bm-1" and so on: depth first,
                            // with each parent before its children, and top-level items at level
                            // 0.
                            out.put(JSONObject().put("id", "bm-${out.length()}").put("title", item.title ?: "")
                                .put("page", if (index >= 0) index + 1 else 1).put("level", level))
                            walk(item, level + 1)
                        }
                    }
                    doc.documentCatalog.documentOutline?.let { walk(it, 0) }
                    out.toString()
                }
            } catch (e: Throwable) {
                "[]"
            }
            mainHandler.post {
                if (gen != openGeneration) return@post
                bookmarksEmitted = true
                callbacks?.onBookmarksJson(json)
            }
        }
    }

    /** Reads the link annotations of every page, to mark them on the pages. */
    internal fun scheduleCollectLinks(path: String, gen: Int) {
        worker.execute {
            val found = try {
                withDocument(path) { doc ->
                    val map = HashMap<Int, List<LinkBox>>()
                    doc.pages.forEachIndexed { i, p ->
                        val box = p.cropBox
                        val list = p.annotations.filterIsInstance<PDAnnotationLink>().map { link ->
                            val r = link.rectangle
                            LinkBox(RectF(r.lowerLeftX - box.lowerLeftX, box.upperRightY - r.upperRightY,
                                r.upperRightX - box.lowerLeftX, box.upperRightY - r.lowerLeftY), box.width, box.height)
                        }
                        if (list.isNotEmpty()) map[i + 1] = list
                    }
                    map
                }
            } catch (e: Throwable) {
                emptyMap()
            }
            mainHandler.post {
                if (gen != openGeneration) return@post
                links = found
                // Redraws so that the new link marks appear.
                pdfView.invalidate()
            }
        }
    }

    internal fun syncScaleFromView() {
        scale = pdfView.zoom.toDouble()
    }

    internal fun emitReadyOnce() {
        if (readyEmitted) return
        readyEmitted = true
        // Sent once per open, because openPath resets readyEmitted.
        callbacks?.onReady(page, pageCount, scale)
    }

    internal fun emitState(force: Boolean = false) {
        // force lets a state go out before ready has been sent.
        if (!readyEmitted && !force) return
        callbacks?.onState(page, pageCount, scale)
    }

    private fun drawBoxes(canvas: Canvas, boxes: List<Pair<RectF, Paint>>, pageWidth: Float, pageHeight: Float, unitsW: Float, unitsH: Float) {
        // A page with no known size draws nothing, which also avoids dividing by zero.
        if (unitsW <= 0 || unitsH <= 0) return
        // Page units become pixels: a page 612 units wide drawn 1224 px wide gives sx 2.
        val sx = pageWidth / unitsW
        val sy = pageHeight / unitsH
        for ((r, paint) in boxes) canvas.drawRect(r.left * sx, r.top * sy, r.right * sx, r.bottom * sy, paint)
    }

    internal fun drawLinkHighlights(canvas: Canvas, page: Int, pageWidth: Float, pageHeight: Float) {
        val list = links[page] ?: return
        // All boxes on a page share that page's size, so the first box supplies it.
        val first = list.first()
        drawBoxes(canvas, list.map { it.box to linkPaint }, pageWidth, pageHeight, first.pageWidth, first.pageHeight)
    }

    internal fun drawHighlights(canvas: Canvas, page: Int, pageWidth: Float, pageHeight: Float) {
        val current = hits.getOrNull(hitIndex)
        val onPage = hits.filter { it.page == page }
        if (onPage.isEmpty()) return
        // The current hit is matched by identity and drawn in the stronger paint.
        drawBoxes(canvas, onPage.map { RectF(it.left, it.top, it.right, it.bottom) to (if (it === current) currentHitPaint else hitPaint) },
            pageWidth, pageHeight, onPage[0].pageWidth, onPage[0].pageHeight)
    }

    fun goToPage(target: Int) {
        if (pageCount <= 0) {
            pendingInitialPage = maxOf(1, target)
            return
        }
        // A target of 0 becomes 1, and 50 with 12 pages becomes 12; jumpTo takes the page counted
        // from 0.
        val p = target.coerceIn(1, pageCount)
        pdfView.jumpTo(p - 1, false)
        page = p
        emitState()
    }

    fun scrollToRatio(ratio: Double) {
        pdfView.setPositionOffset(ratio.toFloat(), false)
        lastDragRatio = ratio.toFloat()
        // The page is read back from the view only once the page count is known.
        if (pageCount > 0) page = pdfView.currentPage + 1
        emitState()
    }

    /**
     * The delta is added to the last synced scale: 1.0 plus 0.25 asks for 1.25.
     */
    fun zoomByDelta(delta: Double) = setScaleValue(scale + delta)

    fun setScaleValue(value: Double) {
        pdfView.zoomTo(value.toFloat())
        // scale takes the zoom the view reports after zoomTo, not the value that was asked for.
        syncScaleFromView()
        if (pageCount > 0) page = pdfView.currentPage + 1
        emitState()
    }

    /** Turns every page a quarter clockwise: a rotated copy is written with pdfbox and shown at the same page. */
    fun rotateAllPagesBy90() {
        val path = filePath ?: return
        // Raising the generation also drops the result of an earlier rotation still in progress.
        val gen = ++openGeneration
        // The turns add up: 270 plus 90 gives 0. The total is applied to the file at path, not to
        // a previous rotated copy.
        rotation = (rotation + 90) % 360
        val turn = rotation
        val at = page
        worker.execute {
            // The file is named by the total turn, so a later turn to the same total overwrites
            // it.
            val out = File(activity.cacheDir, "aimcbd_pdf_rot_$turn.pdf")
            val ok = try {
                withDocument(path) { doc ->
                    for (p in doc.pages) p.rotation = (p.rotation + turn) % 360
                    doc.save(out)
                }
                true
            } catch (e: Throwable) {
                false
            }
            mainHandler.post {
                if (gen != openGeneration) return@post
                if (!ok) {
                    lastError = "旋转 PDF 失败"
                    callbacks?.onError(lastError)
                    return@post
                }
                pendingInitialPage = at
                sizeWait = 0
                // Run directly because this already runs on the main thread, and the page is
                // passed counted from 0.
                AimcbdPdfAndroidHelperOpenPathLoadRunnableClosure(gen, this, AtomicReference(path), out, at - 1).run()
            }
        }
    }

    fun currentPage(): Int = page

    fun currentPageCount(): Int = pageCount

    fun currentScale(): Double = scale

    fun currentScrollRatio(): Number = pdfView.positionOffset

    /** Finds [keyword] (case-insensitive) in the text of every page; the first hit is shown and reported. */
    fun findKeyword(keyword: String) {
        // "  PDF " becomes "pdf"; an empty needle, or no open file, clears the hits.
        val needle = keyword.trim().lowercase()
        val path = filePath
        if (needle.isEmpty() || path == null) {
            clearFindHits()
            return
        }
        // A find does not raise the generation, so two finds both land, in the order they were
        // submitted.
        val gen = openGeneration
        worker.execute {
            val found = ArrayList<FindHit>()
            try {
                withDocument(path) { doc ->
                    AimcbdPdfAndroidHelperCollectHitsOnPageStripperClosure(found, needle).apply { sortByPosition = true }.getText(doc)
                }
            } catch (e: Throwable) {
            }
            // After a read failure, any hits gathered before it are still posted.
            mainHandler.post {
                if (gen != openGeneration) return@post
                // The keyword is stored as typed, not trimmed.
                findWord = keyword
                hits = found
                hitIndex = if (found.isEmpty()) -1 else 0
                showHit()
            }
        }
    }

    private fun showHit() {
        val hit = hits.getOrNull(hitIndex)
        if (hit != null) goToPage(hit.page)
        pdfView.invalidate()
        // With no hit, page 0 and index -1 are reported; the last argument is always true.
        callbacks?.onFind(findWord, hit?.page ?: 0, hitIndex, hits.size, true)
    }

    fun findNextHit() {
        // The index wraps: from index 2 of 3 hits it goes to 0. With no hits it stays -1, and the
        // empty state is still reported.
        if (hits.isNotEmpty()) hitIndex = (hitIndex + 1) % hits.size
        showHit()
    }

    fun findPrevHit() {
        // Going back from index 0 of 3 hits wraps to 2.
        if (hits.isNotEmpty()) hitIndex = (hitIndex - 1 + hits.size) % hits.size
        showHit()
    }

    fun clearFindHits() {
        findWord = ""
        hits = emptyList()
        hitIndex = -1
        // Reports the cleared state: page 0, index -1 and a count of 0.
        showHit()
    }

    fun destroyHelper() {
        // Raised so that results already posted from the worker are dropped.
        openGeneration += 1
        callbacks = null
        // Interrupts the running job and discards queued ones; no job can be submitted afterwards.
        worker.shutdownNow()
        pdfView.releaseOnDetach = true
        pdfView.recycle()
        removeAllViews()
    }
}
