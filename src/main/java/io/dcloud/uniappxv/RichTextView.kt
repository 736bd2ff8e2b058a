/*
 * Hosts a rich-text engine view inside a FrameLayout and keeps it sized, styled and supplied with
 * HTML for a host layout system. Each styling setter caches its value and forwards it to the
 * engine, and bindNativeEngine replays the whole cache whenever an engine is created or recreated.
 * HTML goes from updateRichText into loadRichText, which reads back the content size. Engine size
 * callbacks are coalesced into layoutRunnable, and relayoutContent turns the recorded sizes into
 * this view's measured size and bounds. Attach, detach and recycle paths suspend or resume the
 * engine and register this view with the nearest ScrollableView2 ancestor, while destroy tears
 * everything down once.
 */
package io.dcloud.uniappxv

import io.dcloud.canvas.ImageLoader
import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.FrameLayout
import io.dcloud.uniappxv.runtime.RichTextSelectionCopyContent
import io.dcloud.uniappxv.runtime.RichTextSelectionRect
import io.dcloud.uniappxv.runtime.UniCSSLineHeightType
import io.dcloud.uniappxv.runtime.UniCSSUnitValue
import io.dcloud.uniappxv.utils.ValueHelper
import java.lang.ref.WeakReference
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt

class RichTextView(context: Context) : FrameLayout(context), NativeViewHost, Transformable, PluginMarker {

    /**
     * Current engine bridge. setPadding replaces it when horizontal padding changes after content
     * has loaded, and destroy sets it to null.
     */
    var nativeEngine: RichTextViewBridge? = null
    private var parentView: ViewContainer? = null
    private var realParentView: ViewGroup? = null
    private var transformSpec: UniTransformSpec? = null
    private var skewMatrix: Matrix? = null
    private var zIndex = 0
    private var fixed = false
    private var autoWidth = false
    var scrollable = false
    /**
     * True between recycleEngine and resumeRecycled; both check it, so each runs only once per
     * recycle cycle.
     */
    @JvmField
    var recycled = false
    /**
     * Text held back while recycled. resumeRecycled loads pendingText through updateRichText and
     * then clears both fields.
     */
    var resumeTextPending = false
    var pendingText: String = ""
    /**
     * Last HTML passed to loadRichText, which updateRichText compares against to skip redundant
     * loads; richText is the requested value that refreshTextRunnable checks against.
     */
    private var loadedText: String? = null
    /**
     * True only when an engine existed and the last loaded HTML was non-empty.
     */
    var hasLoadedContent = false
    /**
     * Set only around the synchronous setHtml call, so engine size callbacks fired during it are
     * ignored; loadRichText reads the sizes itself afterwards.
     */
    private var loadingText = false
    @JvmField
    var destroyed = false
    /**
     * Size passed to setLayoutSize. measuredLayoutSize is the size relayoutContent derives from
     * content, and getLayoutSize prefers it.
     */
    @JvmField var layoutSize: UniNativeLayout? = null
    private var measuredLayoutSize: UniNativeLayout? = null
    /**
     * Latest engine-reported content size, consumed by layoutRunnable; layoutPosted keeps at most
     * one such runnable queued.
     */
    private var pendingWidth = 0
    private var pendingHeight = 0
    private var layoutPosted = false
    /**
     * Content height in pixels without padding; it means something only once contentHeightKnown is
     * true.
     */
    private var contentHeightPx = 0
    private var contentHeightKnown = false
    /**
     * True while refreshTextRunnable is posted. updateRichText skips loading in that state, so the
     * queued pendingHtml load is not duplicated.
     */
    var refreshScheduled = false
    var pendingHtml: String? = null
    private var layoutPending = false
    /**
     * Weak, so this view does not keep a registered scroller alive; cached so the view can
     * unregister if the scroll ancestor changes.
     */
    private var scrollContainerRef: WeakReference<ScrollableView2>? = null
    private val pendingLayoutTask = DelayedRedrawTask(this)
    /**
     * Last value accepted by enableSparseViewport. It stays null until a value is accepted, so an
     * initial 0 is never sent.
     */
    private var lastIndentPx: Int? = null
    /**
     * While autoWidth is on, holds the last positive content width from updateContentSize, and
     * minHeightApplied says whether it is set; together they widen the measured width.
     */
    private var minContentHeight = 0
    private var minHeightApplied = false
    private val touchSlop: Float = ViewConfiguration.get(context).scaledTouchSlop.toFloat()
    private var touchDownX = 0f
    private var touchDownY = 0f
    private var touchScrolled = false
    /**
     * Set when canScrollVertically claims a scroll, so that the next scrollTo is swallowed once.
     */
    private var scrollInterceptPending = false
    /**
     * Reused across canScrollVertically calls.
     */
    private val visibleRect = Rect()
    /**
     * Asked on attach and detach; when it returns true, those paths suspend the engine.
     */
    private var recyclingStateProvider: (() -> Boolean)? = null

    private var onLinkClickListener: ((String) -> Boolean)? = null
    private var onContentLayoutHeightChangedListener: ((Int) -> Unit)? = null
    private var onSelectionChangeListener: ((Boolean) -> Unit)? = null
    private var imageLoader: ImageLoader? = null
    private var onImageClickListener: ((String) -> Unit)? = null
    private var selectionActive = false
    var selectionOptions: RichTextThemeConfig? = null
    private var darkThemeEnabled = false
    var selectable = false
    var selectionBackgroundColor: Long? = null
    var selectionHandleColor: Long? = null
    var forceLayoutFlag = false

    /**
     * Cached style options. Each setter sends its option to the engine when the value changes, and
     * bindNativeEngine replays all of them.
     */
    private var fontFamilies: Array<String> = arrayOf("sans-serif")
    private var fontSizePx = 16f
    private var lineHeight = 1.5f
    private var lineHeightIsMultiplier = true
    private var lineHeightStyleValue: Any? = UniCSSLineHeightType.Normal
    /**
     * Colors are stored as unsigned 32-bit ARGB values in a Long.
     */
    private var defaultTextColor = 0xFF000000L
    private var richTextBackgroundColor = 0x00000000L
    var richText: String? = null

    init {
        // Lets this ViewGroup draw itself, which FrameLayout otherwise skips.
        setWillNotDraw(false)
        nativeEngine = RichTextViewFactory.createRichTextView(context)
        // The factory may return null; then no child is added and the nativeEngine?. calls below
        // do nothing.
        nativeEngine?.view?.let { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }
        nativeEngine?.let { bindNativeEngine(it) }
    }

