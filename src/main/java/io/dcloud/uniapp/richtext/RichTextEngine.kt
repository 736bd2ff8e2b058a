/*
 * Wraps a native rich-text engine behind one native handle, which the init block creates after
 * validating the sparse-tile settings and which close releases. Almost every public method runs
 * through withNativeHandle: it counts the call in activeNativeCalls under this object's lock, so
 * close can hold back nativeDestroy until in-flight calls and platform callbacks end. The last of
 * these to finish posts the destroy to the main looper. The private dispatch*FromNative methods
 * are never called from Kotlin; they are entry points for the native side and forward to the
 * registered callbacks, on the main thread or, for image requests, on the calling thread. The
 * font-registry calls and the companion's HTML analysis and shared pixel buffer functions take no
 * instance handle; the companion initializer loads the native library before any instance is
 * built.
 */
package io.dcloud.uniapp.richtext

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.Trace
import kotlin.math.abs

/**
 * Android Kotlin 调用 native RichText 引擎的入口。
 *
 * 调用方必须调用 [close] 释放 native handle。
 */
class RichTextEngine @JvmOverloads constructor(
    config: RichTextEngineConfig,
    viewportTileConfig: RichTextViewportTileConfig = RichTextViewportTileConfig(),
) : AutoCloseable {
    /**
     * Zero means closed, and every guarded path checks for zero. It is volatile so unlocked reads
     * see the latest value, but close changes it only while holding the lock. If nativeCreate
     * itself returns zero, the instance behaves as already closed.
     */
    @Volatile
    private var nativeHandle: Long
    /**
     * Number of native calls now running through withNativeHandle or setImageRequestV2Callback. It
     * is read and written only under the `this` monitor, and while it is nonzero close parks the
     * handle in deferredDestroyHandle instead of destroying it.
     */
    private var activeNativeCalls: Int = 0
    /**
     * Number of callbacks now running through withPlatformCallback or dispatchOnMain. It is
     * guarded by the same monitor and blocks destruction in the same way as activeNativeCalls.
     */
    private var activePlatformCallbacks: Int = 0
    /**
     * Holds the handle that close parked while work was in flight. takeDeferredDestroyHandle hands
     * it out once and resets it to zero, so at most one finishing call destroys it.
     */
    private var deferredDestroyHandle: Long = 0L
    /**
     * Bound to the main looper. Both the posted callbacks and the deferred nativeDestroy run
     * there.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The callback fields are volatile because setters may run on any thread and the dispatch
     * methods read them, often on the main thread. close sets them all to null.
     */
    @Volatile
    private var heightChangedCallback: RichTextHeightChangedCallback? = null
    @Volatile
    private var contentSizeChangedCallback: RichTextContentSizeChangedCallback? = null
    @Volatile
    private var linkClickedCallback: RichTextLinkClickedCallback? = null
    @Volatile
    private var imageClickedCallback: RichTextImageClickedCallback? = null
    @Volatile
    private var imageRequestCallback: RichTextImageRequestCallback? = null
    @Volatile
    private var imageRequestV2Callback: RichTextImageRequestV2Callback? = null
    /**
     * The NaN width acts as a "never reported" marker. The changed test in
     * dispatchContentSizeChanged treats a NaN previous width as a change, so the first real size
     * is always passed on.
     */
    @Volatile
    private var lastReportedContentSize = RichTextContentSize(Float.NaN, Float.NaN)
    /**
     * Read once per instance. When forceCopySnapshots is set, nativeCreate gets both
     * direct-mutable-bitmap flags as false, whatever the config asks for.
     */
    private val optimizationPolicy = RichTextAndroidOptimizationPolicy.current()

    /**
     * Validation happens only when sparse viewport tiles are enabled; otherwise the config goes to
     * nativeCreate unchecked. Each require throws IllegalArgumentException before nativeCreate
     * runs, so a rejected config never allocates a handle.
     */
    init {
        if (viewportTileConfig.enabled) {
            require(config.renderMode == RichTextRenderMode.TILE_POOL) {
                "Sparse viewport tiles require TILE_POOL render mode"
            }
            // NaN and infinite ratios fail isFinite, and zero or negative ones fail the second
            // test.
            require(config.devicePixelRatio.isFinite() && config.devicePixelRatio > 0f) {
                "devicePixelRatio must be finite and greater than 0"
            }
            require(config.viewportWidth > 0 && config.viewportHeight > 0) {
                "viewport dimensions must be greater than 0"
            }
            // The negative bufferCount values are rejected here. The upper bound matches the 1024
            // cap later applied to the total tile count.
            require(config.bufferCount in 0..1024) {
                "bufferCount exceeds the supported tile range"
            }
            require(config.maxSlotCount >= 0) {
                "maxSlotCount must not be negative"
            }
            // Both logical dimensions share the same bound as MAX_ANDROID_CONTENT_EXTENT_PX.
            require(
                config.viewportWidth <= 16_777_215 &&
                    config.viewportHeight <= 16_777_215
            ) {
                "viewport dimensions exceed the supported logical-pixel range"
            }
            // A zero or negative layoutWidth falls back to the viewport width, so the check below
            // passes trivially in that case.
            val layoutWidth = if (viewportTileConfig.layoutWidth > 0) {
                viewportTileConfig.layoutWidth
            } else {
                config.viewportWidth
            }
            require(layoutWidth >= config.viewportWidth) {
                "layoutWidth must be at least viewportWidth"
            }
            // The physical document width is rounded up. For example, layoutWidth 400 at ratio
            // 2.75 gives ceil(1100.0) = 1100, well under the limit.
            val documentWidthPx = kotlin.math.ceil(
                layoutWidth.toDouble() * config.devicePixelRatio.toDouble()
            )
            require(
                documentWidthPx.isFinite() &&
                    documentWidthPx <= MAX_ANDROID_CONTENT_EXTENT_PX.toDouble()
            ) {
                "layoutWidth × devicePixelRatio exceeds the Android coordinate range"
            }
            // A zero or negative tileWidth falls back to one tile per viewport width.
            val tileWidth = if (viewportTileConfig.tileWidth > 0) {
                viewportTileConfig.tileWidth
            } else {
                config.viewportWidth
            }
            // The width and height of one tile in physical pixels are multiplied together.
            // physicalTileExtent also rejects non-positive extents, which later keeps the divisors
            // of divideRoundUp positive. Example: tileWidth 360, tileHeight 256, ratio 3 gives
            // 1080 × 768 = 829,440 pixels.
            val tilePixels =
                physicalTileExtent(tileWidth, config.devicePixelRatio, "tileWidth") *
                    physicalTileExtent(config.tileHeight, config.devicePixelRatio, "tileHeight")
            // The pixel count is times 4 to compare with a byte limit. Example: 829,440 × 4 =
            // 3,317,760 bytes, far below 256 MiB.
            require(tilePixels * 4L <= MAX_SINGLE_TILE_BYTES) {
                "tileWidth × tileHeight × devicePixelRatio exceeds the Android tile memory limit"
            }
            // A viewport at an arbitrary scroll offset can overlap one more tile than the ceiling
            // of its size divided by the tile size, hence the +1 on each axis.
            val visibleHorizontal = divideRoundUp(config.viewportWidth, tileWidth) + 1L
            val visibleVertical = divideRoundUp(config.viewportHeight, config.tileHeight) + 1L
            // Visible columns plus horizontal buffers on both sides, times visible rows plus
            // vertical buffers on both sides. Example: a 360×640 viewport with tileWidth 360,
            // tileHeight 256, horizontalBufferCount 0 and bufferCount 1 gives (2 + 0) × (4 + 2) =
            // 12 slots.
            val computedTileCount =
                (visibleHorizontal + viewportTileConfig.horizontalBufferCount * 2L) *
                    (visibleVertical + config.bufferCount * 2L)
            require(computedTileCount in 1L..1024L) {
                "sparse viewport requires too many tile slots"
            }
            // A positive maxSlotCount replaces the computed count. Only its upper bound is
            // checked; it is not compared with the computed count.
            val tileCount = if (config.maxSlotCount > 0) {
                config.maxSlotCount.toLong()
            } else {
                computedTileCount
            }
            require(tileCount <= 1024L) {
                "maxSlotCount exceeds the Android sparse tile limit"
            }
            // Continuing the example: 829,440 × 3 × 12 = 29,859,840 pixels, which is 119,439,360
            // bytes at 4 per pixel, under 268,435,456.
            val poolPixels = tilePixels * 3L * tileCount
            require(poolPixels * 4L <= MAX_SPARSE_POOL_BYTES) {
                "sparse tile pool exceeds the Android memory limit"
            }
        }
        // nativeCreate receives the raw sparse layoutWidth and tileWidth, possibly zero, not the
        // fallback values resolved above. Enums are passed by ordinal, so the declaration order of
        // RichTextRenderMode is the value native code sees.
        nativeHandle = nativeCreate(
            renderModeValue = config.renderMode.ordinal,
            width = config.viewportWidth,
            height = config.viewportHeight,
            devicePixelRatio = config.devicePixelRatio,
            tileHeight = config.tileHeight,
            bufferCount = config.bufferCount,
            maxSlotCount = config.maxSlotCount,
            disableSplitScreenRender = config.disableSplitScreenRender,
            useDirectMutableTileBitmap = config.useDirectMutableTileBitmap &&
                !optimizationPolicy.forceCopySnapshots,
            shareDirectMutableTileBitmaps = config.shareDirectMutableTileBitmaps &&
                !optimizationPolicy.forceCopySnapshots,
            optimizationFlags = optimizationPolicy.nativeFlags(),
            sparseTileRendering = viewportTileConfig.enabled,
            sparseLayoutWidth = viewportTileConfig.layoutWidth,
            sparseTileWidth = viewportTileConfig.tileWidth,
            sparseHorizontalBufferCount = viewportTileConfig.horizontalBufferCount,
        )
    }

    /**
     * Converts a logical extent to whole physical pixels by rounding up. Example: 100 at ratio
     * 2.625 is 262.5, which returns 263. Anything above 16,384, or non-finite, is rejected with
     * the given name in the message.
     */
    private fun physicalTileExtent(logicalExtent: Int, dpr: Float, name: String): Long {
        require(logicalExtent > 0) { "$name must be greater than 0" }
        val physical = kotlin.math.ceil(logicalExtent.toDouble() * dpr.toDouble())
        require(physical.isFinite() && physical <= MAX_PHYSICAL_TILE_EXTENT_PX) {
            "$name × devicePixelRatio exceeds $MAX_PHYSICAL_TILE_EXTENT_PX physical pixels"
        }
        return physical.toLong()
    }

    /**
     * Ceiling division for a positive divisor, returned as Long so the later products stay in Long
     * arithmetic. Example: 640 by 256 gives 2 + 1 = 3, and 512 by 256 gives exactly 2.
     */
    private fun divideRoundUp(value: Int, divisor: Int): Long {
        return value.toLong() / divisor +
            if (value % divisor == 0) 0L else 1L
    }

    /** 设置 HTML 内容 */
    fun setHtmlContent(html: String) = withNativeHandle { handle -> nativeSetHtmlContent(handle, html) }

    /** 分析 HTML 更新 */
    fun analyzeHtmlUpdate(previousHtml: String?, html: String?): RichTextHtmlUpdateInfo {
        // Needs no handle, so unlike the other instance methods it still works after close.
        return analyzeHtmlUpdateStatic(previousHtml, html)
    }

    /** 判断新HTML是否为流式追加 */
    fun isStreamingAppendHtml(previousHtml: String?, html: String?): Boolean {
        // A streaming append here means only that the analysis result has preserveHostPresentation
        // set.
        return analyzeHtmlUpdate(previousHtml, html).preserveHostPresentation
    }

    /** 首屏优先加载 HTML，firstScreenChars 默认 800。 */
    fun setHtmlContentFirstScreenPriority(html: String, firstScreenChars: Int = 800) =
        withNativeHandle { handle -> nativeSetHtmlContentFirstScreenPriority(handle, html, firstScreenChars) }

    /** 设置 Markdown 内容 */
    fun setMarkdownContent(markdown: String) =
        withNativeHandle { handle -> nativeSetMarkdownContent(handle, markdown) }

    /** 首屏优先加载 Markdown，firstScreenChars 默认 800。 */
    fun setMarkdownContentFirstScreenPriority(markdown: String, firstScreenChars: Int = 800) =
        withNativeHandle { handle -> nativeSetMarkdownContentFirstScreenPriority(handle, markdown, firstScreenChars) }

    /** 设置样式配置 */
    fun setStyleConfig(config: RichTextStyleConfig) {
        // Flattens the config object into primitive JNI arguments. Colors travel as Long values
        // and font lists as string arrays.
        withNativeHandle { handle ->
            nativeSetStyleConfig(
                handle = handle,
                fontFamilies = config.fontFamilies,
                monospaceFamilies = config.monospaceFamilies,
                baseFontSize = config.baseFontSize,
                lineHeight = config.lineHeight,
                lineHeightIsMultiplier = config.lineHeightIsMultiplier,
                lineHeightOverride = config.lineHeightOverride,
                useBusinessHtmlDefaults = config.useBusinessHtmlDefaults,
                defaultTextColor = config.defaultTextColor,
                backgroundColor = config.backgroundColor,
                defaultLinkColor = config.defaultLinkColor,
                codeBackgroundColor = config.codeBackgroundColor,
                preBackgroundColor = config.preBackgroundColor,
                padding = config.padding,
                paragraphSpacing = config.paragraphSpacing,
                listIndent = config.listIndent,
                codeFontSizeRatio = config.codeFontSizeRatio,
                prePadding = config.prePadding,
                preBorderRadius = config.preBorderRadius,
                imageLoadFailedText = config.imageLoadFailedText,
                imageAltFontSizeRatio = config.imageAltFontSizeRatio,
                showImageLoadingPlaceholder = config.showImageLoadingPlaceholder,
                selectionColor = config.selectionColor,
                followSystemTheme = config.followSystemTheme,
                prefersDarkTheme = config.prefersDarkTheme,
                algorithmicDarkeningAllowed = config.algorithmicDarkeningAllowed,
            )
        }
    }

    /** 获取当前样式配置 */
    fun getStyleConfig(): RichTextStyleConfig = withNativeHandle { handle -> nativeGetStyleConfig(handle) }

    /** 设置视口大小 */
    fun setViewportSize(width: Int, height: Int) =
        withNativeHandle { handle -> nativeSetViewportSize(handle, width, height) }

    /**
     * Sets the view's viewport size and physical raster width in a single native call.
     */
    internal fun setViewportSizeForView(
        width: Int,
        height: Int,
        physicalWidth: Int
    ): Long = withNativeHandle { handle ->
        nativeSetViewportSizeForView(handle, width, height, physicalWidth)
    }

    internal fun configureRaster(
        physicalWidth: Int,
        compositionOffsetX: Float,
        compositionOffsetY: Float,
    ): Long = withNativeHandle { handle ->
        nativeConfigureRaster(
            handle,
            physicalWidth,
            compositionOffsetX,
            compositionOffsetY,
        )
    }

    /** Rebinds the native platform callbacks. */
    fun rebindPlatformCallbacks() {
        // Goes through the same guarded path as other calls, so it throws IllegalStateException
        // once the engine is closed.
        withNativeHandle { handle -> nativeRebindPlatformCallbacks(handle) }
    }

    /** 设置滚动 Y 坐标 */
    fun setScrollY(scrollY: Float): Int =
        withNativeHandle { handle -> nativeSetScrollY(handle, scrollY) }

    /** 获取滚动 Y 坐标 */
    fun getScrollY(): Float = withNativeHandle { handle -> nativeGetScrollY(handle) }

    /** 获取当前瓦片快照 */
    fun tileSnapshots(): List<RichTextTileSnapshot> =
        withNativeHandle { handle -> nativeGetTileSnapshots(handle) }

    /** 以指定滚动位置获取瓦片快照 */
    fun tileSnapshotsForScrollY(scrollY: Float): List<RichTextTileSnapshot> =
        withNativeHandle { handle -> nativeGetTileSnapshotsForScrollY(handle, scrollY) }

    internal fun tileSnapshotsForViewport(
        scrollY: Float,
        renderHeight: Int,
        previousTiles: Array<RichTextTileSnapshot>? = null,
    ): List<RichTextTileSnapshot> {
        // The trace section wraps the whole guarded call. The finally block ends it even when
        // withNativeHandle throws because the engine is closed.
        Trace.beginSection("RTView.snapshot1D")
        try {
            // previousTiles is handed to native unchanged and may be null; the default is null.
            return withNativeHandle { handle ->
                nativeGetTileSnapshotsForViewport(
                    handle,
                    scrollY,
                    renderHeight,
                    previousTiles,
                )
            }
        } finally {
            Trace.endSection()
        }
    }

    internal fun renderEmergencyViewport(
        left: Int,
        top: Int,
        width: Int,
        height: Int,
        generation: Long,
        offsetX: Float,
        offsetY: Float,
    ): Bitmap? = withNativeHandle { handle ->
        nativeRenderEmergencyViewport(
            handle,
            left,
            top,
            width,
            height,
            generation,
            offsetX,
            offsetY,
        )
    }

    /** Advances the native layout state while offscreen. */
    internal fun advanceOffscreenLayout() {
        // Like every withNativeHandle wrapper, this counts as an in-flight native call, so a
        // concurrent close defers destruction until it returns.
        withNativeHandle { handle -> nativeAdvanceOffscreenLayout(handle) }
    }

    /** 获取布局内容盒尺寸 */
    fun getContentSize2D(): RichTextContentSize =
        withNativeHandle { handle -> nativeGetContentSize2D(handle) }

    /** 获取当前可见视口矩形 */
    fun getViewportRect2D(): RichTextViewportRect =
        withNativeHandle { handle -> nativeGetViewportRect2D(handle) }

    /** 设置可见视口 */
    fun setViewportRect(viewport: RichTextViewportRect): Int =
        withNativeHandle { handle -> nativeSetViewportRect(handle, viewport.x, viewport.y, viewport.width, viewport.height) }

    /** 获取视口覆盖的二维瓦片快照 */
    fun tileSnapshots2D(viewport: RichTextViewportRect): List<RichTextTileSnapshot2D> =
        withNativeHandle { handle ->
            nativeGetTileSnapshots2D(handle, viewport.x, viewport.y, viewport.width, viewport.height)
        }

    internal fun tileSnapshots2DForView(
        viewport: RichTextViewportRect
    ): List<RichTextTileSnapshot2D> {
        Trace.beginSection("RTView.snapshot2D")
        // Trace section for the 2D snapshot. It uses the same begin/finally pattern as
        // tileSnapshotsForViewport, so it stays balanced on a closed engine.
        try {
            // Calls the visible-tile native variant, unlike the public tileSnapshots2D, which uses
            // nativeGetTileSnapshots2D with the same four coordinates.
            return withNativeHandle { handle ->
                nativeGetVisibleTileSnapshots2D(
                    handle,
                    viewport.x,
                    viewport.y,
                    viewport.width,
                    viewport.height
                )
            }
        } finally {
            Trace.endSection()
        }
    }

    /** 获取当前布局槽位数 */
    fun getSlotCount(): Int = withNativeHandle { handle -> nativeGetSlotCount(handle) }

    /** 标记所有瓦片为脏 */
    fun markAllTilesDirty() {
        // Returns nothing; the call has effect only on the native side.
        withNativeHandle { handle -> nativeMarkAllTilesDirty(handle) }
    }

    /** 裁剪渲染资源 */
    fun trimRenderResources(): Boolean =
        withNativeHandle { handle -> nativeTrimRenderResources(handle, false) }

    /**
     * Differs from trimRenderResources only by passing true as reuseAndroidDirectBitmaps; the
     * public variant passes false.
     */
    internal fun trimRenderResourcesAfterFrameCommit(): Boolean =
        withNativeHandle { handle -> nativeTrimRenderResources(handle, true) }

    /** 恢复渲染资源 */
    fun restoreRenderResources(): Boolean =
        withNativeHandle { handle -> nativeRestoreRenderResources(handle) }

    /** 获取瓦片池运行态统计 */
    fun getTilePoolStats(): RichTextTilePoolStats =
        withNativeHandle { handle -> nativeGetTilePoolStats(handle) }

    /** 处理点击事件 */
    fun handleClick(x: Float, y: Float): Boolean =
        withNativeHandle { handle -> nativeHandleClick(handle, x, y) }

    /** 开始文本选择 */
    fun startSelection(x: Float, y: Float): Boolean =
        withNativeHandle { handle -> nativeStartSelection(handle, x, y) }

    /** 更新文本选择，并返回当前选择快照。 */
    fun updateSelection(
        x: Float,
        y: Float,
        handle: RichTextSelectionHandle = RichTextSelectionHandle.END,
    ): RichTextSelectionUpdateResult =
        withNativeHandle { nativeHandle -> nativeUpdateSelection(nativeHandle, x, y, handle.ordinal) }

    /** 清除当前选择 */
    fun clearSelection() = withNativeHandle { handle -> nativeClearSelection(handle) }

    /** 是否存在文本选择 */
    fun hasSelection(): Boolean = withNativeHandle { handle -> nativeHasSelection(handle) }

    /** 获取当前选择文本 */
    fun getSelectedText(): String = withNativeHandle { handle -> nativeGetSelectedText(handle) }

    /** 获取结构化选区复制内容 */
    fun getSelectionCopyContent(): RichTextSelectionCopyContent =
        withNativeHandle { handle -> nativeGetSelectionCopyContent(handle) }

    /** 获取当前选择矩形 */
    fun getSelectionRects(): List<RichTextSelectionRect> =
        withNativeHandle { handle -> nativeGetSelectionRects(handle) }

    /** 选择全部文本 */
    fun selectAll(): Boolean = withNativeHandle { handle -> nativeSelectAll(handle) }

    /** 设置高度变化回调 */
    fun setHeightChangedCallback(callback: RichTextHeightChangedCallback?) {
        // Plain volatile store with no closed check. After close, a newly set callback is simply
        // never invoked, because the dispatch paths check for a zero handle.
        heightChangedCallback = callback
    }

    /** 设置内容盒尺寸变化回调 */
    fun setContentSizeChangedCallback(callback: RichTextContentSizeChangedCallback?) {
        // A non-null callback resets the last reported size to NaN and dispatches at once. The new
        // callback therefore receives the current size even if it equals the size reported to a
        // previous callback.
        contentSizeChangedCallback = callback
        if (callback != null) {
            lastReportedContentSize = RichTextContentSize(Float.NaN, Float.NaN)
            // When called off the main thread, the query and the report are posted rather than run
            // here.
            dispatchContentSizeChanged()
        }
    }

    /** 设置链接点击回调 */
    fun setLinkClickedCallback(callback: RichTextLinkClickedCallback?) {
        linkClickedCallback = callback
    }

    /** 设置图片点击回调 */
    fun setImageClickedCallback(callback: RichTextImageClickedCallback?) {
        imageClickedCallback = callback
    }

    /** 设置图片加载回调 */
    fun setImageRequestCallback(callback: RichTextImageRequestCallback?) {
        imageRequestCallback = callback
    }

    /**
     * 设置带可见性信息的图片加载回调；引擎已关闭时只更新回调，不通知 native。
     */
    fun setImageRequestV2Callback(callback: RichTextImageRequestV2Callback?) {
        // The callback is stored before the closed check, so it is updated even on a closed
        // engine, as the method's own doc says.
        imageRequestV2Callback = callback
        // Does by hand what withNativeHandle does, except that a closed engine returns quietly
        // instead of throwing. The `return` leaves the whole function, which Kotlin allows because
        // synchronized is inline.
        val handle = synchronized(this) {
            if (nativeHandle == 0L) {
                return
            }
            activeNativeCalls += 1
            nativeHandle
        }
        try {
            // Native is told only whether a V2 callback exists, not the callback itself. The
            // callback is invoked later through dispatchImageRequestV2FromNative.
            nativeSetImageRequestV2Enabled(handle, callback != null)
        } finally {
            // Balances the increment above and may schedule a destroy that close parked in the
            // meantime.
            finishNativeCall()
        }
    }

    /** 通知图片已加载（兼容旧接口） */
    @Deprecated("Use onImageBitmapReady or onImageHandleReady instead")
    fun onImageDataReady(url: String, data: ByteArray) =
        withNativeHandle { handle -> nativeOnImageDataReady(handle, url, data) }

    /** 通知图片句柄已加载 */
    fun onImageHandleReady(
        url: String,
        handleType: RichTextNativeHandleType,
        nativeImageHandle: Long,
        width: Int,
        height: Int
    ) {
        // handleType is passed by ordinal. nativeImageHandle is an opaque Long forwarded unchanged
        // together with the image size.
        withNativeHandle { handle ->
            nativeOnImageHandleReady(
                handle,
                url,
                handleType.ordinal,
                nativeImageHandle,
                width,
                height
            )
        }
    }

    /** 通知图片 bitmap 已加载 */
    fun onImageBitmapReady(url: String, bitmap: Bitmap) =
        withNativeHandle { handle -> nativeOnImageBitmapReady(handle, url, bitmap) }

    /** 通知图片加载失败 */
    fun onImageFailed(url: String, error: String) =
        withNativeHandle { handle -> nativeOnImageFailed(handle, url, error) }

    /** 刷新待处理的图片更新 */
    fun flushPendingImageUpdates() =
        withNativeHandle { handle -> nativeFlushPendingImageUpdates(handle) }

    /**
     * Internal wrapper using the same guarded path, so it throws once the engine is closed.
     */
    internal fun cancelImageRequests() =
        withNativeHandle { handle -> nativeCancelImageRequests(handle) }

    /**
     * Returns the native Boolean unchanged.
     */
    internal fun flushSharedImageUpdates(): Boolean =
        withNativeHandle { handle -> nativeFlushSharedImageUpdates(handle) }

    /** 获取内容高度 */
    fun contentHeight(): Float = withNativeHandle { handle -> nativeContentHeight(handle) }

    /** 获取总高度 */
    fun totalHeight(): Float = withNativeHandle { handle -> nativeTotalHeight(handle) }

    /** 获取布局摘要信息 */
    fun dumpLayoutSummary(): String = withNativeHandle { handle -> nativeDumpLayoutSummary(handle) }

    /** 获取视口宽度 */
    fun viewportWidth(): Int = withNativeHandle { handle -> nativeViewportWidth(handle) }

    /** 获取视口高度 */
    fun viewportHeight(): Int = withNativeHandle { handle -> nativeViewportHeight(handle) }

    /** JNI 桥接层是否已经完成初始化 */
    fun isInitialized(): Boolean = withNativeHandle { handle -> nativeIsInitialized(handle) }

    /** 当前 native 渲染模式 */
    fun renderMode(): RichTextRenderMode =
        RichTextRenderMode.entries[withNativeHandle { handle -> nativeRenderMode(handle) }]

    /** 最大可滚动距离 */
    fun maxScrollY(): Float = withNativeHandle { handle -> nativeMaxScrollY(handle) }

    /** 启用/禁用异步布局 */
    fun setAsyncLayoutEnabled(enabled: Boolean) =
        withNativeHandle { handle -> nativeSetAsyncLayoutEnabled(handle, enabled) }

    /** 检查是否有异步布局正在进行 */
    fun isLayoutPending(): Boolean = withNativeHandle { handle -> nativeIsLayoutPending(handle) }

    /** 等待异步布局完成 */
    fun waitForLayout(timeoutMs: Int = 0): Boolean =
        withNativeHandle { handle -> nativeWaitForLayout(handle, timeoutMs) }

    /** 设置增量布局首批 block 数 */
    fun setProgressiveLayoutEnabled(enabled: Boolean, firstBatchBlocks: Int = 10) =
        withNativeHandle { handle ->
            nativeSetProgressiveLayoutEnabled(handle, enabled, firstBatchBlocks)
        }

    /** 获取首屏指标统计 */
    fun getFirstScreenMetrics(): RichTextFirstScreenMetrics =
        withNativeHandle { handle -> nativeGetFirstScreenMetrics(handle) }

    /** 通知引擎首屏绘制完成 */
    fun notifyFirstDrawComplete() =
        withNativeHandle { handle -> nativeNotifyFirstDrawComplete(handle) }

    /** 打印首屏统计摘要 */
    fun logFirstScreenStats() = withNativeHandle { handle -> nativeLogFirstScreenStats(handle) }

    // ==================== 字体管理 API ====================

    /** 注册字体文件 */
    fun registerFont(familyName: String, fontPath: String): Boolean =
        withNativeHandle { handle -> nativeRegisterFont(handle, familyName, fontPath) }

    /** 从字节数组注册字体 */
    fun registerFontBuffer(familyName: String, data: ByteArray): Boolean =
        withNativeHandle { handle -> nativeRegisterFontBuffer(handle, familyName, data) }

    /** 注销字体 */
    fun unregisterFont(familyName: String): Boolean {
        // The font-registry calls from here on pass no engine handle. They are not counted in
        // activeNativeCalls, never hit the closed check, and keep working after close.
        return nativeUnregisterFont(familyName)
    }

    /** 设置当前字体 */
    fun setActiveFont(familyName: String): Boolean {
        return nativeSetActiveFont(familyName)
    }

    /** 获取当前字体 */
    fun getActiveFont(): String {
        return nativeGetActiveFont()
    }

    /** 获取已注册字体列表 */
    fun getRegisteredFonts(): List<String> {
        // Copies the returned array into a read-only List.
        return nativeGetRegisteredFonts().toList()
    }

    /** 是否已注册字体 */
    fun isFontRegistered(familyName: String): Boolean {
        return nativeIsFontRegistered(familyName)
    }

    /** 清除所有字体 */
    fun clearAllFonts() {
        nativeClearAllFonts()
    }

    /**
     * Idempotent: the first call zeroes the handle under the lock, so later withNativeHandle calls
     * fail their check, and a second close returns early. Callbacks are cleared before that early
     * return, so they are dropped on every call.
     */
    override fun close() {
        val handle = synchronized(this) {
            val current = nativeHandle
            nativeHandle = 0L
            heightChangedCallback = null
            contentSizeChangedCallback = null
            linkClickedCallback = null
            imageClickedCallback = null
            imageRequestCallback = null
            imageRequestV2Callback = null
            if (current == 0L) {
                return
            }
            // Destruction is deferred until in-flight native calls and callbacks finish.
            if (activeNativeCalls != 0 || activePlatformCallbacks != 0) {
                deferredDestroyHandle = current
                0L
            } else {
                current
            }
        }
        if (handle != 0L) {
            // Destroys on the calling thread, outside the lock, only when nothing was in flight.
            // Otherwise whichever call finishes last posts the destroy to the main thread.
            nativeDestroy(handle)
        }
    }

    /**
     * The check throws IllegalStateException on a closed engine. The count goes up under the lock,
     * but the block runs outside it, so native calls on different threads are not serialized here.
     * A native callback that re-enters a dispatch method can also take the lock without blocking
     * on this call.
     */
    private fun <T> withNativeHandle(block: (Long) -> T): T {
        val handle = synchronized(this) {
            check(nativeHandle != 0L) { "RichTextEngine is already closed" }
            activeNativeCalls += 1
            nativeHandle
        }
        try {
            return block(handle)
        } finally {
            // Runs whether the block returns or throws, so the in-flight count cannot leak and
            // block close forever.
            finishNativeCall()
        }
    }

    /**
     * Decrements under the lock and collects any parked handle in the same critical section. This
     * lets exactly one thread observe the count reaching zero together with the parked handle.
     */
    private fun finishNativeCall() {
        val handle = synchronized(this) {
            activeNativeCalls -= 1
            takeDeferredDestroyHandle()
        }
        scheduleNativeDestroy(handle)
    }

    /**
     * Returns closedResult, with no callback call, when the engine is closed. Otherwise the block
     * runs uncounted by activeNativeCalls but counted by activePlatformCallbacks, which holds back
     * destruction just the same.
     */
    private fun <T> withPlatformCallback(closedResult: T, block: () -> T): T {
        synchronized(this) {
            if (nativeHandle == 0L) {
                return closedResult
            }
            activePlatformCallbacks += 1
        }
        try {
            return block()
        } finally {
            val handle = synchronized(this) {
                activePlatformCallbacks -= 1
                takeDeferredDestroyHandle()
            }
            scheduleNativeDestroy(handle)
        }
    }

    /**
     * Must be called while holding the lock. It returns zero while any call or callback is still
     * active. Otherwise it returns the parked handle, which is zero when close has not run, and
     * clears it so it is handed out only once.
     */
    private fun takeDeferredDestroyHandle(): Long {
        if (activeNativeCalls != 0 || activePlatformCallbacks != 0) {
            return 0L
        }
        return deferredDestroyHandle.also { deferredDestroyHandle = 0L }
    }

    /**
     * A zero handle is ignored. A real one is always destroyed on the main thread, even when the
     * last in-flight call finished on another thread.
     */
    private fun scheduleNativeDestroy(handle: Long) {
        if (handle != 0L) {
            mainHandler.post { nativeDestroy(handle) }
        }
    }

    /**
     * Runs the callback inline on the main thread, or posts it otherwise. Either way it first
     * checks that the engine is open and counts itself as a platform callback. A post queued
     * before close finds a zero handle when it runs and is dropped.
     */
    private fun dispatchOnMain(callback: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            synchronized(this) {
                if (nativeHandle == 0L) {
                    return
                }
                activePlatformCallbacks += 1
            }
            try {
                callback()
            } finally {
                val handle = synchronized(this) {
                    activePlatformCallbacks -= 1
                    takeDeferredDestroyHandle()
                }
                scheduleNativeDestroy(handle)
            }
        } else {
            // The closed check and the increment happen when the posted task runs, not when it is
            // posted. The decision about closing reflects the state at execution time.
            mainHandler.post {
                synchronized(this) {
                    if (nativeHandle == 0L) {
                        return@post
                    }
                    activePlatformCallbacks += 1
                }
                try {
                    callback()
                } finally {
                    val handle = synchronized(this) {
                        activePlatformCallbacks -= 1
                        takeDeferredDestroyHandle()
                    }
                    scheduleNativeDestroy(handle)
                }
            }
        }
    }

    /** 由 native 侧调用：高度变化 */
    private fun dispatchHeightChangedFromNative(height: Float) {
        // The content-size check runs first and independently of whether a height callback is set.
        dispatchContentSizeChanged()
        if (heightChangedCallback == null) return
        // The field is read again when the lambda runs, so a callback cleared or replaced after
        // posting sees the newer value.
        dispatchOnMain { heightChangedCallback?.onHeightChanged(height) }
    }

    /** 在主线程查询内容盒尺寸，宽或高变化超过 0.01 时通知回调。 */
    private fun dispatchContentSizeChanged() {
        // Nothing is queried when no callback is set, which avoids a native call on every height
        // change.
        if (contentSizeChangedCallback == null) return
        val runnable = Runnable {
            // getContentSize2D throws on a closed engine. runCatching turns that, or any other
            // failure, into a silent skip.
            val size = runCatching { getContentSize2D() }.getOrNull() ?: return@Runnable
            val previous = lastReportedContentSize
            // Reports when there is no previous size, or when either dimension moved by more than
            // 0.01. Example: 320.004 against 320.0 is not reported, while 320.02 is.
            val changed = previous.width.isNaN() ||
                abs(size.width - previous.width) > 0.01f ||
                abs(size.height - previous.height) > 0.01f
            if (!changed) return@Runnable
            // The stored size is updated before the callback runs, so a dispatch re-entered from
            // inside the callback compares against the new size.
            lastReportedContentSize = size
            contentSizeChangedCallback?.onContentSizeChanged(size)
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run()
        } else {
            mainHandler.post(runnable)
        }
    }

    /** 由 native 侧调用：链接点击 */
    private fun dispatchLinkClickedFromNative(href: String) {
        if (linkClickedCallback == null) return
        dispatchOnMain { linkClickedCallback?.onLinkClicked(href) }
    }

    /** 由 native 侧调用：图片点击 */
    private fun dispatchImageClickedFromNative(src: String) {
        if (imageClickedCallback == null) return
        dispatchOnMain { imageClickedCallback?.onImageClicked(src) }
    }

    /** 由 native 侧调用：图片加载请求 */
    private fun dispatchImageRequestFromNative(url: String): RichTextImageRequestResult? {
        // Runs synchronously on whatever thread native code calls from, since the result is
        // returned to native. It yields null when the engine is closed or no callback is set.
        return withPlatformCallback(null) {
            imageRequestCallback?.onImageRequested(url)
        }
    }

    /** 由 native 侧调用：带可见性信息的图片加载请求 */
    private fun dispatchImageRequestV2FromNative(
        url: String,
        visibility: Int,
    ): RichTextImageRequestResult? {
        // Same as the V1 path. visibility is forwarded as the raw Int from native.
        return withPlatformCallback(null) {
            imageRequestV2Callback?.onImageRequested(url, visibility)
        }
    }

    /**
     * Returns the handle stored in nativeHandle; every native argument here is a primitive.
     */
    private external fun nativeCreate(
        renderModeValue: Int,
        width: Int,
        height: Int,
        devicePixelRatio: Float,
        tileHeight: Int,
        bufferCount: Int,
        maxSlotCount: Int,
        disableSplitScreenRender: Boolean,
        useDirectMutableTileBitmap: Boolean,
        shareDirectMutableTileBitmaps: Boolean,
        optimizationFlags: Int,
        sparseTileRendering: Boolean,
        sparseLayoutWidth: Int,
        sparseTileWidth: Int,
        sparseHorizontalBufferCount: Int,
    ): Long

    /**
     * Reached only through close or scheduleNativeDestroy. The deferred hand-off gives each handle
     * to one caller only.
     */
    private external fun nativeDestroy(handle: Long)

    private external fun nativeSetHtmlContent(handle: Long, html: String)

    private external fun nativeSetHtmlContentFirstScreenPriority(
        handle: Long,
        html: String,
        firstScreenChars: Int
    )

    private external fun nativeSetMarkdownContent(handle: Long, markdown: String)

    private external fun nativeSetMarkdownContentFirstScreenPriority(
        handle: Long,
        markdown: String,
        firstScreenChars: Int
    )

    private external fun nativeSetStyleConfig(
        handle: Long,
        fontFamilies: Array<String>,
        monospaceFamilies: Array<String>,
        baseFontSize: Float,
        lineHeight: Float,
        lineHeightIsMultiplier: Boolean,
        lineHeightOverride: Boolean,
        useBusinessHtmlDefaults: Boolean,
        defaultTextColor: Long,
        backgroundColor: Long,
        defaultLinkColor: Long,
        codeBackgroundColor: Long,
        preBackgroundColor: Long,
        padding: Float,
        paragraphSpacing: Float,
        listIndent: Float,
        codeFontSizeRatio: Float,
        prePadding: Float,
        preBorderRadius: Float,
        imageLoadFailedText: String,
        imageAltFontSizeRatio: Float,
        showImageLoadingPlaceholder: Boolean,
        selectionColor: Long,
        followSystemTheme: Boolean,
        prefersDarkTheme: Boolean,
        algorithmicDarkeningAllowed: Boolean,
    )

    private external fun nativeGetStyleConfig(handle: Long): RichTextStyleConfig

    private external fun nativeGetSelectionCopyContent(handle: Long): RichTextSelectionCopyContent

    private external fun nativeSetViewportSize(handle: Long, width: Int, height: Int)

    private external fun nativeSetViewportSizeForView(
        handle: Long,
        width: Int,
        height: Int,
        physicalWidth: Int
    ): Long

    private external fun nativeConfigureRaster(
        handle: Long,
        physicalWidth: Int,
        compositionOffsetX: Float,
        compositionOffsetY: Float,
    ): Long

    private external fun nativeRebindPlatformCallbacks(handle: Long)

    private external fun nativeSetScrollY(handle: Long, scrollY: Float): Int

    private external fun nativeGetScrollY(handle: Long): Float

    private external fun nativeGetTileSnapshots(handle: Long): List<RichTextTileSnapshot>

    private external fun nativeGetTileSnapshotsForScrollY(handle: Long, scrollY: Float): List<RichTextTileSnapshot>

    private external fun nativeGetTileSnapshotsForViewport(
        handle: Long,
        scrollY: Float,
        renderHeight: Int,
        previousTiles: Array<RichTextTileSnapshot>?,
    ): List<RichTextTileSnapshot>

    private external fun nativeRenderEmergencyViewport(
        handle: Long,
        left: Int,
        top: Int,
        width: Int,
        height: Int,
        generation: Long,
        offsetX: Float,
        offsetY: Float,
    ): Bitmap?

    private external fun nativeAdvanceOffscreenLayout(handle: Long)

    private external fun nativeGetContentSize2D(handle: Long): RichTextContentSize

    private external fun nativeGetViewportRect2D(handle: Long): RichTextViewportRect

    private external fun nativeSetViewportRect(handle: Long, x: Float, y: Float, width: Float, height: Float): Int

    private external fun nativeGetTileSnapshots2D(
        handle: Long,
        x: Float,
        y: Float,
        width: Float,
        height: Float
    ): List<RichTextTileSnapshot2D>

    private external fun nativeGetVisibleTileSnapshots2D(
        handle: Long,
        x: Float,
        y: Float,
        width: Float,
        height: Float
    ): List<RichTextTileSnapshot2D>

    private external fun nativeGetSlotCount(handle: Long): Int

    private external fun nativeMarkAllTilesDirty(handle: Long)

    /**
     * The Boolean is chosen by the two Kotlin wrappers: false for trimRenderResources, true after
     * a frame commit.
     */
    private external fun nativeTrimRenderResources(handle: Long, reuseAndroidDirectBitmaps: Boolean): Boolean

    private external fun nativeRestoreRenderResources(handle: Long): Boolean

    private external fun nativeGetTilePoolStats(handle: Long): RichTextTilePoolStats

    private external fun nativeHandleClick(handle: Long, x: Float, y: Float): Boolean

    private external fun nativeStartSelection(handle: Long, x: Float, y: Float): Boolean

    private external fun nativeUpdateSelection(
        handle: Long,
        x: Float,
        y: Float,
        handleKind: Int,
    ): RichTextSelectionUpdateResult

    private external fun nativeClearSelection(handle: Long)

    private external fun nativeHasSelection(handle: Long): Boolean

    private external fun nativeGetSelectedText(handle: Long): String

    private external fun nativeGetSelectionRects(handle: Long): List<RichTextSelectionRect>

    private external fun nativeSelectAll(handle: Long): Boolean

    private external fun nativeOnImageDataReady(handle: Long, url: String, data: ByteArray)

    private external fun nativeOnImageHandleReady(
        handle: Long,
        url: String,
        handleType: Int,
        nativeImageHandle: Long,
        width: Int,
        height: Int
    )

    private external fun nativeOnImageBitmapReady(handle: Long, url: String, bitmap: Bitmap)

    private external fun nativeOnImageFailed(handle: Long, url: String, error: String)

    private external fun nativeFlushPendingImageUpdates(handle: Long)

    private external fun nativeCancelImageRequests(handle: Long)

    private external fun nativeFlushSharedImageUpdates(handle: Long): Boolean

    private external fun nativeContentHeight(handle: Long): Float

    private external fun nativeTotalHeight(handle: Long): Float

    private external fun nativeDumpLayoutSummary(handle: Long): String

    private external fun nativeViewportWidth(handle: Long): Int

    private external fun nativeViewportHeight(handle: Long): Int

    private external fun nativeIsInitialized(handle: Long): Boolean

    private external fun nativeRenderMode(handle: Long): Int

    private external fun nativeMaxScrollY(handle: Long): Float

    /**
     * Receives only an on/off flag. It is called from setImageRequestV2Callback with callback !=
     * null.
     */
    private external fun nativeSetImageRequestV2Enabled(handle: Long, enabled: Boolean)

    private external fun nativeSetAsyncLayoutEnabled(handle: Long, enabled: Boolean)

    private external fun nativeIsLayoutPending(handle: Long): Boolean

    private external fun nativeWaitForLayout(handle: Long, timeoutMs: Int): Boolean

    // ==================== 首屏与增量布局 JNI ====================

    private external fun nativeSetProgressiveLayoutEnabled(handle: Long, enabled: Boolean, firstBatchBlocks: Int)

    private external fun nativeGetFirstScreenMetrics(handle: Long): RichTextFirstScreenMetrics

    private external fun nativeNotifyFirstDrawComplete(handle: Long)

    private external fun nativeLogFirstScreenStats(handle: Long)

    // ==================== 字体管理 JNI ====================

    private external fun nativeRegisterFont(handle: Long, familyName: String, fontPath: String): Boolean

    private external fun nativeRegisterFontBuffer(handle: Long, familyName: String, data: ByteArray): Boolean

    /**
     * This and the following font functions take no engine handle, which matches their Kotlin
     * wrappers skipping withNativeHandle.
     */
    private external fun nativeUnregisterFont(familyName: String): Boolean

    private external fun nativeSetActiveFont(familyName: String): Boolean

    private external fun nativeGetActiveFont(): String

    private external fun nativeGetRegisteredFonts(): Array<String>

    private external fun nativeIsFontRegistered(familyName: String): Boolean

    private external fun nativeClearAllFonts()

    companion object {
        private const val MAX_ANDROID_CONTENT_EXTENT_PX = 16_777_215f
        private const val MAX_PHYSICAL_TILE_EXTENT_PX = 16_384.0
        // Both memory caps are 256 MiB and are compared against pixel counts multiplied by 4.
        private const val MAX_SINGLE_TILE_BYTES = 256L * 1024L * 1024L
        private const val MAX_SPARSE_POOL_BYTES = 256L * 1024L * 1024L

        @JvmStatic
        private external fun nativeAnalyzeHtmlUpdate(previousHtml: String, html: String): RichTextHtmlUpdateInfo

        @JvmStatic
        private external fun nativeSharedPixelBufferStats(): LongArray

        @JvmStatic
        private external fun nativeClearSharedPixelBuffers()

        // Pass-through with no instance handle, so it can be called with no open engine.
        internal fun sharedPixelBufferStats(): LongArray = nativeSharedPixelBufferStats()

        internal fun clearSharedPixelBuffers() = nativeClearSharedPixelBuffers()

        /** 分析 HTML 更新，null 按空字符串处理 */
        @JvmStatic
        fun analyzeHtmlUpdateStatic(previousHtml: String?, html: String?): RichTextHtmlUpdateInfo {
            // A null argument on either side is sent as an empty string, since the native function
            // takes non-null strings.
            return nativeAnalyzeHtmlUpdate(previousHtml ?: "", html ?: "")
        }

        /** 判断新HTML是否为流式追加 */
        @JvmStatic
        fun isStreamingAppendHtmlStatic(previousHtml: String?, html: String?): Boolean {
            // Same test as the instance method, usable without an engine.
            return analyzeHtmlUpdateStatic(previousHtml, html).preserveHostPresentation
        }

        init {
            // The companion object is initialized with the RichTextEngine class, so the library is
            // loaded before any constructor reaches nativeCreate or any static native function
            // runs.
            System.loadLibrary("richtext")
        }
    }
}
