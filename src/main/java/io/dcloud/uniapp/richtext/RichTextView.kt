/*
 * Shows HTML as bitmap tiles rendered by a native RichTextEngine, converting between view pixels
 * and the engine's logical pixels with the display density. ensureEngine creates the engine once a
 * layout width is known. setHtml, style, size and configuration changes feed it, and onDraw
 * requests tiles for the visible part only, redrawing until they cover it.
 * RichTextViewResourceScheduler drives updateResourceVisibilityInPass to trim views left
 * offscreen, and suspendForRecycle and resumeFromRecycle pause rendering for list reuse.
 * contentVersion tags image loads so that results for replaced content no longer match.
 */
package io.dcloud.uniapp.richtext

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.ActionMode
import android.view.GestureDetector
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * 以 native 引擎的瓦片位图绘制 HTML 的视图。
 *
 * 视图按内容高度由宿主排版，只光栅化窗口内可见的部分；离屏后由 [RichTextViewResourceScheduler]
 * 回收渲染资源，回收后的引擎由 [RichTextViewRetentionPool] 限额保留。内容坐标以逻辑像素（dp）传给引擎。
 */
class RichTextView(context: Context) : View(context) {
    /**
     * Every delayed task of this view is posted here, which lets close cancel all of them with one
     * removeCallbacksAndMessages(null).
     */
    internal val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Null before a positive layout width exists, after releaseEngine and after close, so every
     * use must handle null.
     */
    internal var engine: RichTextEngine? = null
        private set

    /**
     * Bumped by a full content replace in applyContent, by releaseEngine, and by setHtml before
     * any engine exists. Image requests record it, so a load that finishes after a bump no longer
     * matches imageRequests.
     */
    @Volatile
    internal var contentVersion = 0
        private set

    @Volatile
    internal var isClosed = false
        private set

    private var selectionGestureActive = false
    private var styleConfig = RichTextStyleConfig()
    private var html = ""
    /**
     * When false, detaching from the window keeps the engine and its content alive.
     */
    private var releasesNativeEngineOnDetach = true
    private var disableSplitScreenRender = false
    private var sparseTileConfig = RichTextViewportTileConfig()

    @Volatile
    private var imageLoader: RichTextImageLoader? = null
    private val defaultImageLoader by lazy { DefaultRichTextImageLoader(context.applicationContext) }
    /**
     * Maps each URL to the contentVersion of its outstanding load. protectedImageUrls holds the
     * URLs requested while visible. Both are guarded by synchronizing on this map.
     */
    private val imageRequests = HashMap<String, Int>()
    private val protectedImageUrls = HashSet<String>()
    /**
     * The engine that a batched image flush is queued for. The flush runs only if it is still the
     * current engine.
     */
    private var pendingFlushEngine: RichTextEngine? = null

    private var linkClickListener: RichTextViewLinkClickListener? = null
    private var imageClickListener: RichTextViewImageClickListener? = null
    private var heightChangedListener: RichTextViewHeightChangedListener? = null
    private var contentSizeChangedListener: RichTextViewContentSizeChangedListener? = null
    private var selectionChangeListener: RichTextSelectionChangeListener? = null

    /**
     * Set by requestContentLayout and used by layoutWidthPx only while the view's own width is 0.
     */
    private var requestedLayoutWidthPx = 0
    private var engineViewportWidth = 0
    private var engineViewportHeight = 0
    /**
     * Starts at -1 so the first content size report always counts as a change.
     */
    private var lastContentWidthPx = -1
    private var lastContentHeightPx = -1
    /**
     * Consecutive creation failures; reset to 0 by a successful creation.
     */
    private var engineCreateFailures = 0
    /**
     * The last frame's tiles, handed back to the engine on the next drawTiles call. Dropped when
     * resources are trimmed or the engine is released.
     */
    private var previousTiles: Array<RichTextTileSnapshot>? = null
    private var lastRenderViewport: RenderViewport? = null
    private var firstDrawReported = false
    private var lastIncompleteFrameLogAt = 0L

    /**
     * True from a successful trimOffscreenRenderResources until restoreRenderResources; the engine
     * and html stay in place while trimmed.
     */
    private var resourcesTrimmed = false
    /**
     * Time of the first check that found the view offscreen in the current offscreen stretch; 0
     * while visible.
     */
    private var offscreenSince = 0L
    private var recycleSuspended = false
    /**
     * Bumped on each suspend and resume, so a resume scheduled for an earlier cycle is rejected by
     * its generation check.
     */
    private var recycleGeneration = 0
    private var recycleResumeDeferred = false
    /**
     * Doubles with each timed deferral of a resume, and is reset when a new resume is requested.
     */
    private var recycleResumeRetryDelayMs = RECYCLE_RESUME_RETRY_INITIAL_DELAY_MS

    private var selectable = false
    private var selectionHandleColor: Long? = null
    private var handleDrawables: PlatformSelectionHandleDrawables? = null
    private var startAnchor: SelectionHandleAnchor? = null
    private var endAnchor: SelectionHandleAnchor? = null
    private var draggingHandle = RichTextSelectionHandle.NONE
    private var dragOffsetY = 0f
    private var magnifier: RichTextSelectionMagnifier? = null
    private var actionMode: ActionMode? = null

    private val tilePaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val tileRect = RectF()
    private val visibleRect = Rect()
    private val handleRect = Rect()
    private val windowLocation = IntArray(2)
    private val density: Float get() = resources.displayMetrics.density

    private val selectionLineComparator =
        RichTextViewFirstSelectionLineLocalRectInlinedThenByClosure<Rect>(
            RichTextViewFirstSelectionLineLocalRectInlinedCompareByClosure<Rect>()
        )
    private val tileCoverageComparator =
        RichTextViewTileSnapshotsCoverViewportInlinedThenByClosure<RichTextTileSnapshot>(
            RichTextViewTileSnapshotsCoverViewportInlinedCompareByClosure<RichTextTileSnapshot>()
        )

    /**
     * Posted after a failed engine creation. It redraws only if the retry produced an engine.
     */
    private val retryCreateRunnable = Runnable {
        if (ensureEngine() != null) invalidate()
    }

    /**
     * Clears the pending slot before checking it, so a flush requested later schedules a fresh
     * one. The identity check skips the flush if the engine was replaced or the view closed in the
     * meantime.
     */
    private val imageFlushRunnable = Runnable {
        val flushEngine = pendingFlushEngine
        pendingFlushEngine = null
        if (!isClosed && flushEngine != null && flushEngine === engine) {
            flushEngine.flushPendingImageUpdates()
            refreshTilesAfterImageStateChanged()
        }
    }