    override fun setPadding(paddingLeft: Int, paddingTop: Int, paddingRight: Int, paddingBottom: Int) {
        // paddingChanged covers all four sides. The engine is rebuilt below only on a horizontal
        // change, and only when non-empty richText has already been loaded.
        val paddingChanged =
            paddingLeft != this.paddingLeft ||
                paddingTop != this.paddingTop ||
                paddingRight != this.paddingRight ||
                paddingBottom != this.paddingBottom
        val horizontalChanged = paddingLeft != this.paddingLeft || paddingRight != this.paddingRight
        super.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
        var nativeRecreated = false
        val reloadHtml = richText
        val existing = nativeEngine
        // Tears down the old engine, binds a fresh one and reloads richText. Content state is
        // cleared first, so updateRichText will not treat the old load as current.
        if (horizontalChanged && hasLoadedContent && !reloadHtml.isNullOrEmpty() && existing != null) {
            hasLoadedContent = false
            loadedText = null
            nativeRecreated = true
            // Ends any active selection and reports it, because the engine that held it is about
            // to go away.
            if (selectionActive && !destroyed) {
                selectionActive = false
                onSelectionChangeListener?.invoke(false)
            }
            existing.destroy()
            if (existing.view.parent === this) {
                removeView(existing.view)
            }
            // released makes sure close is invoked at most once per engine, since destroy runs the
            // same teardown.
            if (!existing.released) {
                existing.released = true
                ReflectionUtils.invokeMethod(existing.viewClass, existing.view, "close")
            }
            val recreated = RichTextViewFactory.createRichTextView(context)
            if (recreated != null) {
                addView(recreated.view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
                bindNativeEngine(recreated)
            }
            // Becomes null if the factory returns null, leaving the view without an engine.
            nativeEngine = recreated
        }
        // Forwards the padding to the engine view as well as to this view.
        nativeEngine?.view?.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
        // Reloads through refreshTextRunnable on the next loop, which drops the load if richText
        // changes first.
        if (nativeRecreated && reloadHtml != null) {
            pendingHtml = reloadHtml
            if (!refreshScheduled) {
                refreshScheduled = true
                post(refreshTextRunnable)
            }
        }
        if (paddingChanged) {
            updateTextIndent()
            relayoutContent()
        }
    }

    override fun setLayoutSize(size: UniNativeLayout) {
        // Both flags are true when the dimension equals the previous one. The block below
        // therefore runs when either dimension differs or no size was set before, because a null
        // size never equals an Int.
        val widthChanged = layoutSize?.width == size.width
        val heightChanged = layoutSize?.height == size.height
        layoutSize = size
        if (!widthChanged || !heightChanged) {
            measuredLayoutSize = size
            // Measures and places this view and its engine child at the exact host size right
            // away, without waiting for a layout pass.
            setMeasuredDimension(
                resolveSizeAndState(size.width, 0, 0),
                resolveSizeAndState(size.height, 0, 0)
            )
            layout(size.left, size.top, size.left + size.width, size.top + size.height)
            val contentWidth = size.width
            val nativeHeight = size.height
            nativeEngine?.view?.let { view ->
                view.measure(
                    MeasureSpec.makeMeasureSpec(contentWidth.coerceAtLeast(0), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(nativeHeight.coerceAtLeast(0), MeasureSpec.EXACTLY)
                )
                view.layout(0, 0, contentWidth.coerceAtLeast(0), nativeHeight.coerceAtLeast(0))
            }
        }
        // Indent and content-based size are recomputed on every call, even when the size is
        // unchanged.
        updateTextIndent()
        relayoutContent()
        // Asks the engine to lay out its content for the new width, only when the width differs
        // from the previous size and is positive.
        if (!widthChanged && size.width > 0) {
            nativeEngine?.let { existing ->
                ReflectionUtils.invokeMethod(existing.viewClass, existing.view, "requestContentLayout", Int::class.javaPrimitiveType, size.width)
            }
        }
    }

    override fun getLayoutSize(): UniNativeLayout? {
        // The content-derived size from relayoutContent wins over the raw host size.
        return measuredLayoutSize ?: layoutSize
    }

    override fun canScrollVertically(direction: Int): Boolean {
        // Direction 0, or an engine without its flag set, falls through to the default and clears
        // any earlier claim.
        if (direction != 0) {
            val existing = nativeEngine
            if (existing?.isFlagSet() == true) {
                // Claim the scroll unless the visible part of this view can still move in that direction.
                val parentIsRecycling = if (!touchScrolled) true else !(
                    if (!getLocalVisibleRect(visibleRect) || visibleRect.height() <= 0) false
                    else if (direction < 0) visibleRect.top > paddingTop
                    else visibleRect.bottom < height - paddingBottom
                )
                // Before the finger passes the slop the scroll is always claimed. After that it is
                // claimed only at an edge. Example: scrolling up with visibleRect.top equal to
                // paddingTop means the visible part cannot move up, so the scroll is claimed.
                if (parentIsRecycling) {
                    scrollInterceptPending = true
                    return true
                }
            }
        }
        scrollInterceptPending = false
        return super.canScrollVertically(direction)
    }

    override fun scrollTo(x: Int, y: Int) {
        // Swallows the one scrollTo that follows a claimed canScrollVertically, as long as the
        // engine's flag is still set.
        if (scrollInterceptPending && nativeEngine?.isFlagSet() == true) {
            scrollInterceptPending = false
            return
        }
        super.scrollTo(x, y)
    }

    /**
     * Child views from the host tree are not added; the engine view is the only child.
     */
    override fun addChildView(view: View, index: Int) {
    }

    override fun destroy() {
        // Idempotent: the destroyed flag stops a second call, and the runnables and callbacks
        // check it as well.
        if (destroyed) return
        destroyed = true
        richText = null
        loadedText = null
        hasLoadedContent = false
        recycled = false
        resumeTextPending = false
        pendingText = ""
        recyclingStateProvider = null
        // Cancels every queued task so that none runs against a torn-down engine.
        removeCallbacks(pendingLayoutTask)
        layoutPosted = false
        removeCallbacks(layoutRunnable)
        pendingHtml = null
        if (refreshScheduled) {
            refreshScheduled = false
            removeCallbacks(refreshTextRunnable)
        }
        // Unregisters from both the current scroll ancestor and the cached one, which differ if
        // the view moved between scrollers.
        val listenerScroller = findScrollableView(this)
        val cachedScroller = scrollContainerRef?.get()
        listenerScroller?.removeScrollListener(this)
        if (cachedScroller != null && cachedScroller !== listenerScroller) {
            cachedScroller.removeScrollListener(this)
        }
        scrollContainerRef = null
        onContentLayoutHeightChangedListener = null
        onSelectionChangeListener = null
        nativeEngine?.let { existing ->
            existing.destroy()
            if (existing.view.parent === this) {
                removeView(existing.view)
            }
            if (!existing.released) {
                existing.released = true
                ReflectionUtils.invokeMethod(existing.viewClass, existing.view, "close")
            }
        }
        nativeEngine = null
        setParentView(null)
        setRealParentView(null)
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Tracks whether the current gesture has moved beyond the touch slop.
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                touchDownX = event.rawX
                touchDownY = event.rawY
                touchScrolled = false
                scrollInterceptPending = false
            }
            // Slop is measured only while the engine's flag is set, using raw screen coordinates.
            // Once the gesture passes the slop, touchScrolled stays true until the gesture ends.
            MotionEvent.ACTION_MOVE -> if (!touchScrolled && nativeEngine?.isFlagSet() == true) {
                val dx = abs(event.rawX - touchDownX)
                val dy = abs(event.rawY - touchDownY)
                touchScrolled = dx > touchSlop || dy > touchSlop
            }
        }
        val handled = super.dispatchTouchEvent(event)
        // The flags are reset after dispatch, so children and canScrollVertically see them for the
        // whole gesture, including this last event.
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            touchScrolled = false
            scrollInterceptPending = false
        }
        return handled
    }

    override fun onAttachedToWindow() {
        // The provider is asked before super. If it still reports recycling, the engine is
        // suspended and pendingLayoutTask is reposted for the next animation frame; otherwise a
        // recycled engine is resumed.
        val shouldRecycle = recyclingStateProvider?.invoke() == true
        if (shouldRecycle) {
            recycleEngine()
        }
        super.onAttachedToWindow()
        if (recycled) {
            if (shouldRecycle) {
                removeCallbacks(pendingLayoutTask)
                postOnAnimation(pendingLayoutTask)
            } else {
                resumeRecycled()
            }
        }
        // The indent depends on the nearest scroll ancestor, so it is checked again after
        // attaching.
        if (updateTextIndent()) {
            relayoutContent()
        }
        // Registration with the scroll ancestor is deferred to the next loop through
        // scheduleDeferredLayout.
        if (layoutSize != null) {
            scheduleDeferredLayout()
        }
    }

    override fun onDetachedFromWindow() {
        // Cancels the pending task before the engine may be suspended, then removes the scroll
        // listeners so a detached view gets no scroll callbacks.
        removeCallbacks(pendingLayoutTask)
        if (recyclingStateProvider?.invoke() == true) {
            recycleEngine()
        }
        val listenerScroller = findScrollableView(this)
        val cachedScroller = scrollContainerRef?.get()
        listenerScroller?.removeScrollListener(this)
        if (cachedScroller != null && cachedScroller !== listenerScroller) {
            cachedScroller.removeScrollListener(this)
        }
        scrollContainerRef = null
        super.onDetachedFromWindow()
    }

    /**
     * The engine child always fills this view's bounds. Scroller binding is scheduled again when
     * the bounds or the indent changed.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val viewWidth = right - left
        val viewHeight = bottom - top
        nativeEngine?.view?.let { view ->
            view.measure(
                MeasureSpec.makeMeasureSpec(viewWidth.coerceAtLeast(0), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(viewHeight.coerceAtLeast(0), MeasureSpec.EXACTLY)
            )
            view.layout(0, 0, viewWidth.coerceAtLeast(0), viewHeight.coerceAtLeast(0))
        }
        val indentChanged = updateTextIndent()
        if (indentChanged) {
            relayoutContent()
        }
        if (changed || indentChanged) {
            scheduleDeferredLayout()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Both measure-spec modes are ignored. Width is capped at 16777215 only in autoWidth mode,
        // where it also grows to the recorded content width. Example: autoWidth on, 300 requested
        // and content width 450 give 450. The engine child is measured exactly at the result.
        val requestedWidth = MeasureSpec.getSize(widthMeasureSpec)
        val requestedHeight = MeasureSpec.getSize(heightMeasureSpec)
        val measuredWidth = if (autoWidth) {
            requestedWidth.coerceIn(0, 16777215)
        } else {
            requestedWidth.coerceAtLeast(0)
        }
        val finalWidth = if (autoWidth && minHeightApplied) {
            max(measuredWidth, minContentHeight.coerceAtMost(16777215))
        } else {
            measuredWidth
        }
        nativeEngine?.view?.measure(
            MeasureSpec.makeMeasureSpec(finalWidth.coerceAtLeast(0), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(requestedHeight.coerceAtLeast(0), MeasureSpec.EXACTLY)
        )
        setMeasuredDimension(finalWidth, requestedHeight)
    }

    override fun setZIndex(index: Int) {
        zIndex = index
    }

    override fun getZIndex(): Int = zIndex

    override fun setFixed(isFixed: Boolean) {
        fixed = isFixed
    }

    override fun isAttached(): Boolean = fixed

    override fun setParentView(parentView: ViewContainer?) {
        this.parentView = parentView
    }

    override fun getParentView(): ViewContainer? = parentView

    override fun setRealParentView(parentView: ViewGroup?) {
        realParentView = parentView
    }

    override fun getRealParentView(): ViewGroup? = realParentView

    override fun getTransformSpec(): UniTransformSpec {
        // Created lazily and stored, so later reads return the same instance.
        return transformSpec ?: UniTransformSpec().also { transformSpec = it }
    }

    override fun setTransformSpec(spec: UniTransformSpec) {
        transformSpec = spec
    }

    override fun setTransform(value: UniTransformSpec) {
        // Both the engine and this view are invalidated so the new transform shows on both.
        super<Transformable>.setTransform(value)
        nativeEngine?.invalidate()
        invalidate()
    }

    override fun getSkewMatrix(): Matrix? = skewMatrix

    override fun setSkewMatrix(matrix: Matrix?) {
        skewMatrix = matrix
    }

    override fun reset2() {
    }

    override fun draw2(canvas: Canvas) {
    }

    fun setImageLoader(imageLoader: ImageLoader?) {
        // Stored so bindNativeEngine can hand it to a recreated engine, and forwarded now if an
        // engine exists; the two click-listener setters below work the same way.
        this.imageLoader = imageLoader
        nativeEngine?.setImageLoader(imageLoader)
    }

    fun setOnImageClickListener(listener: ((String) -> Unit)?) {
        this.onImageClickListener = listener
        nativeEngine?.setImageClickListener(listener)
    }

    fun setOnLinkClickListener(listener: ((String) -> Boolean)?) {
        this.onLinkClickListener = listener
        nativeEngine?.setLinkClickListener(listener)
    }

    fun setFontFamily(value: Any?) {
        // Accepts null, arrays, iterables or a CSS font-family string. Empty or all-blank input
        // falls back to sans-serif, and an unchanged list sends nothing to the engine.
        val families = when (value) {
            null -> emptyList()
            is Array<*> -> value.mapNotNull { trimQuotes(it?.toString() ?: "") }
            is Iterable<*> -> value.mapNotNull { trimQuotes(it?.toString() ?: "") }
            else -> {
                // Split on commas that are not inside quotes.
                val text = value.toString()
                val parts = ArrayList<String>()
                val builder = StringBuilder()
                var quote: Char? = null
                // Quote characters are kept so trimQuotes can strip them from each part, and a
                // quote of the other kind inside an open one is treated as plain text. Example:
                // "'A, B', serif" splits into "'A, B'" and " serif", which become A, B and serif.
                for (ch in text) {
                    if (ch == '\'' || ch == '"') {
                        if (quote == null) {
                            quote = ch
                        } else if (quote == ch) {
                            quote = null
                        }
                        builder.append(ch)
                    } else if (ch == ',' && quote == null) {
                        parts.add(builder.toString())
                        builder.clear()
                    } else {
                        builder.append(ch)
                    }
                }
                // Flushes the last part, which has no trailing comma.
                parts.add(builder.toString())
                parts.mapNotNull { trimQuotes(it) }
            }
        }
        val next = if (families.isEmpty()) arrayOf("sans-serif") else families.toTypedArray()
        if (fontFamilies.contentEquals(next)) return
        fontFamilies = next
        nativeEngine?.let { it.updateOptions(fontFamilies = next) }
    }

    fun setFontSize(value: Any?) {
        // Numbers are treated as unit 2, the code setLineHeight gives to px. Units are resolved as
        // in setLineHeight's suffix table. 3 is converted through rpx2px with a 750 base. 5 and 4
        // scale the current fontSizePx. 6 scales 16. Example: UniCSSUnitValue(150, 4) with
        // fontSizePx 16 gives 24.
        val spec = when (value) {
            is UniCSSUnitValue -> value
            is Number -> UniCSSUnitValue(value.toFloat(), 2)
            is String -> ValueHelper.parseUniCSSUnitValue(value, 16f)
            else -> UniCSSUnitValue(16f, 2)
        }
        val resolved = when (spec.unit) {
            3 -> ValueHelper.value2dip(ValueHelper.rpx2px(spec.value, 750f))
            0, 2 -> spec.value
            5 -> spec.value * fontSizePx
            4 -> spec.value * fontSizePx / 100f
            6 -> spec.value * 16f
            else -> 16f
        }
        // Non-finite or non-positive results fall back to 16. An equal value returns early without
        // touching the engine.
        val next = if (resolved.isNaN() || resolved.isInfinite() || resolved <= 0f) 16f else resolved
        if (fontSizePx == next) return
        fontSizePx = next
        nativeEngine?.let { it.updateOptions(fontSize = next) }
    }

    fun setLineHeight(value: Any?): Boolean {
        // Returns false when the value cannot be parsed or is negative, and true when it is
        // accepted, even if unchanged. null, UniCSSLineHeightType, blank and normal all map to a
        // 1.5 multiplier.
        val spec = when (value) {
            null, is UniCSSLineHeightType -> RichTextLineHeight(1.5f, true)
            is String -> {
                val trimmed = value.trim()
                if (trimmed.isEmpty() || trimmed.equals("normal", ignoreCase = true)) {
                    RichTextLineHeight(1.5f, true)
                } else {
                    val lower = trimmed.lowercase(Locale.ROOT)
                    // Longer suffixes are tested first because rpx also ends in px and rem also
                    // ends in em. Example: "24px" gives an absolute 24, "150%" gives multiplier
                    // 1.5, and unitless "1.6" gives multiplier 1.6.
                    val (number, unit) = when {
                        lower.endsWith("rpx") -> trimmed.dropLast(3) to 3
                        lower.endsWith("rem") -> trimmed.dropLast(3) to 6
                        lower.endsWith("px") -> trimmed.dropLast(2) to 2
                        lower.endsWith("em") -> trimmed.dropLast(2) to 5
                        lower.endsWith("%") -> trimmed.dropLast(1) to 4
                        else -> trimmed to 0
                    }
                    number.trim().toFloatOrNull()
                        ?.let { UniCSSUnitValue(it, unit) }
                        ?.takeIf { nonNegativeFloat(it.value) != null }
                        ?.let { toLineHeightSpec(it) }
                }
            }
            is UniCSSUnitValue -> toLineHeightSpec(value)
            is Number -> nonNegativeFloat(value.toFloat())?.let { RichTextLineHeight(it, true) }
            else -> null
        } ?: return false
        // The raw value must also parse as a CSS value. The parsed value is kept for
        // getLineHeightStyleValue and is part of the change check, so a different spelling of the
        // same height still updates it.
        val styleValue = CssValues.parseCssValue(value) ?: return false
        if (lineHeight == spec.value && lineHeightIsMultiplier == spec.isMultiplier && lineHeightStyleValue == styleValue) return true
        lineHeightStyleValue = styleValue
        lineHeight = spec.value
        lineHeightIsMultiplier = spec.isMultiplier
        nativeEngine?.let {
            it.updateOptions(
                lineHeight = spec.value,
                lineHeightIsMultiplier = spec.isMultiplier
            )
        }
        return true
    }

    fun getLineHeightStyleValue(): Any? = lineHeightStyleValue

    fun setDefaultTextColor(value: Any?) {
        // The Int color is widened and masked to its low 32 bits, so a negative Int such as
        // 0xFF000000 stays 0xFF000000L instead of sign-extending.
        val color = ValueHelper.valueToColor(value, 0xFF000000.toInt()).toLong() and 0xFFFFFFFFL
        if (defaultTextColor == color) return
        defaultTextColor = color
        nativeEngine?.let { it.updateOptions(defaultTextColor = color) }
    }

    fun setRichTextBackgroundColor(value: Any?) {
        val color = ValueHelper.valueToColor(value, 0x00000000).toLong() and 0xFFFFFFFFL
        if (richTextBackgroundColor == color) return
        richTextBackgroundColor = color
        nativeEngine?.let { it.updateOptions(backgroundColor = color) }
    }

    fun setDarkThemeEnabled(value: Boolean) {
        // Tries two named boolean setters in turn and uses the prefersDarkTheme option only when
        // both report failure. Without an engine the value is only cached for bindNativeEngine.
        if (darkThemeEnabled == value) return
        darkThemeEnabled = value
        val existing = nativeEngine ?: return
        if (!existing.setBooleanOption("setDarkThemeEnabled", value) &&
            !existing.setBooleanOption("setPrefersDarkTheme", value)
        ) {
            existing.updateOptions(prefersDarkTheme = value)
        }
    }

    fun setOnSelectionChangeListener(listener: ((Boolean) -> Unit)?) {
        onSelectionChangeListener = listener
    }

    fun setRecyclingStateProvider(provider: (() -> Boolean)?) {
        recyclingStateProvider = provider
    }

    fun setOnContentLayoutHeightChangedListener(listener: ((Int) -> Unit)?) {
        onContentLayoutHeightChangedListener = listener
    }

    fun getContentLayoutHeightPx(): Int? {
        // Returns null while the height is unknown, or while it reads 0 for non-blank text.
        // Otherwise padding is added: padding 8 and 8 with content 100 gives 116.
        if (!contentHeightKnown) return null
        if (contentHeightPx == 0 && !richText.isNullOrBlank()) return null
        return (paddingTop + contentHeightPx + paddingBottom).coerceAtLeast(0)
    }

    fun getSelectionCopyContent(): RichTextSelectionCopyContent {
        // Reads the engine's selection object through reflective getters. Any missing value
        // becomes empty text or false, and having no engine or no selection gives an empty result.
        val existing = nativeEngine ?: return RichTextSelectionCopyContent()
        val content = ReflectionUtils.invokeMethod(existing.viewClass, existing.view, "getSelectionCopyContent")
            ?: return RichTextSelectionCopyContent()
        return RichTextSelectionCopyContent(
            ReflectionUtils.invokeMethod(content.javaClass, content, "getPlainText")?.toString() ?: "",
            ReflectionUtils.invokeMethod(content.javaClass, content, "getHtmlFragment")?.toString() ?: "",
            ReflectionUtils.invokeMethod(content.javaClass, content, "getHasTable") as? Boolean ?: false,
            ReflectionUtils.invokeMethod(content.javaClass, content, "getHasImage") as? Boolean ?: false
        )
    }

    fun getSelectionRects(): List<RichTextSelectionRect> {
        val existing = nativeEngine ?: return emptyList()
        // A rect lacking any of its four edges is dropped, and the rest of the list is kept.
        val rects = ReflectionUtils.invokeMethod(existing.viewClass, existing.view, "getSelectionRects") as? Iterable<*>
            ?: return emptyList()
        return rects.mapNotNull { rect ->
            if (rect == null) return@mapNotNull null
            val left = ReflectionUtils.invokeMethod(rect.javaClass, rect, "getLeft")
                ?.let { ReflectionUtils.asFloat(it) } ?: return@mapNotNull null
            val top = ReflectionUtils.invokeMethod(rect.javaClass, rect, "getTop")
                ?.let { ReflectionUtils.asFloat(it) } ?: return@mapNotNull null
            val right = ReflectionUtils.invokeMethod(rect.javaClass, rect, "getRight")
                ?.let { ReflectionUtils.asFloat(it) } ?: return@mapNotNull null
            val bottom = ReflectionUtils.invokeMethod(rect.javaClass, rect, "getBottom")
                ?.let { ReflectionUtils.asFloat(it) } ?: return@mapNotNull null
            RichTextSelectionRect(left, top, right, bottom)
        }
    }

    fun updateRichText(html: String) {
        // Skips when the same HTML is already loaded and the content state matches it. When
        // recycleOrSameOrigin says the layout cannot be kept, the last host size is applied again
        // to this view and the engine child before loading.
        if (html == loadedText && hasLoadedContent == html.isNotEmpty()) return
        val previousHtml = loadedText
        // This local shadows the recycled field; it means layout preservation, not recycle state.
        val recycled = recycleOrSameOrigin(previousHtml, html)
        if (!recycled) {
            layoutSize?.let { size ->
                measuredLayoutSize = size
                setMeasuredDimension(
                    resolveSizeAndState(size.width, 0, 0),
                    resolveSizeAndState(size.height, 0, 0)
                )
                layout(size.left, size.top, size.left + size.width, size.top + size.height)
                val contentWidth = size.width
                val nativeHeight = size.height
                nativeEngine?.view?.let { view ->
                    view.measure(
                        MeasureSpec.makeMeasureSpec(contentWidth.coerceAtLeast(0), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(nativeHeight.coerceAtLeast(0), MeasureSpec.EXACTLY)
                    )
                    view.layout(0, 0, contentWidth.coerceAtLeast(0), nativeHeight.coerceAtLeast(0))
                }
            }
        }
        // A queued refreshTextRunnable will load pendingHtml, so loading here would duplicate it.
        if (refreshScheduled) return
        loadRichText(html, recycled)
    }

    fun recycleEngine() {
        // Prefers the engine's suspendForRecycle method; without it, tells the engine not to
        // release its native engine on detach.
        if (destroyed || recycled) return
        recycled = true
        val existing = nativeEngine ?: return
        val suspend = runCatching { existing.viewClass.getMethod("suspendForRecycle") }.getOrNull()
        if (suspend != null) {
            ReflectionUtils.invokeNoArgMethod(suspend, existing.view)
        } else {
            ReflectionUtils.invokeMethod(existing.viewClass, existing.view, "setReleasesNativeEngineOnDetach", Boolean::class.javaPrimitiveType, false)
        }
    }

    fun resumeRecycled() {
        // Cancels the delayed task even when nothing is recycled. It then reverses recycleEngine
        // and loads any text held back while the engine was recycled.
        removeCallbacks(pendingLayoutTask)
        if (destroyed || !recycled) return
        recycled = false
        val existing = nativeEngine
        if (existing != null) {
            val resume = runCatching { existing.viewClass.getMethod("resumeFromRecycle") }.getOrNull()
            if (resume != null) {
                ReflectionUtils.invokeNoArgMethod(resume, existing.view)
            } else {
                ReflectionUtils.invokeMethod(existing.viewClass, existing.view, "setReleasesNativeEngineOnDetach", Boolean::class.javaPrimitiveType, true)
            }
        }
        if (resumeTextPending) {
            val text = pendingText
            resumeTextPending = false
            pendingText = ""
            updateRichText(text)
        }
    }

    override fun getTransform(): UniTransformSpec {
        return getTransformSpec()
    }

    override fun setScrollOffset(offset: Int) {
    }

    override fun detach() {
    }

    override fun getAndroidView(): View {
        return this
    }

    override fun isRealNativeView(): Boolean = true

    fun relayoutContent() {
        // Width is the host width, widened in autoWidth mode to the recorded content width. Height
        // is the content layout height with padding, or the host height when that is unknown.
        // Example: host 300x0, content 200 and padding 10+10 give 300x220.
        val size = layoutSize ?: return
        val measuredLayoutWidth = size.width
        val baseWidth = if (autoWidth) measuredLayoutWidth.coerceIn(0, 16777215) else measuredLayoutWidth.coerceAtLeast(0)
        val finalWidth = if (autoWidth && minHeightApplied) max(baseWidth, minContentHeight.coerceAtMost(16777215)) else baseWidth
        val contentHeightPx = getContentLayoutHeightPx()
        val txt = richText
        // With autoWidth on and text present, the height is at least 1, so a zero host height with
        // an unknown content height still gives 1.
        val autoHeightFallbackHeight = if (autoWidth && !txt.isNullOrBlank()) 1 else 0
        val baseHeight = (contentHeightPx ?: size.height).coerceAtLeast(autoHeightFallbackHeight)
        measuredLayoutSize = size.copy(width = finalWidth, height = baseHeight)
        val targetRight = size.left + finalWidth
        val targetBottom = size.top + baseHeight
        if (measuredWidth != finalWidth || measuredHeight != baseHeight) {
            setMeasuredDimension(finalWidth, resolveSizeAndState(baseHeight, 0, 0))
            nativeEngine?.view?.measure(
                MeasureSpec.makeMeasureSpec(finalWidth.coerceAtLeast(0), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(baseHeight.coerceAtLeast(0), MeasureSpec.EXACTLY)
            )
        }
        // Changed bounds go through layout. Otherwise the engine child is measured and laid out
        // directly at the new size.
        if (left != size.left || top != size.top || right != targetRight || bottom != targetBottom) {
            layout(size.left, size.top, targetRight, targetBottom)
        } else {
            nativeEngine?.view?.let { view ->
                view.measure(
                    MeasureSpec.makeMeasureSpec(finalWidth.coerceAtLeast(0), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(baseHeight.coerceAtLeast(0), MeasureSpec.EXACTLY)
                )
                view.layout(0, 0, finalWidth.coerceAtLeast(0), baseHeight.coerceAtLeast(0))
            }
        }
        // The listener hears only known heights, which include padding.
        contentHeightPx?.let { onContentLayoutHeightChangedListener?.invoke(it) }
        // Moves the scroll listener to the current scroll ancestor and drops the cached one if it
        // differs.
        val listenerScroller = findScrollableView(this)
        val cachedScroller = scrollContainerRef?.get()
        if (cachedScroller != null && cachedScroller !== listenerScroller) {
            cachedScroller.removeScrollListener(this)
        }
        if (listenerScroller == null) {
            scrollContainerRef = null
        } else {
            scrollContainerRef = WeakReference(listenerScroller)
            listenerScroller.addScrollListener(this)
        }
    }

    private fun findScrollableView(view: View?): ScrollableView2? {
        // Walks up the parent chain and returns the nearest ScrollableView2, or null when there is
        // none.
        var current: ViewParent? = view?.parent
        while (current != null) {
            if (current is ScrollableView2) return current
            current = current.parent
        }
        return null
    }

    fun scheduleDeferredLayout() {
        // Coalesces requests: while one post is queued, further calls do nothing.
        if (layoutPending) return
        layoutPending = true
        post {
            layoutPending = false
            bindToScroller()
        }
    }

    private fun bindToScroller() {
        // Skipped once destroyed or detached; otherwise it registers with the nearest scroller, as
        // the end of relayoutContent does.
        if (destroyed || !isAttachedToWindow) return
        val listenerScroller = findScrollableView(this)
        val cachedScroller = scrollContainerRef?.get()
        if (cachedScroller != null && cachedScroller !== listenerScroller) {
            cachedScroller.removeScrollListener(this)
        }
        if (listenerScroller == null) {
            scrollContainerRef = null
            return
        }
        scrollContainerRef = WeakReference(listenerScroller)
        listenerScroller.addScrollListener(this)
    }

    private fun updateContentSize(contentWidthPx: Int, contentHeightPx: Int): Boolean {
        // Returns true if the height changed, or in autoWidth mode the positive content width
        // changed. A zero width never overwrites the recorded one.
        var changed = updateContentHeight(contentHeightPx)
        if (autoWidth) {
            val candidate = contentWidthPx.coerceAtLeast(0)
            if (candidate > 0 && (!minHeightApplied || minContentHeight != candidate)) {
                minContentHeight = candidate
                minHeightApplied = true
                changed = true
            }
        }
        return changed
    }

    fun updateTextIndent(): Boolean {
        // Returns true only when autoWidth flips. Horizontal scrolling counts as allowed when
        // scrollable is set. It also counts when the nearest scroller's direction value is 2 or 3,
        // this view's width is positive, and either autoWidth is on or the width is at most the
        // viewport width plus 1.
        val allowsHorizontalScroll = scrollable || run {
            val scroller = findScrollableView(this)
            if (scroller != null) {
                val dir = scroller.getScrollDirectionValue()
                when (dir) {
                    2, 3 -> {
                        val w = layoutSize?.width ?: 0
                        val vw = scroller.getLayoutSize()?.width?.takeIf { it > 0 }
                            ?: scroller.getScrollerView().width
                        w > 0 && vw > 0 && (autoWidth || w <= vw + 1)
                    }
                    else -> false
                }
            } else false
        }
        // -1 while horizontal scrolling is allowed, otherwise the overflowing content width in dip, or 0.
        val targetIndentPx = if (allowsHorizontalScroll) -1
        else layoutSize?.let { size ->
            val effectiveWidth = size.width
            val scroller = findScrollableView(this)
            val viewportWidth = scroller?.getLayoutSize()?.width?.takeIf { it > 0 }
                ?: scroller?.getScrollerView()?.width?.takeIf { it > 0 }
                ?: resources.displayMetrics.widthPixels
            val value = effectiveWidth - (paddingLeft + paddingRight)
            val density = resources.displayMetrics.density
            // Example: host width 1200, viewport 1080, no padding and density 3. 1200 exceeds
            // 1081, so the value is 400 dip. A width within one pixel of the viewport gives 0.
            if (effectiveWidth > viewportWidth + 1 && viewportWidth > 0 && abs(density) <= Float.MAX_VALUE && density > 0f && value > 0) {
                val dip = (value / density).roundToInt()
                dip.takeIf { it in 1..16777215 }
            } else null
        } ?: 0
        if (lastIndentPx == targetIndentPx) return false
        // A null lastIndentPx with a target of 0 sends nothing, so an engine that never had an
        // indent is not called.
        if (lastIndentPx == null && targetIndentPx == 0) return false
        // If the engine rejects the value, nothing is recorded and autoWidth stays as it is.
        val applied = nativeEngine?.enableSparseViewport(targetIndentPx) ?: false
        if (!applied) return false
        lastIndentPx = targetIndentPx
        val newAutoWidth = allowsHorizontalScroll && applied
        if (autoWidth == newAutoWidth) return false
        // Switching autoWidth drops the recorded content width, so widths recorded under the other
        // mode are not reused.
        autoWidth = newAutoWidth
        minHeightApplied = false
        minContentHeight = 0
        return true
    }


    private fun notifySelectionChanged(active: Boolean) {
        // Reports only real transitions, and nothing after destroy.
        if (selectionActive == active || destroyed) return
        selectionActive = active
        onSelectionChangeListener?.invoke(active)
    }

    private fun bindNativeEngine(existing: RichTextViewBridge) {
        // Configures a fresh engine from cached state. If it refuses the previously accepted
        // indent, the autoWidth state is reset to match an engine without one.
        lastIndentPx?.let { indentPx ->
            if (!existing.enableSparseViewport(indentPx)) {
                lastIndentPx = null
                autoWidth = false
                minHeightApplied = false
                minContentHeight = 0
            }
        }
        // Size reports are coalesced: the latest values are kept and at most one layoutRunnable is
        // queued for the next animation frame. Reports during setHtml are ignored because
        // loadRichText reads the sizes itself.
        existing.setContentSizeChangedListener { contentWidthPx, contentHeightPx ->
            if (loadingText || destroyed) return@setContentSizeChangedListener
            pendingWidth = contentWidthPx
            pendingHeight = contentHeightPx
            if (!layoutPosted) {
                layoutPosted = true
                postOnAnimation(layoutRunnable)
            }
        }
        // Height reports are applied right away instead of waiting a frame.
        existing.setHeightChangedListener { contentHeightPx ->
            if (loadingText || destroyed) return@setHeightChangedListener
            if (updateContentHeight(contentHeightPx)) {
                relayoutContent()
            }
        }
        imageLoader?.let { existing.setImageLoader(it) }
        existing.setImageClickListener(onImageClickListener)
        existing.setLinkClickListener(onLinkClickListener)
        existing.setSelectionChangeListener { active -> this.notifySelectionChanged(active) }
        existing.updateOptions(fontFamilies = fontFamilies)
        existing.updateOptions(fontSize = fontSizePx)
        existing.updateOptions(
            lineHeight = lineHeight,
            lineHeightIsMultiplier = lineHeightIsMultiplier
        )
        existing.updateOptions(defaultTextColor = defaultTextColor)
        existing.updateOptions(backgroundColor = richTextBackgroundColor)
        // Theme options are overridden only when selectionOptions is set.
        if (selectionOptions != null) {
            existing.updateOptions(
                followSystemTheme = false,
                algorithmicDarkeningAllowed = true
            )
        }
        if (!existing.setBooleanOption("setDarkThemeEnabled", darkThemeEnabled) &&
            !existing.setBooleanOption("setPrefersDarkTheme", darkThemeEnabled)
        ) {
            existing.updateOptions(prefersDarkTheme = darkThemeEnabled)
        }
        existing.setSplitScreenRenderDisabled(forceLayoutFlag)
        ReflectionUtils.invokeMethod(existing.viewClass, existing.view, "setSelectable", Boolean::class.javaPrimitiveType, selectable)
        // Selection colors are sent only when they have been set.
        selectionBackgroundColor?.let {
            ReflectionUtils.invokeMethod(existing.viewClass, existing.view, "setSelectionBackgroundColor", Long::class.javaPrimitiveType, it)
        }
        selectionHandleColor?.let {
            ReflectionUtils.invokeMethod(existing.viewClass, existing.view, "setSelectionHandleColor", Long::class.javaPrimitiveType, it)
        }
    }

    // Decides whether the new html may keep the current host layout.
    private fun recycleOrSameOrigin(previousHtml: String?, html: String): Boolean {
        // Without a previous load there is no layout to keep.
        if (previousHtml == null) return false
        val existing = nativeEngine
        // Asks the engine in order: first the result of recycleMethod, read through a getter, an
        // is-getter or a private field named preserveHostPresentation; then the boolean from
        // pauseMethod. Any failed reflective step gives null and moves on.
        val keepHost = existing?.recycleMethod
            ?.let { runCatching { it.invoke(existing.view, previousHtml, html) }.getOrNull() }
            ?.let {
                (ReflectionUtils.invokeMethod(it.javaClass, it, "getPreserveHostPresentation")
                    ?: ReflectionUtils.invokeMethod(it.javaClass, it, "isPreserveHostPresentation")) as? Boolean
                    ?: runCatching {
                        it.javaClass.getDeclaredField("preserveHostPresentation").apply { isAccessible = true }.get(it) as? Boolean
                    }.getOrNull()
            }
            ?: existing?.pauseMethod
                ?.let { runCatching { it.invoke(existing.view, previousHtml, html) as? Boolean }.getOrNull() }
        // Fallback when the engine gives no answer: keep the layout only if the new HTML extends
        // the old. Example: "<p>a</p>" followed by "<p>a</p><p>b</p>" keeps it; an edit anywhere
        // before the end does not.
        return keepHost ?: (html.length >= previousHtml.length && html.startsWith(previousHtml))
    }

    private fun loadRichText(html: String, shouldPreserveLayout: Boolean) {
        // When layout is not preserved, recorded sizes are reset before loading. When it is
        // preserved, the recorded height, and in autoWidth mode the recorded content width, are
        // not allowed to shrink.
        val existing = nativeEngine
        val previousMinHeightApplied = minHeightApplied
        val previousMinHeight = minContentHeight
        val previousContentHeightKnown = contentHeightKnown
        val previousContentHeightPx = contentHeightPx
        if (!shouldPreserveLayout) {
            minHeightApplied = false
            minContentHeight = 0
            contentHeightKnown = false
            contentHeightPx = 0
        }
        // Set before loading, and true only when an engine received non-empty HTML.
        hasLoadedContent = existing != null && html.isNotEmpty()
        loadingText = true
        // try/finally clears loadingText even if setHtml throws, so size callbacks are not muted
        // for good.
        try {
            existing?.setHtml(html)
        } finally {
            loadingText = false
        }
        val contentWidthPx = if (existing != null) {
            ReflectionUtils.invokeMethod(existing.viewClass, existing.view, "getContentWidthPx")?.let { ReflectionUtils.asInt(it) } ?: 0
        } else 0
        val contentHeightPx = if (existing != null) {
            ReflectionUtils.invokeMethod(existing.viewClass, existing.view, "getContentHeightPx")?.let { ReflectionUtils.asInt(it) } ?: 0
        } else 0
        var changed = updateContentSize(contentWidthPx, contentHeightPx)
        // If the first read gave 0 for non-blank text, the height is still unknown. The engine is
        // asked again, and that value is taken when it is positive or the HTML is blank.
        if (!contentHeightKnown) {
            val engineForHeight = nativeEngine
            engineForHeight?.let { eng ->
                ReflectionUtils.invokeMethod(eng.viewClass, eng.view, "getContentHeightPx")
            }?.let { ReflectionUtils.asInt(it) }?.takeIf { it > 0 || html.isBlank() }?.let { contentHeightPx ->
                val engineForWidth = nativeEngine
                val contentWidthPx = engineForWidth?.let { eng ->
                    ReflectionUtils.invokeMethod(eng.viewClass, eng.view, "getContentWidthPx")
                }?.let { ReflectionUtils.asInt(it) } ?: 0
                changed = updateContentSize(contentWidthPx, contentHeightPx) || changed
            }
        }
        // Example: a preserved load with a recorded height of 500 and a new read of 480 keeps 500.
        if (shouldPreserveLayout && autoWidth && minContentHeight < previousMinHeight) {
            minContentHeight = previousMinHeight
            minHeightApplied = previousMinHeightApplied
        }
        if (shouldPreserveLayout && this.contentHeightPx < previousContentHeightPx) {
            this.contentHeightPx = previousContentHeightPx
            contentHeightKnown = true
        }
        val contentHeightUnchanged = previousContentHeightKnown && this.contentHeightPx == previousContentHeightPx
        val minHeightUnchanged = !autoWidth || (previousMinHeightApplied && minContentHeight == previousMinHeight)
        // Relayout runs whenever the layout is not preserved or any recorded size moved. A
        // preserved load with identical sizes only invalidates the engine.
        if (!shouldPreserveLayout || changed || !contentHeightUnchanged || !minHeightUnchanged) {
            relayoutContent()
        }
        if (shouldPreserveLayout) {
            existing?.invalidate()
        }
        // Recorded last, so updateRichText compares against HTML that has finished loading.
        loadedText = html
    }

    private val layoutRunnable = Runnable {
        // Clears layoutPosted first so that later reports can queue a new run.
        layoutPosted = false
        if (destroyed || loadingText) return@Runnable
        if (updateContentSize(pendingWidth, pendingHeight)) {
            relayoutContent()
        }
    }

    val refreshTextRunnable = Runnable {
        // Runs the reload queued by setPadding. It is dropped if the view is destroyed or richText
        // changed in the meantime.
        refreshScheduled = false
        val next = pendingHtml ?: return@Runnable
        pendingHtml = null
        if (destroyed || next != richText) return@Runnable
        loadRichText(next, false)
    }

    private fun updateContentHeight(contentHeightPx: Int): Boolean {
        // Prefers the engine's own contentHeight, read from its cached field as a float, scaled by
        // density and rounded up, over the reported int. Example: 100.2 at density 3 gives 301.
        // Returns true when the height becomes known or changes. A 0 with non-blank text is
        // ignored and changes no state.
        val nativeExisting = nativeEngine
        val nativeHeightPx = nativeExisting?.cachedField
            ?.let { runCatching { it.get(nativeExisting.view) }.getOrNull() }
            ?.let { info -> ReflectionUtils.invokeMethod(info.javaClass, info, "contentHeight") }
            ?.let { ReflectionUtils.asFloat(it) }
            ?.takeIf { !it.isNaN() && !it.isInfinite() }
            ?.let { ceil(it.coerceAtLeast(0f) * resources.displayMetrics.density).toInt() }
        val resolved = nativeHeightPx ?: contentHeightPx.coerceAtLeast(0)
        if (resolved == 0 && !richText.isNullOrBlank()) return false
        val changed = !contentHeightKnown || this.contentHeightPx != resolved
        this.contentHeightPx = resolved
        contentHeightKnown = true
        return changed
    }

    companion object {
        private fun nonNegativeFloat(value: Float): Float? {
            // Null for NaN, infinite or negative values.
            return value.takeIf { !it.isNaN() && !it.isInfinite() && it >= 0f }
        }

        private fun trimQuotes(value: String): String? {
            // Strips surrounding whitespace and one pair of matching outer quotes. Example: "
            // 'Noto Sans' " gives Noto Sans; blank input or empty quotes give null.
            val trimmed = value.trim()
            if (trimmed.isEmpty()) return null
            if (trimmed.length >= 2) {
                val first = trimmed.first()
                val last = trimmed.last()
                if ((first == '\'' && last == '\'') || (first == '"' && last == '"')) {
                    val inner = trimmed.substring(1, trimmed.length - 1).trim()
                    return inner.takeIf { it.isNotEmpty() }
                }
            }
            return trimmed
        }

        private fun toLineHeightSpec(value: UniCSSUnitValue): RichTextLineHeight? {
            val spec = value
            // Unitless, em and rem values become multipliers, px an absolute height, and percent a
            // multiplier divided by 100. Unknown units give null.
            return when (spec.unit) {
                0, 5, 6 ->
                    nonNegativeFloat(spec.value)?.let { RichTextLineHeight(it, true) }
                2 ->
                    nonNegativeFloat(spec.value)?.let { RichTextLineHeight(it, false) }
                3 ->
                    ValueHelper.value2dip(ValueHelper.rpx2px(spec.value, 750f)).let {
                        nonNegativeFloat(spec.value)?.let { _ -> RichTextLineHeight(it, false) }
                    }
                4 ->
                    nonNegativeFloat(spec.value)?.let { RichTextLineHeight(it / 100f, true) }
                else -> null
            }
        }
    }
}