    /**
     * Re-queues the resume under the current generation. Does nothing if the view has been resumed
     * or closed since.
     */
    private val recycleResumeRetryRunnable = Runnable {
        if (recycleSuspended && !isClosed) {
            RichTextViewRecycleResumeScheduler.schedule(this, recycleGeneration)
        }
    }

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true keeps the detector receiving the rest of the gesture, so taps and long
        // presses are recognised.
        override fun onDown(e: MotionEvent): Boolean = true

        // A tap while a selection is shown only clears it. Otherwise the tap goes to the engine in
        // content coordinates.
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            if (startAnchor != null) {
                clearSelection()
            } else {
                engine?.handleClick(toContentX(e.x), toContentY(e.y))
            }
            return true
        }

        // Starts a selection only when selectable, then behaves as if dragging the end handle, so
        // the following moves in onTouchEvent extend the selection. The parent is asked not to
        // intercept the gesture.
        override fun onLongPress(e: MotionEvent) {
            val current = engine ?: return
            if (!selectable || !current.startSelection(toContentX(e.x), toContentY(e.y))) return
            selectionGestureActive = true
            draggingHandle = RichTextSelectionHandle.END
            dragOffsetY = 0f
            parent?.requestDisallowInterceptTouchEvent(true)
            onSelectionUpdated(current.hasSelection(), "longpress")
            showMagnifier(e.x, e.y)
        }
    })

    /**
     * Floating menu with copy and select-all, placed over the selection by onGetContentRect.
     */
    private val selectionActionModeCallback = object : ActionMode.Callback2() {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            menu.add(Menu.NONE, android.R.id.copy, 0, android.R.string.copy)
                .setShowAsAction(SELECTION_MENU_SHOW_AS_PRIMARY_ACTION)
            menu.add(Menu.NONE, android.R.id.selectAll, 1, android.R.string.selectAll)
                .setShowAsAction(SELECTION_MENU_SHOW_AS_PRIMARY_ACTION)
            return true
        }

        // The menu built in onCreateActionMode never changes, so there is nothing to prepare.
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean =
            when (item.itemId) {
                // Clearing after the copy also finishes this action mode through hideSelectionUi.
                android.R.id.copy -> {
                    copySelection()
                    clearSelection()
                    true
                }
                android.R.id.selectAll -> {
                    selectAll()
                    true
                }
                else -> false
            }

        // Clears the field only if it still holds this mode, so an older mode ending late does not
        // drop a newer one.
        override fun onDestroyActionMode(mode: ActionMode) {
            if (actionMode === mode) actionMode = null
        }

        // Spans the selection from the leftmost to the rightmost anchor x, and from the start
        // line's top to the end line's bottom. If that misses the visible part of the view, the
        // visible rect is used instead. With no selection, the default rect applies.
        override fun onGetContentRect(mode: ActionMode, view: View, outRect: Rect) {
            val start = startAnchor
            val end = endAnchor
            if (start == null || end == null) {
                super.onGetContentRect(mode, view, outRect)
                return
            }
            outRect.set(
                min(start.x, end.x).roundToInt(),
                start.lineTop.roundToInt(),
                max(start.x, end.x).roundToInt(),
                end.lineBottom.roundToInt(),
            )
            if (getLocalVisibleRect(visibleRect) && !outRect.intersect(visibleRect)) {
                outRect.set(visibleRect)
            }
        }
    }

    /**
     * Copies in both directions, so mutating a passed or returned config never changes the stored
     * one, and an equal config is ignored. Handle drawables are dropped because their tint can
     * come from the style.
     */
    var richTextStyleConfig: RichTextStyleConfig
        get() = styleConfig.deepCopy()
        set(value) {
            if (styleConfigsEqual(value, styleConfig)) return
            styleConfig = value.deepCopy()
            handleDrawables = null
            engine?.let { applyStyleConfig(it) }
        }

    /**
     * With no engine yet, only the version is bumped and ensureEngine tried; createEngine then
     * applies the stored html. With an engine, analyzeHtmlUpdate decides whether the change is an
     * append that keeps selection and image requests, or a full replace.
     */
    fun setHtml(html: String) {
        if (html == this.html) return
        val previousHtml = this.html
        this.html = html
        val current = engine ?: run {
            contentVersion++
            ensureEngine()
            return
        }
        applyContent(current, analyzeHtmlUpdate(previousHtml, html).preserveHostPresentation)
    }

    fun analyzeHtmlUpdate(previousHtml: String?, html: String?): RichTextHtmlUpdateInfo =
        RichTextEngine.analyzeHtmlUpdateStatic(previousHtml, html)

    fun isStreamingAppendHtml(previousHtml: String?, html: String?): Boolean =
        RichTextEngine.isStreamingAppendHtmlStatic(previousHtml, html)

    fun setReleasesNativeEngineOnDetach(releases: Boolean) {
        releasesNativeEngineOnDetach = releases
    }

    /**
     * Options like this one are fixed when the engine is created, so a change rebuilds the engine
     * if one exists.
     */
    fun setDisableSplitScreenRender(disable: Boolean) {
        if (disableSplitScreenRender == disable) return
        disableSplitScreenRender = disable
        recreateEngine()
    }

    /**
     * A changed config recreates the engine because the sparse tile setup is passed only at
     * creation.
     */
    fun setSparseViewportTileConfig(config: RichTextViewportTileConfig) {
        if (sparseTileConfig == config) return
        sparseTileConfig = config
        recreateEngine()
    }

    fun isSparseViewportTilesEnabled(): Boolean = sparseTileConfig.enabled

    fun setImageLoader(loader: RichTextImageLoader?) {
        imageLoader = loader
    }

    fun setOnLinkClickListener(listener: RichTextViewLinkClickListener?) {
        linkClickListener = listener
    }

    fun setOnImageClickListener(listener: RichTextViewImageClickListener?) {
        imageClickListener = listener
    }

    fun setOnHeightChangedListener(listener: RichTextViewHeightChangedListener?) {
        heightChangedListener = listener
    }

    fun setOnContentSizeChangedListener(listener: RichTextViewContentSizeChangedListener?) {
        contentSizeChangedListener = listener
    }

    fun setOnSelectionChangeListener(listener: RichTextSelectionChangeListener?) {
        selectionChangeListener = listener
    }

    /**
     * Turning selection off also clears any current selection and its handles.
     */
    fun setSelectable(selectable: Boolean) {
        this.selectable = selectable
        if (!selectable) clearSelection()
    }

    /**
     * Goes through richTextStyleConfig so the change is copied and pushed to the engine.
     */
    fun setSelectionBackgroundColor(color: Long) {
        richTextStyleConfig = styleConfig.copy(selectionColor = color)
    }

    /**
     * An explicit handle color overrides the style- or theme-derived one. The drawables are
     * rebuilt on the next draw.
     */
    fun setSelectionHandleColor(color: Long) {
        selectionHandleColor = color
        handleDrawables = null
        invalidate()
    }

    /** 以宿主给出的宽度（物理像素，含内边距）排版内容，视图尚未布局时也能得到内容高度。 */
    fun requestContentLayout(widthPx: Int) {
        // requestedLayoutWidthPx counts only while the view's width is 0. For example, 1080 px
        // with 24 px of padding on each side at density 3 lays out at ceil(1032 / 3) = 344 logical
        // pixels.
        if (widthPx <= 0 || isClosed) return
        requestedLayoutWidthPx = widthPx
        val current = engine ?: ensureEngine() ?: return
        updateEngineViewport(current)
    }

    /**
     * Returns the engine's logical size converted by toPhysicalPx, or 0 without an engine.
     */
    fun getContentWidthPx(): Int = engine?.let { toPhysicalPx(it.getContentSize2D().width) } ?: 0

    fun getContentHeightPx(): Int = engine?.let { toPhysicalPx(it.contentHeight()) } ?: 0

    fun getSelectionCopyContent(): RichTextSelectionCopyContent =
        engine?.getSelectionCopyContent() ?: RichTextSelectionCopyContent()

    fun getSelectionRects(): List<RichTextSelectionRect> = engine?.getSelectionRects() ?: emptyList()

    fun selectAll(): Boolean {
        val current = engine ?: return false
        if (!selectable || !current.selectAll()) return false
        onSelectionUpdated(true, "selectAll")
        showSelectionMenu()
        return true
    }

    /**
     * Notifies the listener and redraws only if the engine had a selection or handles were shown,
     * so repeated calls stay silent.
     */
    fun clearSelection() {
        val current = engine
        val hadSelection = current != null && current.hasSelection()
        if (hadSelection) current?.clearSelection()
        val hadUi = startAnchor != null
        hideSelectionUi()
        if (hadSelection || hadUi) {
            selectionChangeListener?.onSelectionChange(false, "clear")
            invalidate()
        }
    }

    /** 列表复用前挂起：回收渲染资源，保留引擎与内容，恢复由 [RichTextViewRecycleResumeScheduler] 分帧进行。 */
    fun suspendForRecycle() {
        // Bumping recycleGeneration and cancelling queued resumes makes any resume from an earlier
        // cycle a no-op. Trimming keeps the engine and html, and the selection is cleared first
        // because onDetachedFromWindow skips that while suspended.
        if (isClosed || recycleSuspended) return
        clearSelection()
        recycleSuspended = true
        recycleGeneration++
        recycleResumeDeferred = false
        RichTextViewRecycleResumeScheduler.cancel(this)
        mainHandler.removeCallbacks(recycleResumeRetryRunnable)
        trimOffscreenRenderResources()
    }

    /**
     * Does not restore at once. It queues a resume for this generation with the scheduler, which
     * then calls performScheduledRecycleResume or deferScheduledRecycleResume. The retry delay
     * starts over.
     */
    fun resumeFromRecycle() {
        if (isClosed || !recycleSuspended) return
        recycleGeneration++
        recycleResumeDeferred = false
        recycleResumeRetryDelayMs = RECYCLE_RESUME_RETRY_INITIAL_DELAY_MS
        mainHandler.removeCallbacks(recycleResumeRetryRunnable)
        RichTextViewRecycleResumeScheduler.schedule(this, recycleGeneration)
    }

    /**
     * Permanent, because isClosed is only ever set to true. Every later lifecycle or content call
     * returns early, and all listeners are dropped so they are never called again.
     */
    fun close() {
        if (isClosed) return
        clearSelection()
        isClosed = true
        RichTextViewRecycleResumeScheduler.cancel(this)
        RichTextViewResourceScheduler.detach(this)
        releaseEngine()
        mainHandler.removeCallbacksAndMessages(null)
        linkClickListener = null
        imageClickListener = null
        heightChangedListener = null
        contentSizeChangedListener = null
        selectionChangeListener = null
    }

    /**
     * Returns true at most once per protected URL, and only for the request made under the current
     * version. The remove both tests and consumes the mark.
     */
    internal fun takeImageProtection(url: String, requestVersion: Int): Boolean = synchronized(imageRequests) {
        imageRequests[url] == requestVersion && protectedImageUrls.remove(url)
    }

    /**
     * Removes the entry only when the versions match, so a completion for stale content leaves a
     * newer request's entry in place.
     */
    internal fun completeImageRequest(url: String, requestVersion: Int) {
        synchronized(imageRequests) {
            if (imageRequests[url] == requestVersion) imageRequests.remove(url)
        }
    }

    /**
     * Coalesces image updates. Repeated calls for the same engine keep the first timer, so updates
     * arriving within IMAGE_BATCH_FLUSH_DELAY_MS are flushed together.
     */
    internal fun schedulePendingImageBatchFlush(requestEngine: RichTextEngine) {
        if (pendingFlushEngine === requestEngine) return
        pendingFlushEngine = requestEngine
        mainHandler.removeCallbacks(imageFlushRunnable)
        mainHandler.postDelayed(imageFlushRunnable, IMAGE_BATCH_FLUSH_DELAY_MS)
    }

    internal fun refreshTilesAfterImageStateChanged() {
        invalidate()
    }

    /**
     * 一次可见性检查：可见时恢复资源并在视口变化时重绘；离屏时推进未完成的布局，
     * 超过保留时间后回收渲染资源。返回下一次需要检查的时间，0 表示无需再查。
     */
    internal fun updateResourceVisibilityInPass(
        now: Long,
        prepareForDraw: Boolean,
        renderedViews: MutableSet<View>?,
        visibilityPass: RichTextViewVisibilityPass,
    ): Long {
        if (isClosed) return 0L
        // The view counts as offscreen if it is not shown, if the pass rules it out, or if no part
        // of it is visible in the window.
        val offscreen = !isShown ||
            visibilityPass.isDefinitelyOffscreen(this) ||
            !getLocalVisibleRect(visibleRect)
        if (!offscreen) {
            offscreenSince = 0L
            // A suspended view is never restored here. Becoming visible only re-queues a resume
            // that was deferred.
            if (recycleSuspended) {
                if (recycleResumeDeferred) {
                    recycleResumeDeferred = false
                    RichTextViewRecycleResumeScheduler.schedule(this, recycleGeneration)
                }
                return 0L
            }
            if (engine == null || resourcesTrimmed) {
                if (restoreRenderResources()) invalidate()
            } else if (prepareForDraw && renderedViews?.add(this) == true && renderViewport() != lastRenderViewport) {
                invalidate()
            }
            return 0L
        }
        val current = engine ?: return 0L
        // While the engine reports pending layout, one layout step runs per check, and the next
        // check comes about 16 ms later.
        val layoutCheckAt = if (current.isLayoutPending()) {
            current.advanceOffscreenLayout()
            now + OFFSCREEN_LAYOUT_STEP_MS
        } else {
            0L
        }
        // The view is already trimmed, or reclaim is disabled by policy, so only the layout check
        // time remains.
        if (resourcesTrimmed || !RichTextAndroidOptimizationPolicy.current().attachedOffscreenReclaim) {
            return layoutCheckAt
        }
        if (offscreenSince == 0L) offscreenSince = now
        // Near views keep their resources for NEAR_RETENTION_MS and others for FAR_RETENTION_MS,
        // counted from offscreenSince. For example, if a view is first offscreen at 1000 with
        // layout pending, the next check is at min(1016, 1000 + retention).
        val retention = if (isNearViewport()) {
            RichTextViewResourceScheduler.NEAR_RETENTION_MS
        } else {
            RichTextViewResourceScheduler.FAR_RETENTION_MS
        }
        val deadline = offscreenSince + retention
        if (now < deadline) return if (layoutCheckAt > 0L) min(layoutCheckAt, deadline) else deadline
        // A trim refused by the engine is retried after TRIM_RETRY_MS.
        if (!trimOffscreenRenderResources()) return now + RichTextViewResourceScheduler.TRIM_RETRY_MS
        return layoutCheckAt
    }

    /**
     * Returns true when there is no engine or it is already trimmed. On success, the tile history
     * and last viewport are dropped and the view is entered in the retention pool with its tile
     * slot memory.
     */
    internal fun trimOffscreenRenderResources(): Boolean {
        val current = engine ?: return true
        if (resourcesTrimmed) return true
        if (!current.trimRenderResources()) return false
        resourcesTrimmed = true
        previousTiles = null
        lastRenderViewport = null
        RichTextViewRetentionPool.retain(this, current.getTilePoolStats().totalSlotMemory)
        return true
    }

    /**
     * Releases the whole engine, not just its render resources.
     */
    internal fun trimRetainedResourcesFromPool() {
        releaseEngine()
    }

    /**
     * Int.MIN_VALUE marks a stale or no longer suspended request, and 0 means a view that is not
     * attached or has no size. Otherwise the priority comes from the view's window position
     * against the root view's height.
     */
    internal fun recycleResumePriority(generation: Int): Int {
        if (isClosed || !recycleSuspended || generation != recycleGeneration) return Int.MIN_VALUE
        if (!isAttachedToWindow || width <= 0 || height <= 0) return 0
        getLocationInWindow(windowLocation)
        return calculateRecycleResumeViewportPriority(
            viewTop = windowLocation[1],
            viewBottom = windowLocation[1] + height,
            viewportTop = 0,
            viewportBottom = rootView.height,
            directlyVisible = isShown && getLocalVisibleRect(visibleRect),
        )
    }

    /**
     * Marks the resume deferred so the next visible pass re-queues it. It also retries on a timer
     * with a doubling delay, which stops once the delay exceeds RECYCLE_RESUME_RETRY_MAX_DELAY_MS.
     */
    internal fun deferScheduledRecycleResume(generation: Int) {
        if (generation != recycleGeneration || !recycleSuspended) return
        recycleResumeDeferred = true
        if (recycleResumeRetryDelayMs > RECYCLE_RESUME_RETRY_MAX_DELAY_MS) return
        mainHandler.removeCallbacks(recycleResumeRetryRunnable)
        mainHandler.postDelayed(recycleResumeRetryRunnable, recycleResumeRetryDelayMs)
        recycleResumeRetryDelayMs *= 2
    }

    /**
     * Does nothing and returns false for a stale generation, or for a view that is already resumed
     * or closed.
     */
    internal fun performScheduledRecycleResume(generation: Int): Boolean {
        if (isClosed || !recycleSuspended || generation != recycleGeneration) return false
        recycleSuspended = false
        recycleResumeDeferred = false
        mainHandler.removeCallbacks(recycleResumeRetryRunnable)
        restoreRenderResources()
        invalidate()
        return true
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!isClosed) RichTextViewResourceScheduler.attach(this)
    }

    /**
     * A view suspended for recycling keeps its engine and selection through detach. Otherwise the
     * selection is cleared and, unless turned off by setReleasesNativeEngineOnDetach, the engine
     * is released.
     */
    override fun onDetachedFromWindow() {
        RichTextViewResourceScheduler.detach(this)
        if (!recycleSuspended) clearSelection()
        if (releasesNativeEngineOnDetach && !recycleSuspended) releaseEngine()
        super.onDetachedFromWindow()
    }

    /**
     * A first non-zero size can make ensureEngine succeed here. Changed bounds also change
     * visibility, so the scheduler is asked to check again.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val current = engine ?: ensureEngine() ?: return
        updateEngineViewport(current)
        if (startAnchor != null) updateSelectionAnchors()
        RichTextViewResourceScheduler.requestCheck(this)
    }

    /**
     * Only a theme-following style depends on night mode, so only then are the handles and the
     * engine style refreshed.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (styleConfig.followSystemTheme) {
            handleDrawables = null
            engine?.let { applyStyleConfig(it) }
        }
    }

    /**
     * Resources trimmed while offscreen are restored lazily here. The viewport is pushed to the
     * engine before tiles are requested.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (isClosed || recycleSuspended) return
        val current = ensureEngine() ?: return
        if (resourcesTrimmed) restoreRenderResources()
        updateEngineViewport(current)
        val viewport = renderViewport() ?: return
        lastRenderViewport = viewport
        val complete = if (sparseTileConfig.enabled) {
            drawSparseTiles(canvas, current, viewport)
        } else {
            drawTiles(canvas, current, viewport)
        }
        // notifyFirstDrawComplete fires once per content, since a full replace in applyContent
        // resets firstDrawReported. An incomplete frame schedules another on the next animation
        // frame and is logged at most once per INCOMPLETE_TILE_FRAME_LOG_INTERVAL_MS.
        if (complete) {
            if (!firstDrawReported) {
                firstDrawReported = true
                current.notifyFirstDrawComplete()
            }
        } else {
            val now = SystemClock.uptimeMillis()
            if (now - lastIncompleteFrameLogAt >= INCOMPLETE_TILE_FRAME_LOG_INTERVAL_MS) {
                lastIncompleteFrameLogAt = now
                Log.d(LOG_TAG, "Tiles do not cover the viewport yet: $viewport")
            }
            postInvalidateOnAnimation()
        }
        drawSelectionHandles(canvas)
    }

    /**
     * Once an engine exists, every event is consumed. Handle hits are checked on DOWN before the
     * gesture detector, and while a selection gesture runs, MOVE and UP are handled here and never
     * reach the detector.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (engine == null) return super.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val handle = hitSelectionHandle(event.x, event.y)
                if (handle != RichTextSelectionHandle.NONE) {
                    draggingHandle = handle
                    selectionGestureActive = true
                    parent?.requestDisallowInterceptTouchEvent(true)
                    actionMode?.finish()
                    // dragOffsetY, set by hitSelectionHandle, moves the tracked point from the
                    // finger up to the middle of the handle's line.
                    showMagnifier(event.x, event.y - dragOffsetY)
                    return true
                }
            }
            MotionEvent.ACTION_MOVE -> if (selectionGestureActive) {
                dragSelection(event.x, event.y)
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (selectionGestureActive) {
                selectionGestureActive = false
                draggingHandle = RichTextSelectionHandle.NONE
                magnifier?.dismiss()
                if (startAnchor != null) showSelectionMenu()
                return true
            }
        }
        gestureDetector.onTouchEvent(event)
        return true
    }

    /**
     * Returns null while closed, suspended, or without a positive layout width. Timed retries stop
     * once failures in a row reach MAX_ENGINE_CREATE_RETRY_COUNT, though later calls from onDraw
     * or onSizeChanged still try again.
     */
    private fun ensureEngine(): RichTextEngine? {
        engine?.let { return it }
        if (isClosed || recycleSuspended) return null
        val layoutWidthPx = layoutWidthPx()
        if (layoutWidthPx <= 0) return null
        return runCatching { createEngine(layoutWidthPx) }
            .onSuccess { engineCreateFailures = 0 }
            .onFailure { error ->
                Log.e(LOG_TAG, "Create RichTextEngine failed", error)
                // If the failure came after createEngine assigned engine, this closes that engine;
                // otherwise engine is still null and nothing happens.
                releaseEngine()
                if (++engineCreateFailures < MAX_ENGINE_CREATE_RETRY_COUNT) {
                    mainHandler.removeCallbacks(retryCreateRunnable)
                    mainHandler.postDelayed(retryCreateRunnable, ENGINE_CREATE_SLOW_RETRY_DELAY_MS)
                }
            }
            .getOrNull()
    }

    /**
     * engine is assigned before style, callbacks and content are applied, so anything they trigger
     * sees it as current. The callbacks capture created, so image requests carry their own engine
     * for the flush identity check.
     */
    private fun createEngine(layoutWidthPx: Int): RichTextEngine {
        val config = RichTextEngineConfig(
            viewportWidth = logicalViewportWidth(layoutWidthPx),
            viewportHeight = logicalViewportHeight(),
            devicePixelRatio = density,
            disableSplitScreenRender = disableSplitScreenRender,
        )
        val created = RichTextEngine(config, resolveAutoSparseTileConfig(config, sparseTileConfig))
        engine = created
        engineViewportWidth = config.viewportWidth
        engineViewportHeight = config.viewportHeight
        resourcesTrimmed = false
        applyStyleConfig(created)
        created.setHeightChangedCallback { height ->
            heightChangedListener?.onHeightChanged(toPhysicalPx(height))
            invalidate()
        }
        created.setContentSizeChangedCallback { size -> onContentSizeChanged(size) }
        created.setLinkClickedCallback { href -> onLinkClicked(href) }
        created.setImageClickedCallback { src -> imageClickListener?.onImageClicked(src) }
        created.setImageRequestV2Callback { url, visibility -> requestImage(created, url, visibility) }
        // Applies html given by setHtml before any engine existed, as a full replace.
        if (html.isNotEmpty()) applyContent(created, false)
        return created
    }

    private fun recreateEngine() {
        if (engine == null) return
        releaseEngine()
        ensureEngine()
        invalidate()
    }

    /**
     * engine is cleared and contentVersion bumped first, so in-flight image results no longer
     * match. The native engine is closed last, after the view state pointing at it is reset.
     */
    private fun releaseEngine() {
        val current = engine ?: return
        engine = null
        contentVersion++
        synchronized(imageRequests) {
            imageRequests.clear()
            protectedImageUrls.clear()
        }
        pendingFlushEngine = null
        mainHandler.removeCallbacks(imageFlushRunnable)
        hideSelectionUi()
        previousTiles = null
        lastRenderViewport = null
        resourcesTrimmed = false
        engineViewportWidth = 0
        engineViewportHeight = 0
        RichTextViewRetentionPool.release(this)
        current.close()
    }

    /**
     * With no engine, restoring means creating one. The view leaves the retention pool only when
     * the native restore succeeds; on false, resourcesTrimmed stays set so the next draw or pass
     * tries again.
     */
    private fun restoreRenderResources(): Boolean {
        val current = engine ?: return ensureEngine() != null
        if (resourcesTrimmed) {
            if (!current.restoreRenderResources()) return false
            resourcesTrimmed = false
            RichTextViewRetentionPool.release(this)
        }
        return true
    }

    /**
     * A full replace bumps the version, cancels and forgets image requests, clears the selection
     * and re-arms the first-draw report; a streaming append keeps all of these. A full replace
     * uses first-screen priority unless split-screen rendering is disabled.
     */
    private fun applyContent(target: RichTextEngine, streaming: Boolean) {
        if (!streaming) {
            contentVersion++
            target.cancelImageRequests()
            synchronized(imageRequests) {
                imageRequests.clear()
                protectedImageUrls.clear()
            }
            clearSelection()
            firstDrawReported = false
        }
        if (streaming || disableSplitScreenRender) {
            target.setHtmlContent(html)
        } else {
            target.setHtmlContentFirstScreenPriority(html)
        }
        if (startAnchor != null) updateSelectionAnchors()
        invalidate()
    }

    private fun applyStyleConfig(target: RichTextEngine) {
        target.setStyleConfig(resolveThemeStyleConfig(effectiveStyleConfig()))
        invalidate()
    }

    /**
     * Only a theme-following config looks at the night mode bits, and prefersDarkTheme is set on a
     * copy, so styleConfig itself is unchanged.
     */
    private fun effectiveStyleConfig(): RichTextStyleConfig {
        if (!styleConfig.followSystemTheme) return styleConfig
        val night = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return styleConfig.copy(prefersDarkTheme = night == Configuration.UI_MODE_NIGHT_YES)
    }

    /**
     * Skips the engine call when the logical size is unchanged, which keeps calling it from every
     * onDraw cheap. The third argument is the logical width back in physical pixels; for example,
     * 344 at density 3 gives 1032.
     */
    private fun updateEngineViewport(target: RichTextEngine) {
        val layoutWidthPx = layoutWidthPx()
        if (layoutWidthPx <= 0) return
        val viewportWidth = logicalViewportWidth(layoutWidthPx)
        val viewportHeight = logicalViewportHeight()
        if (viewportWidth == engineViewportWidth && viewportHeight == engineViewportHeight) return
        engineViewportWidth = viewportWidth
        engineViewportHeight = viewportHeight
        target.setViewportSizeForView(viewportWidth, viewportHeight, ceil(viewportWidth * density).toInt())
        invalidate()
    }

    /**
     * Can be zero or negative before either a width or a requested width exists; callers treat
     * that as not ready.
     */
    private fun layoutWidthPx(): Int =
        (if (width > 0) width else requestedLayoutWidthPx) - paddingLeft - paddingRight

    /**
     * With sparse tiles, the width is capped at the screen width and, when positive, at
     * sparseTileConfig.layoutWidth. For example, 2000 px on a 1080 px wide screen at density 2.5
     * gives ceil(1080 / 2.5) = 432. The result is never below 1.
     */
    private fun logicalViewportWidth(layoutWidthPx: Int): Int {
        var widthPx = layoutWidthPx
        if (sparseTileConfig.enabled) {
            widthPx = min(widthPx, resources.displayMetrics.widthPixels)
        }
        var viewportWidth = ceil(widthPx / density).toInt().coerceAtLeast(1)
        if (sparseTileConfig.enabled && sparseTileConfig.layoutWidth > 0) {
            viewportWidth = min(viewportWidth, sparseTileConfig.layoutWidth)
        }
        return viewportWidth
    }

    /**
     * Before the view has a content height, HOST_WIDTH_LAYOUT_VIEWPORT_HEIGHT_PX is returned.
     * Otherwise the height is capped at the screen height; for example, 5000 px on a 2400 px
     * screen at density 3 gives 800.
     */
    private fun logicalViewportHeight(): Int {
        val contentHeightPx = height - paddingTop - paddingBottom
        if (contentHeightPx <= 0) return HOST_WIDTH_LAYOUT_VIEWPORT_HEIGHT_PX
        val visibleHeightPx = min(contentHeightPx, resources.displayMetrics.heightPixels)
        return ceil(visibleHeightPx / density).toInt().coerceAtLeast(1)
    }

    /**
     * Returns the visible part of the content box in content pixels, or null when none of it is
     * visible; with clipping off by policy, the whole view counts. For example, 20 px top padding
     * and a visible rect spanning y 300 to 900 give scrollPx 280 and heightPx 600.
     */
    private fun renderViewport(): RenderViewport? {
        val contentWidth = width - paddingLeft - paddingRight
        val contentHeight = height - paddingTop - paddingBottom
        if (contentWidth <= 0 || contentHeight <= 0) return null
        if (RichTextAndroidOptimizationPolicy.current().clippedRasterViewport) {
            if (!getLocalVisibleRect(visibleRect)) return null
        } else {
            visibleRect.set(0, 0, width, height)
        }
        val left = (visibleRect.left - paddingLeft).coerceIn(0, contentWidth)
        val top = (visibleRect.top - paddingTop).coerceIn(0, contentHeight)
        val right = (visibleRect.right - paddingLeft).coerceIn(left, contentWidth)
        val bottom = (visibleRect.bottom - paddingTop).coerceIn(top, contentHeight)
        if (right <= left || bottom <= top) return null
        return RenderViewport(scrollXPx = left, scrollPx = top, widthPx = right - left, heightPx = bottom - top)
    }

    /**
     * Full-width tiles: the engine gets the logical scroll offset, the height and last frame's
     * tiles, and each tile is stretched to the content width. Coverage is judged up to the
     * viewport bottom clamped to the content height, so short content can count as covered.
     */
    private fun drawTiles(canvas: Canvas, target: RichTextEngine, viewport: RenderViewport): Boolean {
        val scale = density
        val scrollY = viewport.scrollPx / scale
        val renderHeight = ceil(viewport.drawHeightPx / scale).toInt().coerceAtLeast(1)
        val tiles = target.tileSnapshotsForViewport(scrollY, renderHeight, previousTiles)
        previousTiles = tiles.toTypedArray()
        val contentWidth = (width - paddingLeft - paddingRight).toFloat()
        canvas.save()
        canvas.translate(paddingLeft.toFloat(), paddingTop.toFloat())
        for (tile in tiles) {
            tileRect.set(0f, tile.y * scale, contentWidth, (tile.y + tile.height) * scale)
            canvas.drawBitmap(tile.bitmap, null, tileRect, tilePaint)
        }
        canvas.restore()
        val bottom = min(scrollY + viewport.heightPx / scale, target.totalHeight())
        return tileSnapshotsCoverViewport(tiles, scrollY, bottom)
    }

    /**
     * Sweeps the sorted tiles from top, extending the covered span, and a gap wider than
     * TILE_COVERAGE_EPSILON means not covered. For example, with top 0 and bottom 100, tiles 0 to
     * 60 and 60 to 120 cover it, while 0 to 60 and 61 to 120 do not.
     */
    private fun tileSnapshotsCoverViewport(tiles: List<RichTextTileSnapshot>, top: Float, bottom: Float): Boolean {
        if (bottom <= top) return true
        var covered = top
        for (tile in tiles.sortedWith(tileCoverageComparator)) {
            if (tile.y > covered + TILE_COVERAGE_EPSILON) return false
            covered = max(covered, (tile.y + tile.height).toFloat())
            if (covered >= bottom) return true
        }
        return covered >= bottom
    }

    /**
     * Tiles carry their own x and width here, so the viewport goes to the engine as a 2D rect. The
     * frame counts as complete when any tile came back, or when the viewport starts at or below
     * the content's end.
     */
    private fun drawSparseTiles(canvas: Canvas, target: RichTextEngine, viewport: RenderViewport): Boolean {
        val scale = density
        val rect = RichTextViewportRect(
            x = viewport.scrollXPx / scale,
            y = viewport.scrollPx / scale,
            width = viewport.drawWidthPx / scale,
            height = viewport.drawHeightPx / scale,
        )
        val tiles = target.tileSnapshots2DForView(rect)
        canvas.save()
        canvas.translate(paddingLeft.toFloat(), paddingTop.toFloat())
        for (tile in tiles) {
            tileRect.set(tile.x * scale, tile.y * scale, (tile.x + tile.width) * scale, (tile.y + tile.height) * scale)
            canvas.drawBitmap(tile.bitmap, null, tileRect, tilePaint)
        }
        canvas.restore()
        return tiles.isNotEmpty() || target.totalHeight() <= rect.y
    }

    /**
     * Compares in physical pixels, so logical changes that round to the same pixel size are not
     * reported.
     */
    private fun onContentSizeChanged(size: RichTextContentSize) {
        val widthPx = toPhysicalPx(size.width)
        val heightPx = toPhysicalPx(size.height)
        val change = ContentSizeChange(
            widthChanged = widthPx != lastContentWidthPx,
            heightChanged = heightPx != lastContentHeightPx,
        )
        if (!change.anyChanged) return
        lastContentWidthPx = widthPx
        lastContentHeightPx = heightPx
        contentSizeChangedListener?.onContentSizeChanged(widthPx, heightPx)
        invalidate()
    }

    /**
     * A listener returning true takes the link; otherwise it opens with ACTION_VIEW, and a failure
     * such as no matching activity is only logged. FLAG_ACTIVITY_NEW_TASK lets this work when
     * context is not an Activity.
     */
    private fun onLinkClicked(href: String) {
        if (linkClickListener?.onLinkClicked(href) == true) return
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(href)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }.onFailure { error -> Log.w(LOG_TAG, "Cannot open link $href", error) }
    }

    /**
     * A cache hit returns the bitmap at once. Otherwise a visible URL is marked protected, and a
     * load starts unless one for the same URL and contentVersion is outstanding. The bitmap
     * arrives later through the target closure, so null is returned.
     */
    private fun requestImage(requestEngine: RichTextEngine, url: String, visibility: Int): RichTextImageRequestResult? {
        val visible = visibility == IMAGE_REQUEST_VISIBILITY_VISIBLE
        RichTextBitmapCache.get(url, visible)?.let { return RichTextImageRequestResult(it) }
        val requestVersion = contentVersion
        synchronized(imageRequests) {
            if (visible) protectedImageUrls.add(url)
            if (imageRequests[url] == requestVersion) return null
            imageRequests[url] = requestVersion
        }
        (imageLoader ?: defaultImageLoader).load(
            url,
            RichTextViewRequestImageTargetClosure(this, url, requestVersion, requestEngine),
        )
        return null
    }

    /**
     * Near means a positive priority from the same calculation used for recycle resume, with
     * directlyVisible forced false so that only position counts.
     */
    private fun isNearViewport(): Boolean {
        getLocationInWindow(windowLocation)
        return calculateRecycleResumeViewportPriority(
            viewTop = windowLocation[1],
            viewBottom = windowLocation[1] + height,
            viewportTop = 0,
            viewportBottom = rootView.height,
            directlyVisible = false,
        ) > 0
    }

    private fun onSelectionUpdated(hasSelection: Boolean, reason: String) {
        if (hasSelection) updateSelectionAnchors() else hideSelectionUi()
        selectionChangeListener?.onSelectionChange(hasSelection, reason)
        invalidate()
    }

    /**
     * The point is shifted by dragOffsetY to stay on the handle's line. When the engine reports
     * that the handles crossed, the other handle becomes the one being dragged.
     */
    private fun dragSelection(x: Float, y: Float) {
        val current = engine ?: return
        val targetY = y - dragOffsetY
        val result = current.updateSelection(toContentX(x), toContentY(targetY), draggingHandle)
        if (result.handleFlipped && result.activeHandle != RichTextSelectionHandle.NONE) {
            draggingHandle = result.activeHandle
        }
        if (result.changed) onSelectionUpdated(result.hasSelection, "drag")
        showMagnifier(x, targetY)
    }

    /**
     * Converts the engine's rects to view pixels, rounding outward and adding padding. After
     * sorting, the first rect gives the start anchor at its left edge and the last rect gives the
     * end anchor at its right edge; no rects clears both anchors.
     */
    private fun updateSelectionAnchors() {
        val scale = density
        val rects = getSelectionRects().map { rect ->
            Rect(
                floor(rect.left * scale).toInt() + paddingLeft,
                floor(rect.top * scale).toInt() + paddingTop,
                ceil(rect.right * scale).toInt() + paddingLeft,
                ceil(rect.bottom * scale).toInt() + paddingTop,
            )
        }.sortedWith(selectionLineComparator)
        val first = rects.firstOrNull()
        val last = rects.lastOrNull()
        if (first == null || last == null) {
            startAnchor = null
            endAnchor = null
            return
        }
        startAnchor = SelectionHandleAnchor(
            RichTextSelectionHandle.START,
            first.left.toFloat(),
            first.top.toFloat(),
            first.bottom.toFloat(),
        )
        endAnchor = SelectionHandleAnchor(
            RichTextSelectionHandle.END,
            last.right.toFloat(),
            last.top.toFloat(),
            last.bottom.toFloat(),
        )
    }

    private fun hideSelectionUi() {
        startAnchor = null
        endAnchor = null
        draggingHandle = RichTextSelectionHandle.NONE
        selectionGestureActive = false
        magnifier?.dismiss()
        actionMode?.finish()
        actionMode = null
    }

    /**
     * A live action mode is reused and only moved to the new selection rect.
     */
    private fun showSelectionMenu() {
        val mode = actionMode
        if (mode != null) {
            mode.invalidateContentRect()
            return
        }
        actionMode = startActionMode(selectionActionModeCallback, ActionMode.TYPE_FLOATING)
    }

    /**
     * The platform magnifier needs API 28, so older versions show none.
     */
    private fun showMagnifier(x: Float, y: Float) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        val current = magnifier ?: RichTextSelectionMagnifier(this).also { magnifier = it }
        current.show(x, y)
    }

    /**
     * Puts the HTML fragment with the plain text when there is one, otherwise plain text only; an
     * empty selection copies nothing.
     */
    private fun copySelection() {
        val content = getSelectionCopyContent()
        if (content.isEmpty) return
        val clip = if (content.htmlFragment.isNotEmpty()) {
            ClipData.newHtmlText(CLIP_LABEL, content.plainText, content.htmlFragment)
        } else {
            ClipData.newPlainText(CLIP_LABEL, content.plainText)
        }
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)?.setPrimaryClip(clip)
    }

    /**
     * Cached until the style, theme or handle color changes. The drawables come from
     * WEBVIEW_SELECTION_HANDLE_ATTRS and are mutated before tinting, so other users of the same
     * drawables keep their look. Returns null when the theme lacks them, and then no handles are
     * drawn or hit.
     */
    private fun selectionHandleDrawables(): PlatformSelectionHandleDrawables? {
        handleDrawables?.let { return it }
        val accent = selectionHandleColor ?: resolveSelectionHandleColor(
            effectiveStyleConfig(),
            resolveThemeAccentColor(context),
        )
        val typedArray = context.obtainStyledAttributes(WEBVIEW_SELECTION_HANDLE_ATTRS)
        val start = typedArray.getDrawable(0)?.mutate()
        val end = typedArray.getDrawable(1)?.mutate()
        typedArray.recycle()
        if (start == null || end == null) return null
        val tint = opaqueSelectionColor(accent).toInt()
        start.setTint(tint)
        end.setTint(tint)
        return PlatformSelectionHandleDrawables(start, end, tint).also { handleDrawables = it }
    }

    /**
     * Hangs the handle below its line and shifts it left by the hotspot ratio of its width, so the
     * hotspot sits on the anchor x. For example, width 60 with ratio 0.75 at x 200 gives left 155.
     * A non-positive intrinsic size falls back to fixed dp sizes.
     */
    private fun selectionHandleBounds(anchor: SelectionHandleAnchor, drawables: PlatformSelectionHandleDrawables, out: Rect) {
        val drawable = drawables.drawableFor(anchor)
        val handleWidth = drawable.intrinsicWidth.takeIf { it > 0 }
            ?: (WEBVIEW_SELECTION_HANDLE_FALLBACK_WIDTH_DP * density).roundToInt()
        val handleHeight = drawable.intrinsicHeight.takeIf { it > 0 }
            ?: (WEBVIEW_SELECTION_HANDLE_FALLBACK_HEIGHT_DP * density).roundToInt()
        val hotspot = if (anchor.handle == RichTextSelectionHandle.START) {
            WEBVIEW_SELECTION_START_HANDLE_HOTSPOT_RATIO
        } else {
            WEBVIEW_SELECTION_END_HANDLE_HOTSPOT_RATIO
        }
        val left = (anchor.x - handleWidth * hotspot).roundToInt()
        val top = anchor.lineBottom.roundToInt()
        out.set(left, top, left + handleWidth, top + handleHeight)
    }

    private fun drawSelectionHandles(canvas: Canvas) {
        val start = startAnchor ?: return
        val end = endAnchor ?: return
        val drawables = selectionHandleDrawables() ?: return
        for (anchor in arrayOf(start, end)) {
            selectionHandleBounds(anchor, drawables, handleRect)
            val drawable = drawables.drawableFor(anchor)
            drawable.bounds = handleRect
            drawable.draw(canvas)
        }
    }

    /**
     * Grows each handle rect to at least the minimum touch size and never shrinks it; for example,
     * a 30 px handle with a 48 px minimum gains 9 px per side. The end handle is tested first, so
     * it wins where the two overlap.
     */
    private fun hitSelectionHandle(x: Float, y: Float): RichTextSelectionHandle {
        val start = startAnchor ?: return RichTextSelectionHandle.NONE
        val end = endAnchor ?: return RichTextSelectionHandle.NONE
        val drawables = selectionHandleDrawables() ?: return RichTextSelectionHandle.NONE
        val minTouchSize = (WEBVIEW_SELECTION_HANDLE_MIN_TOUCH_SIZE_DP * density).roundToInt()
        for (anchor in arrayOf(end, start)) {
            selectionHandleBounds(anchor, drawables, handleRect)
            handleRect.inset(
                min(0, (handleRect.width() - minTouchSize) / 2),
                min(0, (handleRect.height() - minTouchSize) / 2),
            )
            if (handleRect.contains(x.roundToInt(), y.roundToInt())) {
                dragOffsetY = y - (anchor.lineTop + anchor.lineBottom) / 2f
                return anchor.handle
            }
        }
        return RichTextSelectionHandle.NONE
    }

    /**
     * Converts view pixels to engine coordinates: subtract padding, then divide by density.
     */
    private fun toContentX(x: Float): Float = (x - paddingLeft) / density

    private fun toContentY(y: Float): Float = (y - paddingTop) / density

    /**
     * Rounds up, and maps NaN and non-positive values to 0. For example, 100.2 at density 3 gives
     * 301.
     */
    private fun toPhysicalPx(logical: Float): Int =
        if (logical.isNaN() || logical <= 0f) 0 else ceil(logical * density).toInt()

    private companion object {
        // Roughly one 60 Hz frame between offscreen layout steps.
        const val OFFSCREEN_LAYOUT_STEP_MS = 16L
        // Gap between tiles, in logical pixels, still treated as covered.
        const val TILE_COVERAGE_EPSILON = 0.5f
    }
}
