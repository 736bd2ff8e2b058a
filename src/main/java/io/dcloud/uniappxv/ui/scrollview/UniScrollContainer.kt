/*
 * Implements a native scroll container that hosts a single content view, routes every added child
 * into that view, and keeps the scrollable extent in step with the reported content size and with
 * the bounds of embedded external views. Programmatic scrolls (scroll to, scroll by, edge scrolls,
 * flings) share one generation counter: each new request or touch-down bumps it, and posted work,
 * animation frames and deferred retries are dropped once their captured generation is stale.
 * Animated scrolls do not call scrollTo from the animator; each frame is stored as a pending
 * scroll and applied in computeScroll on the next draw. When a target lies beyond content that is
 * not yet laid out, the scroll is parked as deferred and retried after each content-size update,
 * or abandoned after a timeout. Scroll changes drive sticky-header updates, scroll and scroll-end
 * events to registered listeners, viewport notifications to external views, and upper/lower edge
 * callbacks.
 */
package io.dcloud.uniappxv.ui.scrollview

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import io.dcloud.uniappxv.ScrollableView
import io.dcloud.uniappxv.ViewContainer
import io.dcloud.uniappxv.PendingProgrammaticScroll
import io.dcloud.uniappxv.ExternalView
import io.dcloud.uniappxv.ExternalViewBridge
import io.dcloud.uniappxv.ExternalViewHandle
import io.dcloud.uniappxv.UniNativeLayout
import io.dcloud.uniappxv.NativeViewHost
import io.dcloud.uniappxv.NativeScrollViewHost
import io.dcloud.uniappxv.NestedScrollListener
import io.dcloud.uniappxv.OverflowClipHost
import io.dcloud.uniappxv.PendingProgrammaticScrollFrame
import io.dcloud.uniappxv.RenderInsets
import io.dcloud.uniappxv.ScrollAnimatorListener
import io.dcloud.uniappxv.ScrollMetrics
import io.dcloud.uniappxv.ScrollListener
import io.dcloud.uniappxv.ScrollListenerRegistry
import io.dcloud.uniappxv.UniNativeScrollViewImpl
import io.dcloud.uniappxv.ScrollViewDefaults
import io.dcloud.uniappxv.ScrollableView2
import io.dcloud.uniappxv.StickyViewProvider
import io.dcloud.uniappxv.StickyHeaderHelper
import io.dcloud.uniappxv.StickyHeaderView
import io.dcloud.uniappxv.StickyHeaderContainer
import io.dcloud.uniappxv.Transformable
import io.dcloud.uniappxv.UniTransformSpec
import io.dcloud.uniappxv.ViewportAwareView
import io.dcloud.uniappxv.bridge.CEventManager
import io.dcloud.uniappxv.runtime.UniScrollEvent
import io.dcloud.uniappxv.runtime.UniScrollViewElementImpl
import io.dcloud.uniappxv.ui.ScrollContentView
import io.dcloud.uniappxv.utils.ValueHelper
import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.util.WeakHashMap
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

class UniScrollContainer(context: Context) :
    ScrollableView(context), ViewContainer, OverflowClipHost, ScrollableView2, NativeViewHost, Transformable,
    NativeScrollViewHost {
    /**
     * Sole direct child created in init; every addView/removeView override forwards here, so
     * callers manage content through this view.
     */
    val contentView: ScrollContentView
    /**
     * Compared against 1 in onStartNestedScroll to decide whether a vertically scrolling nested
     * child of this type is accepted under a sticky parent.
     */
    private var scrollAssociativeContainer = 0
    /**
     * Bounds of external views in contentView coordinates, filled by updateExternalView; weak keys
     * let a collected view drop out, and every entry can widen the content size.
     */
    private val childRects = WeakHashMap<ExternalView, Rect>()
    private val scrollListeners = ScrollListenerRegistry(this)
    /**
     * Last content size reported by the layout engine; null means no size yet, in which case
     * updateContentSize returns early and isWaitingForContent treats the expected maximum scroll
     * as 0.
     */
    private var scrollContentSize: UniNativeLayout? = null
    var stickyHeaderHelper: StickyHeaderHelper? = null
    private var parentNestedScrollListener: NestedScrollListener? = null
    /**
     * Frame assigned through setLayoutSize; when set it overrides measured and current size as the
     * viewport in onMeasure, updateContentSize and isWaitingForContent.
     */
    private var layoutSize: UniNativeLayout? = null
    /**
     * Thresholds in pixels for the upper/lower edge callbacks, converted from the values given to
     * setUpperLength/setLowerLength.
     */
    private var upperLength = ScrollViewDefaults.DEFAULT_UPPER_LENGTH
    private var lowerLength = ScrollViewDefaults.DEFAULT_LOWER_LENGTH
    /**
     * Insets copied from onLayoutChanged; they become this view's padding and shift the content's
     * left/top in updateContentSize.
     */
    private val renderInsets = RenderInsets()
    var animator: ValueAnimator? = null
    /**
     * One animation frame waiting to be applied in computeScroll; schedulePendingScroll overwrites
     * it, so only the latest frame before a draw takes effect.
     */
    private var pendingScroll: PendingProgrammaticScrollFrame? = null
    /**
     * Despite the name, startScrollAnimation sets these to the animation's starting coordinates,
     * and cancelScrollAnimation compares the current position against them.
     */
    private var targetX = 0
    private var targetY = 0

    /**
     * All four start true, so an edge callback can only fire after the position has first moved
     * beyond the threshold and then come back within it.
     */
    private var topEdgeReached = true
    private var bottomEdgeReached = true
    private var leftEdgeReached = true
    private var rightEdgeReached = true

    /**
     * Set by each onScrollChanged and cleared by dispatchScrollEnd, so scroll-end is reported at
     * most once per run of scroll changes.
     */
    private var scrollEndPending = false
    /**
     * Sentinel so the first ACTION_DOWN always differs; comparing downTime keeps one gesture from
     * bumping the generation twice when the intercept is called again for the same down.
     */
    private var lastDownTime = Long.MIN_VALUE

    private var zIndex = 0

    /**
     * 0 disables scrolling, 1 lets content grow in height, 2 in width, 3 in both, as set up by
     * setScrollDirection.
     */
    private var scrollDirection = 1

    private var parentView: ViewContainer? = null

    private var realParentView: ViewGroup? = null

    private var scrollable: Boolean = true

    private var isFixed: Boolean = false
    /**
     * Incremented by every new programmatic scroll, fling and touch-down; work carrying an older
     * value is ignored.
     */
    var scrollGeneration: Int = 0
    /**
     * A scroll whose target was not reachable yet; cleared whenever a new request starts, and
     * re-checked after content-size changes.
     */
    var deferredScroll: PendingProgrammaticScroll? = null
    private var transformSpec: UniTransformSpec? = null
    private var skewMatrix: Matrix? = null

    override fun addView(view: View) {
        this.contentView.addView(view)
    }

    override fun addView(view: View, index: Int) {
        this.contentView.addView(view, index)
    }

    override fun addView(view: View, params: ViewGroup.LayoutParams) {
        this.contentView.addView(view, params)
    }

    override fun addView(view: View, index: Int, params: ViewGroup.LayoutParams) {
        this.contentView.addView(view, index, params)
    }

    override fun removeAllViews() {
        this.contentView.removeAllViews()
    }

    override fun hasChild(node: NativeViewHost): Boolean {
        return this.contentView.hasChild(node)
    }

    override fun insertChildAt(node: NativeViewHost, index: Int) {
        this.contentView.insertChildAt(node, index)
    }

    override fun removeView(view: View) {
        this.contentView.removeView(view)
    }

    override fun removeViewAt(i: Int) {
        this.contentView.removeViewAt(i)
    }

    override fun getChildren(): List<NativeViewHost>? {
        return this.contentView.getChildren()
    }

    override fun getRenderNodeCount(): Int {
        return this.contentView.getRenderNodeCount()
    }

    override fun setRenderNodeCount(i: Int) {
        this.contentView.setRenderNodeCount(i)
    }

    override fun getRenderInsetLeft(): Int {
        return this.renderInsets.left
    }

    override fun getRenderInsetTop(): Int {
        return this.renderInsets.top
    }

    override fun getRenderInsetRight(): Int {
        return this.renderInsets.right
    }

    override fun getRenderInsetBottom(): Int {
        return this.renderInsets.bottom
    }

    /**
     * Int.MIN_VALUE means no overflow value was ever set; otherwise it holds 0 or 1 as encoded by
     * setOverflow.
     */
    private var overflow: Int = Int.MIN_VALUE
    private var pendingOverflowSync: Boolean = false
    private var hasLocalOverflowClipRef: Boolean = false
    private var weakOverflowChildren: MutableList<WeakReference<ViewGroup>>? = null

    private var registeredOverflowParent: WeakReference<ViewGroup>? = null
    private var registeredOverflowAncestorTail: WeakReference<ViewGroup>? = null

    override fun getOverflow(): Int {
        return this.overflow
    }

    override fun setOverflow(value: Int) {
        // Normalises any input to three states: unset stays Int.MIN_VALUE, 0 stays 0, and every
        // other value becomes 1, so for example 5 and -3 both store 1.
        val encoded = when (value) {
            Int.MIN_VALUE -> Int.MIN_VALUE
            0 -> 0
            else -> 1
        }
        // Re-applying the same encoded value is skipped, so applyOverflowMode only runs on a real
        // change.
        if (overflow == encoded) return
        overflow = encoded
        applyOverflowMode(encoded)
    }

    override fun getResolvedOverflow(): Int {
        // An unset overflow resolves to 1, so the resolved value is always 0 or 1.
        return if (getOverflow() == Int.MIN_VALUE) 1 else getOverflow()
    }

    override fun hasOverflowOverride(): Boolean = getOverflow() != Int.MIN_VALUE

    override fun getPendingOverflowSync(): Boolean = this.pendingOverflowSync

    override fun setPendingOverflowSync(value: Boolean) {
        this.pendingOverflowSync = value
    }

    override fun getHasLocalOverflowClipRef(): Boolean = this.hasLocalOverflowClipRef

    override fun setHasLocalOverflowClipRef(value: Boolean) {
        this.hasLocalOverflowClipRef = value
    }

    override fun getWeakOverflowChildren(): MutableList<WeakReference<ViewGroup>>? = this.weakOverflowChildren

    override fun setWeakOverflowChildren(list: MutableList<WeakReference<ViewGroup>>?) {
        this.weakOverflowChildren = list
    }

    override fun setRegisteredOverflowParent(ref: WeakReference<ViewGroup>?) {
        this.registeredOverflowParent = ref
    }

    override fun getRegisteredOverflowParent(): WeakReference<ViewGroup>? = this.registeredOverflowParent

    override fun setRegisteredOverflowAncestorTail(ref: WeakReference<ViewGroup>?) {
        this.registeredOverflowAncestorTail = ref
    }

    override fun getRegisteredOverflowAncestorTail(): WeakReference<ViewGroup>? = this.registeredOverflowAncestorTail

    override fun setActiveOverflowTouchTarget(target: ViewGroup?) {
        super<OverflowClipHost>.setActiveOverflowTouchTarget(target)
    }

    override fun attachOverflowChild(group: ViewGroup) {
        // Both conditions come from the overflow interface; the parent is re-registered only when
        // a sync is needed, and refreshOverflow runs only when there is overflow content,
        // independently of each other.
        val registrationPending = needsOverflowSync()
        val syncPending = hasOverflowContent()
        if (registrationPending || syncPending) {
            if (registrationPending) {
                updateOverflowParent(group)
            }
            if (syncPending) {
                refreshOverflow()
            }
        }
    }

    override fun detachOverflowChild(group: ViewGroup) {
        // After detaching, a sync is marked pending only when overflow resolves to 0, so the next
        // attach can register again.
        clearOverflowParent(group)
        setPendingOverflowSync(getResolvedOverflow() == 0)
    }

    override fun onRecycle() {}

    override fun setLayoutSize(layoutSizeValue: UniNativeLayout) {
        val newLayoutSize = layoutSizeValue
        // A missing previous size counts as changed, so the first call always sets the measured
        // dimension.
        val layoutSizeChanged = this.layoutSize?.let { layoutSize ->
            newLayoutSize.height != layoutSize.height || newLayoutSize.width != layoutSize.width
        } ?: true
        this.layoutSize = newLayoutSize

        if (layoutSizeChanged) {
            // A measure spec of 0 is UNSPECIFIED, so resolveSizeAndState returns the given width
            // and height unchanged; the layout call below runs even when the size did not change,
            // so position updates still apply.
            setMeasuredDimension(
                resolveSizeAndState(layoutSizeValue.width, 0, 0),
                resolveSizeAndState(layoutSizeValue.height, 0, 0)
            )
        }

        val left = layoutSizeValue.left
        val top = layoutSizeValue.top
        layout(left, top, left + layoutSizeValue.width, top + layoutSizeValue.height)
    }

    override fun setUpperLength(upperLength: Float) {
        this.upperLength = ValueHelper.value2px(upperLength)
    }

    override fun setLowerLength(lowerLength: Float) {
        this.lowerLength = ValueHelper.value2px(lowerLength)
    }

    override fun getUpperLengthPx(): Float {
        return this.upperLength
    }

    override fun getLowerLengthPx(): Float {
        return this.lowerLength
    }

    override fun setScrollContentSize(contentSize: UniNativeLayout) {
        // Only width and height are compared; a size that differs only in left/top is ignored and
        // does not trigger updateContentSize.
        if (this.scrollContentSize?.run { width == contentSize.width && height == contentSize.height } == true) {
            return
        }
        this.scrollContentSize = contentSize
        this.updateContentSize()
    }

    fun dispatchScrollEnd() {
        // Returns unless onScrollChanged has run since the last end dispatch.
        if (!this.scrollEndPending) return
        this.scrollEndPending = false
        val scrollX = this.scrollX
        val scrollY = this.scrollY
        val size = this.scrollListeners.listeners.size
        for (index in 0 until size) {
            // Each registered listener is cast to UniNativeScrollViewImpl, and only those with a
            // host view and a registered scrollend listener receive the event.
            val component = this.scrollListeners.listeners[index] as UniNativeScrollViewImpl
            if (component.getHostView() != null) {
                if (component.nativeLayoutListener?.containsEvent("scrollend") == true) {
                    val element = component.nativeLayoutListener as? UniScrollViewElementImpl
                    if (element != null) {
                        // Deltas are passed as 0 because scroll-end reports a resting position,
                        // not a movement.
                        val data: ScrollMetrics = component.createScrollMetrics(scrollX, scrollY, 0, 0)
                        // The Kotlin-side event object is only built when a Kotlin listener for
                        // scrollend exists; otherwise null is passed alongside the raw metrics.
                        val event: UniScrollEvent? =
                            if (component.nativeLayoutListener?.containsKotlinEvent("scrollend") == true) {
                                component.createScrollEvent(scrollX, scrollY, 0, 0, "scrollend")
                            } else {
                                null
                            }
                        element.dispatchScrollEventRaw(
                            101,
                            data.scrollTop,
                            data.scrollLeft,
                            data.scrollHeight,
                            data.scrollWidth,
                            data.deltaY,
                            data.deltaX,
                            event
                        )
                    }
                }
            }
        }
    }

    // A programmatic scroll has settled: report its end when it moved the content.
    private fun fireScrollChanged(oldX: Int, oldY: Int) {
        if (this.scrollX != oldX || this.scrollY != oldY) {
            dispatchScrollEnd()
        }
    }

    fun cancelScrollAnimation(notify: Boolean) {
        val runningAnimator = this.animator
        // A scroll counts as active if an animator exists or a frame is still waiting for
        // computeScroll.
        val activeTarget = runningAnimator != null || this.pendingScroll != null
        val targetAlreadyReached = this.scrollX == this.targetX && this.scrollY == this.targetY
        // Fields are cleared before cancel so that any callback fired by cancelling sees no
        // running animation.
        this.animator = null
        this.pendingScroll = null
        runningAnimator?.cancel()
        // With notify set, scroll-end is reported only if the position has moved away from the
        // stored start coordinates; fireScrollChanged repeats that check against the same values.
        if (notify && activeTarget && !targetAlreadyReached) {
            this.fireScrollChanged(this.targetX, this.targetY)
        }
    }

    fun updateContentSize() {
        val contentSize = this.scrollContentSize ?: return
        var contentWidth = contentSize.width
        var contentHeight = contentSize.height

        // Embedded external views can extend past the reported size; their right/bottom edges grow
        // the content, for example a reported height of 800 with a child rect bottom of 1200 gives
        // 1200.
        for (childRect in this.childRects.values) {
            contentWidth = max(contentWidth, childRect.right)
            contentHeight = max(contentHeight, childRect.bottom)
        }

        // Viewport falls back from the assigned layout size, to the current size, to the measured
        // size.
        val viewportWidth = this.layoutSize?.width ?: if (this.width > 0) this.width else this.measuredWidth
        val viewportHeight = this.layoutSize?.height ?: if (this.height > 0) this.height else this.measuredHeight

        // Content never shrinks below a known viewport: content width 300 in a 400-wide viewport
        // becomes 400; with no viewport known yet the content size is used as is.
        val scrollViewportWidth = if (viewportWidth > 0) {
            max(contentWidth, viewportWidth)
        } else {
            contentWidth
        }
        val scrollViewportHeight = if (viewportHeight > 0) {
            max(contentHeight, viewportHeight)
        } else {
            contentHeight
        }

        // Left/top insets shift the content origin, while the padding cleared below keeps the
        // content view itself free of extra spacing.
        val paddedContentSize = UniNativeLayout(
            contentSize.left + renderInsets.left,
            contentSize.top + renderInsets.top,
            scrollViewportWidth,
            scrollViewportHeight
        )
        contentView.setPadding(0, 0, 0, 0)
        contentView.setLayoutSize(paddedContentSize)
        val oldScrollX = this.scrollX
        val oldScrollY = this.scrollY
        // Scrolling to the current position lets the scroll view re-apply its position against the
        // new content size; fireScrollChanged reports scroll-end only if that moved it.
        this.scrollTo(this.scrollX, this.scrollY)
        this.fireScrollChanged(oldScrollX, oldScrollY)
        // A parked scroll is re-checked after this layout pass, since the new size may now make
        // its target reachable.
        if (deferredScroll != null) {
            post { checkDeferredScroll() }
        }
    }

    private fun checkDeferredScroll() {
        val deferred = this.deferredScroll ?: return
        // A new scroll or touch has started since this was parked, so it is dropped silently.
        if (deferred.generation != this.scrollGeneration) {
            this.deferredScroll = null
            return
        }
        // Once the target is reachable the parked request is replayed in full through
        // animateScrollTo, which starts a new generation.
        if (!isWaitingForContent(deferred.targetX, deferred.targetY)) {
            this.deferredScroll = null
            animateScrollTo(deferred.targetX, deferred.targetY, deferred.smooth, deferred.animationDurationMillis, deferred.callback)
            return
        }
        // 多次重试后内容仍未就绪则放弃滚动
        if (++deferred.retryCount >= 3) {
            // Re-reads the field so the give-up path only runs if the same request is still
            // parked, then reports scroll-end from the original start and runs the callback.
            val current = this.deferredScroll
            if (current != null && current.generation == deferred.generation) {
                this.deferredScroll = null
                fireScrollChanged(deferred.startX, deferred.startY)
                deferred.callback?.invoke()
            }
        }
    }

    override fun getLayoutSize(): UniNativeLayout? {
        return this.layoutSize
    }

    override fun setFixed(z: Boolean) {
        this.isFixed = z
    }

    override fun getZIndex(): Int {
        return this.zIndex
    }

    override fun setZIndex(i: Int) {
        this.zIndex = i
    }

    override fun getScrollAssociativeContainer(): Int {
        return this.scrollAssociativeContainer
    }

    override fun setScrollAssociativeContainer(i: Int) {
        this.scrollAssociativeContainer = i
    }

    override fun getScrollDirectionValue(): Int {
        return this.scrollDirection
    }

    override fun setScrollDirection(value: Int) {
        // The old value is kept to decide below whether external views need their viewport
        // refreshed.
        val oldDirection = this.scrollDirection
        this.scrollDirection = value
        this.scrollable = value != 0
        this.setScrollOrientation(value)
        // Reuses the content view's existing FrameLayout params when present, otherwise starts
        // from match-width and wrap-height.
        val layoutParams = this.contentView.layoutParams as? FrameLayout.LayoutParams
            ?: FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        // The axis that can scroll uses WRAP_CONTENT so the content may exceed the viewport on it;
        // direction 0 pins both axes to MATCH_PARENT and turns scrolling off.
        when (value) {
            0 -> {
                layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT
                layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT
                this.scrollable = false
            }
            1 -> {
                layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT
                layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT
                this.scrollable = true
            }
            2 -> {
                layoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT
                layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT
                this.scrollable = true
            }
            3 -> {
                layoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT
                layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT
                this.scrollable = true
            }
        }

        contentView.layoutParams = layoutParams
        contentView.requestLayout()

        // External views bound to the viewport recompute it only when the direction actually
        // changed; the key list is copied before iterating the weak map.
        if (oldDirection != value) {
            for (childRef in this.childRects.keys.toList()) {
                val childView = childRef as? ViewportAwareView ?: continue
                val externalView = childView as ExternalView
                if (externalView.isViewportBound()) {
                    externalView.refreshViewport()
                }
            }
        }
    }

    fun setScrollable(z: Boolean) {
        this.scrollable = z
    }

    fun getScrollable(): Boolean {
        return this.scrollable
    }

    override fun isAttached(): Boolean {
        return this.isFixed
    }

    override fun setSkewMatrix(matrix: Matrix?) {
        this.skewMatrix = matrix
    }

    override fun getSkewMatrix(): Matrix? {
        return this.skewMatrix
    }

    override fun setTransformSpec(spec: UniTransformSpec) {
        this.transformSpec = spec
    }

    override fun getTransformSpec(): UniTransformSpec {
        return this.transformSpec ?: run {
            val spec = UniTransformSpec()
            this.transformSpec = spec
            spec
        }
    }

    override fun draw(canvas: Canvas) {
        // The skew matrix is concatenated before the normal draw, and overflow mode is re-applied
        // first whenever a matrix is present.
        val matrix = getSkewMatrix()
        if (matrix != null) {
            applyOverflowMode(getOverflow())
            canvas.concat(matrix)
        }
        super.draw(canvas)
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Without active overflow the normal child drawing runs; otherwise children draw inside
        // the overflow clip.
        if (!isOverflowActive(getImplView())) {
            super.dispatchDraw(canvas)
            return
        }
        super<OverflowClipHost>.applyStaticClip()
        val saveCount = super<OverflowClipHost>.saveOverflowClip(canvas)
        try {
            super.dispatchDraw(canvas)
        } finally {
            // A save count of -1 means no clip was saved, so there is nothing to restore.
            if (saveCount != -1) {
                canvas.restoreToCount(saveCount)
            }
        }
    }

    init {
        this.contentView = ScrollContentView(context)
        // Scrollbars are drawn over the content at the view's edge rather than insetting it.
        scrollBarStyle = SCROLLBARS_OUTSIDE_OVERLAY
        try {
            // View.initializeScrollbars is called by reflection with a null TypedArray; if the
            // lookup or call fails the stack trace is printed and construction goes on without it.
            val declaredMethod: Method = View::class.java.getDeclaredMethod(
                "initializeScrollbars",
                TypedArray::class.java
            )
            declaredMethod.isAccessible = true
            declaredMethod.invoke(this, *arrayOfNulls<Any>(1))
        } catch (e2: Exception) {
            e2.printStackTrace()
        }
        // super.addView is needed here because this class's own addView forwards into contentView,
        // which does not exist as a child yet.
        super.addView(this.contentView, 0, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // 设置滚动结束监听
        setOnScrollEndListener(this)
    }

    override fun isRealNativeView(): Boolean = true

    override fun hasRenderInsets(): Boolean {
        return getRenderInsetLeft() != 0 || getRenderInsetTop() != 0 ||
                getRenderInsetRight() != 0 || getRenderInsetBottom() != 0
    }

    override fun destroy() {
        this.setParentView(null)
        this.setRealParentView(null)
    }

    override fun setBounces(value: Boolean) {
        super<ScrollableView2>.setBounces(value)
    }

    override fun setAndroidOverscroll(value: Boolean) {
        // Edge effect type 1 means overscroll on and 0 off; getAndroidOverscroll reads it back as
        // equality with 1.
        setEdgeEffectType(if (value) 1 else 0)
    }

    override fun getAndroidOverscroll(): Boolean {
        return getEdgeEffectType() == 1
    }

    fun getBouncesEnabled(): Boolean {
        // Bounces count as enabled for any overscroll mode other than OVER_SCROLL_NEVER.
        return getScrollerView().overScrollMode != OVER_SCROLL_NEVER
    }

    /**
     * Width and height come from the View scroll-range computations, so they follow the laid-out
     * content view rather than the reported content size.
     */
    override fun getScrollWidth(): Int {
        return this.computeHorizontalScrollRange()
    }

    override fun getScrollHeight(): Int {
        return this.computeVerticalScrollRange()
    }

    override fun getAndroidView(): ViewGroup {
        return this
    }

    override fun getScrollerView(): ViewGroup {
        return this
    }

    override fun getImplView(): ViewGroup {
        return this
    }

    override fun setParentNestedScrollListener(listener: NestedScrollListener?) {
        parentNestedScrollListener = listener
    }

    override fun isSameScrollContainerType(group: ViewGroup): Boolean = group is UniScrollContainer

    override fun getTransform(): UniTransformSpec = getTransformSpec()

    override fun getTransformOrigin(): FloatArray? = super<Transformable>.getTransformOrigin()

    override fun setTransform(transform: UniTransformSpec?) = super<Transformable>.setTransform(transform)

    override fun setTransformOrigin(transformOrigin: FloatArray?) = super<Transformable>.setTransformOrigin(transformOrigin)

    override fun isScrollbarShown(): Boolean {
        // For direction 3 both scrollbars must be enabled; direction 0 and unknown values report
        // none.
        return when (scrollDirection) {
            1 -> isVerticalScrollBarEnabled
            2 -> isHorizontalScrollBarEnabled
            3 -> isVerticalScrollBarEnabled && isHorizontalScrollBarEnabled
            else -> false
        }
    }

    override fun computeScroll() {
        super.computeScroll()
        // Applies at most one stored animation frame per computeScroll, and only if its generation
        // is still current; its completion runs right after the scrollTo.
        val scroll = this.pendingScroll
        if (scroll != null) {
            this.pendingScroll = null
            if (scroll.generation == this.scrollGeneration) {
                scrollTo(scroll.targetX, scroll.targetY)
                scroll.completion?.invoke()
            }
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            // A new gesture cancels any parked or running programmatic scroll and invalidates
            // pending work by bumping the generation; cancelScrollAnimation(true) may report
            // scroll-end for a scroll it interrupts.
            if (ev.downTime != this.lastDownTime) {
                this.lastDownTime = ev.downTime
                this.deferredScroll = null
                this.scrollGeneration++
                this.cancelScrollAnimation(true)
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onStartNestedScroll(child: View, target: View, nestedScrollAxes: Int, type: Int): Boolean {
        val effectiveScrollListener = this.parentNestedScrollListener
        if (effectiveScrollListener != null) {
            val parentSticky = (effectiveScrollListener as UniNativeScrollViewImpl).stickyFlag
            // The value 2 is the vertical nested-scroll axis; under a sticky parent, a vertical
            // nested scroll from a UniScrollContainer with associative value 1 is accepted even if
            // this view's own axes do not match.
            if (parentSticky && (nestedScrollAxes and 2) != 0 && target is UniScrollContainer &&
                target.getScrollAssociativeContainer() == 1
            ) {
                return true
            }
        }
        // Otherwise nested scrolling starts only when this view's scroll axes overlap the
        // requested ones.
        return (getScrollAxes() and nestedScrollAxes) != 0
    }

    override fun onNestedPreScroll(child: View, dx: Int, dy: Int, consumed: IntArray, type: Int) {
        val effectiveScrollListener = this.parentNestedScrollListener
        // The parent listener gets the first chance to consume the pre-scroll; only when it
        // returns false, or when none is set, is it passed up through the nested-scroll helper.
        if (effectiveScrollListener == null ||
            !(effectiveScrollListener as UniNativeScrollViewImpl).dispatchNestedPreScroll(child, dy, consumed)
        ) {
            nestedChildHelper.dispatchNestedPreScroll(dx, dy, consumed, null, type)
        }
    }

    override fun onNestedScroll(
        target: View,
        dxConsumed: Int,
        dyConsumed: Int,
        dxUnconsumed: Int,
        dyUnconsumed: Int,
        type: Int,
        consumed: IntArray
    ) {
        // When scrolling is off, the unconsumed remainder is not passed on.
        if (!getScrollable()) return
        dispatchUnconsumedScroll(dxUnconsumed, dyUnconsumed, type, consumed)
    }

    override fun getParentView(): ViewContainer? {
        return this.parentView
    }

    override fun getRealParentView(): ViewGroup? {
        return this.realParentView
    }

    override fun setRealParentView(realParentView: ViewGroup?) {
        this.realParentView = realParentView
    }

    override fun setParentView(parentView: ViewContainer?) {
        this.parentView = parentView
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // With a layout size set, measurement is fixed to it and the superclass measure is skipped
        // entirely.
        layoutSize?.let {
            setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(it.width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(it.height, MeasureSpec.EXACTLY)
            )
            return
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        // A disabled container ignores scroll changes completely: no sticky headers, events or
        // edge callbacks.
        if (!getScrollable()) return

        super.onScrollChanged(l, t, oldl, oldt)

        // 处理吸顶 Header
        if (scrollDirection == 1 || scrollDirection == 3) {
            // Sticky headers are only handled for directions that scroll vertically.
            stickyHeaderHelper?.let { helper ->
                val deltaY = t - oldt
                val container = helper.contentView
                if (container != null) {
                    val scrollY = helper.scrollView.scrollY
                    // 二分查找与当前滚动位置相交的第一个子项
                    var first = container.childCount - 1
                    var low = 0
                    while (true) {
                        if (low > first) {
                            if (first < 0) {
                                first = 0
                            }
                            break
                        }
                        val mid = (low + first) / 2
                        val child = container.getChildAt(mid)
                        if (child.top > scrollY) {
                            first = mid - 1
                            continue
                        }
                        if (child.bottom >= scrollY) {
                            first = mid
                            break
                        }
                        low = mid + 1
                    }
                    // 累加子项高度，找出可视区域之后的第一个子项
                    val viewportHeight = helper.scrollView.height
                    val childCount = container.childCount
                    var accumulatedHeight = 0
                    var end = first
                    while (true) {
                        if (end >= childCount) {
                            end = container.childCount
                            break
                        }
                        accumulatedHeight += container.getChildAt(end).height
                        if (accumulatedHeight > viewportHeight) {
                            break
                        }
                        end++
                    }
                    // A positive value means fewer children are in view than at the previous
                    // scroll, measured against the end stored in lastOffset.
                    val removedCount = helper.lastOffset - end
                    helper.lastOffset = end
                    // Scrolling down or not at all updates visible children from first to the last
                    // visible one.
                    if (deltaY >= 0) {
                        for (index in first until end) {
                            helper.updateStickyHeaders(index, first, deltaY, scrollY)
                        }
                    } else {
                        if (removedCount > 0) {
                            // Scrolling up walks from the previous end down to the new end,
                            // detaching headers that were attached as sticky and resetting any
                            // pushed-up header first; getChildAt can return null past the last
                            // child, in which case the nullable casts skip it.
                            var index = removedCount + end
                            if (end <= index) {
                                while (true) {
                                    val child: View? = container.getChildAt(index)
                                    val header: StickyViewProvider? = (child as? StickyHeaderView)
                                        ?: (child as? StickyHeaderContainer)?.stickyHeaderView
                                    if (header != null) {
                                        val stickyView = header as StickyHeaderView
                                        if (stickyView.attachSticky) {
                                            if (stickyView.getPushUpStickyHeader() != null) {
                                                val pushUpStickyHeader = stickyView.getPushUpStickyHeader()!!
                                                helper.resetStickySection(pushUpStickyHeader)
                                                stickyView.setPushUpStickyHeader(null)
                                            }
                                            helper.detachStickyHeader(header)
                                        }
                                    }
                                    if (index == end) {
                                        break
                                    }
                                    index--
                                }
                            }
                        }
                        // Visible children are then updated in reverse order, from end back to
                        // first.
                        if (first <= end) {
                            while (true) {
                                helper.updateStickyHeaders(end, first, deltaY, scrollY)
                                if (end == first) {
                                    break
                                }
                                end--
                            }
                        }
                    }
                }
            }
        }

        val size = scrollListeners.listeners.size
        for (index in 0 until size) {
            // offsetX/offsetY are old minus new, so scrolling down by 50 (oldt 100, t 150) gives
            // offsetY -50.
            val listener: ScrollListener = scrollListeners.listeners[index]
            val offsetX = oldl - l
            val offsetY = oldt - t
            val component = listener as UniNativeScrollViewImpl
            // The pending position is stored in dip on every listener, even ones that have no host
            // view and receive no event.
            component.pendingScrollLeft = ValueHelper.value2dip(l)
            component.pendingScrollTop = ValueHelper.value2dip(t)
            if (component.getHostView() != null) {
                if (component.nativeLayoutListener?.containsEvent("scroll") == true) {
                    val element = component.nativeLayoutListener as? UniScrollViewElementImpl
                    if (element != null) {
                        val data: ScrollMetrics = component.createScrollMetrics(l, t, offsetX, offsetY)
                        // Raw metrics go to the native side only when an element listener for the
                        // value 100 is registered, while the Kotlin dispatch below is called with
                        // the event even when that event is null.
                        val hasElementEventListener = CEventManager.hasElementEventListener(element, 100)
                        val event: UniScrollEvent? =
                            if (component.nativeLayoutListener?.containsKotlinEvent("scroll") == true) {
                                component.createScrollEvent(l, t, offsetX, offsetY, "scroll")
                            } else {
                                null
                            }
                        if (hasElementEventListener) {
                            element.dispatchScrollEventToC(
                                100,
                                data.scrollTop,
                                data.scrollLeft,
                                data.scrollHeight,
                                data.scrollWidth,
                                data.deltaY,
                                data.deltaX
                            )
                        }
                        element.dispatchScrollEventToKotlin(event)
                    }
                }
            }
        }
        // Marks that a scroll-end report is owed for this movement.
        this.scrollEndPending = true

        // The key list is copied before iterating the weak map; each external view with a handle
        // is told its viewport changed, and every one is redrawn on the next animation frame.
        for (childRef in this.childRects.keys.toList()) {
            val childView = childRef as? ViewportAwareView
            if (childView != null) {
                val handle: ExternalViewHandle? = (childView as ExternalView).handle
                if (handle != null) {
                    ExternalViewBridge.invokeMethod(handle.nativeHandle, handle.instance, "notifyExternalViewportChanged")
                }
            }
            childRef.postInvalidateOnAnimation()
        }

        getChildAt(0)?.let { content ->
            if (scrollDirection == 1 || scrollDirection == 3) {
                // The top callback fires once when the offset comes within upperLength after
                // having been beyond it; for example with upperLength 50, scrolling to 120 clears
                // the flag and returning to 40 fires "top".
                if (t <= upperLength && !topEdgeReached) {
                    topEdgeReached = true
                    scrollListeners.fireScroolToUpper("top")
                } else if (t > upperLength) {
                    topEdgeReached = false
                }

                // Remaining distance to the content's bottom edge; for example content bottom
                // 2000, t 1350, height 600 and no padding leaves 50, which fires "bottom" once
                // when lowerLength is 50.
                val bottomOverscroll = content.bottom - (t + height) + paddingBottom
                if (bottomOverscroll <= lowerLength && !bottomEdgeReached) {
                    bottomEdgeReached = true
                    scrollListeners.fireScroolToLower("bottom")
                } else if (bottomOverscroll > lowerLength) {
                    bottomEdgeReached = false
                }
            }

            if (scrollDirection == 2 || scrollDirection == 3) {
                if (l <= upperLength && !leftEdgeReached) {
                    this.leftEdgeReached = true
                    scrollListeners.fireScroolToUpper("left")
                } else if (l > upperLength) {
                    this.leftEdgeReached = false
                }

                // Same scheme on the horizontal axis, using the remaining distance to the
                // content's right edge.
                val rightOverscroll = content.right - (l + width) + paddingRight
                if (rightOverscroll <= lowerLength && !rightEdgeReached) {
                    rightEdgeReached = true
                    scrollListeners.fireScroolToLower("right")
                } else if (rightOverscroll > lowerLength) {
                    rightEdgeReached = false
                }
            }
        }
    }

    override fun addScrollListener(listener: ScrollListener) {
        // Duplicate registrations are ignored, so a listener gets each event once.
        if (!scrollListeners.listeners.contains(listener)) {
            scrollListeners.listeners.add(listener)
        }
    }

    override fun removeScrollListener(listener: ScrollListener) {
        scrollListeners.listeners.remove(listener)
    }

    override fun scrollToPosition(x: Int, y: Int, animated: Boolean) {
        animateScrollTo(x, y, animated, -1L, null)
    }

    override fun animateUpperLength(y: Float, animated: Boolean) {
        val direction = scrollDirection
        // Only runs when vertical scrolling is possible; the X position is kept at whatever it is
        // when the posted work runs.
        if (direction != 2 && direction != 0) {
            deferredScroll = null
            // The generation is captured before posting, so a newer request or touch before the
            // post runs cancels this one.
            val generation = ++scrollGeneration
            cancelScrollAnimation(false)
            ScrollableView.stopFling(this)
            val destinationY = y.roundToInt()
            post {
                if (generation == scrollGeneration) {
                    val currentX = scrollX
                    val currentY = scrollY
                    // The duration is passed explicitly, so a non-animated call passes 0 and
                    // performScroll jumps directly instead of deriving its own time.
                    performScroll(
                        generation,
                        currentX,
                        destinationY,
                        animated,
                        if (animated) ValueHelper.calculateAnimationTime(abs(destinationY - currentY).toFloat(), 200) else 0L,
                        null
                    )
                }
            }
        }
    }

    override fun scrollToPositionX(x: Float, animated: Boolean) {
        val direction = scrollDirection
        if (direction != 1 && direction != 0) {
            deferredScroll = null
            val generation = ++scrollGeneration
            cancelScrollAnimation(false)
            ScrollableView.stopFling(this)
            val destinationX = x.roundToInt()
            post {
                if (generation == scrollGeneration) {
                    val currentX = scrollX
                    performScroll(
                        generation,
                        destinationX,
                        scrollY,
                        animated,
                        if (animated) ValueHelper.calculateAnimationTime(abs(destinationX - currentX).toFloat(), 200) else 0L,
                        null
                    )
                }
            }
        }
    }

    override fun performFling(velocityX: Int, velocityY: Int) {
        if (!getScrollable()) return
        deferredScroll = null
        scrollGeneration++
        cancelScrollAnimation(false)
        // A fling that is more vertical than horizontal is forwarded to the outer associative
        // container when one is found, and this view does not fling itself.
        if (parentNestedScrollListener != null && abs(velocityY) > abs(velocityX)) {
            val listener = parentNestedScrollListener!!
            val hostView = (listener as UniNativeScrollViewImpl).getHostView()
            if (hostView != null) {
                // 纵向快速滑动交给外层滚动容器处理
                val parentScrollContainer = UniNativeScrollViewImpl.findAssociativeContainer(hostView as ViewContainer)
                if (parentScrollContainer != null) {
                    parentScrollContainer.performFling(velocityX, velocityY)
                    return
                }
            }
        }
        super.performFling(velocityX, velocityY)
    }

    override fun animateScrollBy(dx: Int, dy: Int, animated: Boolean) {
        deferredScroll = null
        val generation = ++scrollGeneration
        cancelScrollAnimation(false)
        post {
            if (generation == scrollGeneration) {
                // The target is computed from the position at the time the post runs, and
                // animateScrollTo starts a further generation of its own.
                animateScrollTo(scrollX + dx, scrollY + dy, animated, -1L) { invalidate() }
            }
        }
    }

    fun performScroll(
        generation: Int,
        x: Int,
        y: Int,
        animated: Boolean,
        duration: Long,
        callback: (() -> Unit)?
    ) {
        if (generation == scrollGeneration) {
            val startX = scrollX
            val startY = scrollY
            // Already at the target: no animation and no scroll-end report, only the callback.
            if (startX == x && startY == y) {
                callback?.invoke()
            } else {
                // Duration is based on the larger axis distance; moving from (0,100) to (50,700)
                // uses 600.
                val distance = max(abs(x - startX), abs(y - startY)).toFloat()
                // An explicit non-negative duration wins, -1 means derive it from distance when
                // animated, and a non-animated request with no duration jumps at once.
                val resolvedDuration = if (duration >= 0L) {
                    duration
                } else if (animated) {
                    ValueHelper.calculateAnimationTime(distance, 200)
                } else {
                    0L
                }
                if (resolvedDuration != 0L) {
                    startScrollAnimation(generation, startX, startY, x, y, resolvedDuration) {
                        // After the animation finishes, a target still beyond laid-out content is
                        // parked instead of being reported; otherwise scroll-end and the callback
                        // follow.
                        if (!deferIfContentPending(generation, x, y, animated, duration, callback, startX, startY)) {
                            fireScrollChanged(startX, startY)
                            callback?.invoke()
                        }
                    }
                    return
                }
                scrollTo(x, y)
                if (!deferIfContentPending(generation, x, y, animated, duration, callback, startX, startY)) {
                    fireScrollChanged(startX, startY)
                    callback?.invoke()
                }
            }
        }
    }

    override fun removeExternalView(view: ExternalView) {
        if (childRects.remove(view) != null) {
            updateContentSize()
        }
    }

    fun startScrollAnimation(
        generation: Int,
        fromX: Int,
        fromY: Int,
        toX: Int,
        toY: Int,
        duration: Long,
        callback: (() -> Unit)?
    ) {
        // The start coordinates are stored in targetX/targetY, which cancelScrollAnimation later
        // compares against.
        targetX = fromX
        targetY = fromY
        val scrollAnimator = ValueAnimator.ofFloat(0.0f, 1.0f)
        scrollAnimator.duration = duration
        val finished = Ref.BooleanRef()
        scrollAnimator.addUpdateListener { animation ->
            val fraction = animation.animatedValue as Float
            // Each frame interpolates linearly from start to end and rounds; from y 100 to 700 at
            // fraction 0.5 the frame is 400. Frames only record a pending position, which
            // computeScroll applies.
            schedulePendingScroll(
                generation,
                ((toX - fromX) * fraction).roundToInt() + fromX,
                ((toY - fromY) * fraction).roundToInt() + fromY,
                null
            )
        }
        // The finish listener receives the shared finished flag, the generation, the final
        // coordinates and the callback.
        scrollAnimator.addListener(ScrollAnimatorListener(finished, this, generation, toX, toY, callback))
        this.animator = scrollAnimator
        scrollAnimator.start()
    }

    fun schedulePendingScroll(generation: Int, x: Int, y: Int, callback: (() -> Unit)?) {
        // Frames from a superseded scroll are dropped, so an old animator that still ticks cannot
        // move the view.
        if (generation != scrollGeneration) {
            return
        }
        pendingScroll = PendingProgrammaticScrollFrame(generation, x, y, callback)
        postInvalidateOnAnimation()
    }

    // 内容尚未布局到目标位置时，延迟等待内容尺寸更新
    fun deferIfContentPending(
        generation: Int,
        x: Int,
        y: Int,
        animated: Boolean,
        duration: Long,
        callback: (() -> Unit)?,
        startX: Int,
        startY: Int
    ): Boolean {
        // Parks the scroll only while it is current and the target lies beyond laid-out content;
        // returning true tells the caller to hold back scroll-end and the callback.
        if (generation == scrollGeneration && isWaitingForContent(x, y)) {
            deferredScroll = PendingProgrammaticScroll(generation, x, y, animated, duration, callback, startX, startY)
            // If no content update makes the target reachable within 120 ms, scroll-end is
            // reported from the original start and the callback runs, provided the same request is
            // still parked.
            postDelayed({
                val deferred = deferredScroll
                if (deferred != null && deferred.generation == generation) {
                    deferredScroll = null
                    fireScrollChanged(deferred.startX, deferred.startY)
                    deferred.callback?.invoke()
                }
            }, 120L)
            return true
        }
        return false
    }

    fun isWaitingForContent(x: Int, y: Int): Boolean {
        val contentSizeForWidth = this.scrollContentSize
        // The expected maximum scroll repeats the content-size rule of updateContentSize: reported
        // size widened by external view bounds and by the viewport, minus the viewport, never
        // below 0.
        val expectedMaxScrollX = if (contentSizeForWidth == null) {
            0
        } else {
            var contentWidth = contentSizeForWidth.width
            for (childRect in this.childRects.values) {
                contentWidth = max(contentWidth, childRect.right)
            }
            val viewportWidth = this.layoutSize?.width ?: if (this.width > 0) this.width else this.measuredWidth
            max(0, (if (viewportWidth > 0) max(contentWidth, viewportWidth) else contentWidth) - viewportWidth)
        }
        val contentSizeForHeight = this.scrollContentSize
        val expectedMaxScrollY = if (contentSizeForHeight == null) {
            0
        } else {
            var contentHeight = contentSizeForHeight.height
            for (childRect in this.childRects.values) {
                contentHeight = max(contentHeight, childRect.bottom)
            }
            val viewportHeight = this.layoutSize?.height ?: if (this.height > 0) this.height else this.measuredHeight
            max(0, (if (viewportHeight > 0) max(contentHeight, viewportHeight) else contentHeight) - viewportHeight)
        }
        // The actual maximum scroll comes from the laid-out first child plus its margins minus the
        // padded viewport.
        val laidOutWidth = if (childCount == 0) {
            0
        } else {
            val child = getChildAt(0)
            val params = child.layoutParams as FrameLayout.LayoutParams
            child.measuredWidth + params.leftMargin + params.rightMargin
        }
        val maxScrollX = max(0, laidOutWidth - (width - paddingLeft - paddingRight))
        val laidOutHeight = if (childCount == 0) {
            0
        } else {
            val child = getChildAt(0)
            val params = child.layoutParams as FrameLayout.LayoutParams
            child.measuredHeight + params.topMargin + params.bottomMargin
        }
        val maxScrollY = max(0, laidOutHeight - (height - paddingTop - paddingBottom))

        val horizontalDirection = scrollDirection
        // Waiting only applies on a scrollable axis whose target exceeds the actual maximum; a
        // target more than max(viewport, 1000) beyond the expected maximum is treated as
        // unreachable, not pending, and otherwise waiting requires the view to sit within 2px of
        // its current maximum.
        val waitingX = if ((horizontalDirection == 2 || horizontalDirection == 3) && x > maxScrollX) {
            // Example: viewport 600, laid-out height 1500 gives maxScrollY 900 and expected height
            // 1200 gives 600; y 2000 exceeds 600 by 1400, over 1000, so not waiting, while y 1200
            // is only 600 over, so it waits if scrollY is within 2 of 900.
            if (x > expectedMaxScrollX &&
                x - expectedMaxScrollX > max(
                    this.layoutSize?.width ?: if (this.width > 0) this.width else this.measuredWidth,
                    1000
                )
            ) {
                false
            } else {
                abs(scrollX - maxScrollX) <= 2
            }
        } else {
            false
        }
        val verticalDirection = scrollDirection
        val waitingY = if ((verticalDirection == 1 || verticalDirection == 3) && y > maxScrollY) {
            if (y > expectedMaxScrollY &&
                y - expectedMaxScrollY > max(
                    this.layoutSize?.height ?: if (this.height > 0) this.height else this.measuredHeight,
                    1000
                )
            ) {
                false
            } else {
                abs(scrollY - maxScrollY) <= 2
            }
        } else {
            false
        }
        return waitingX || waitingY
    }

    override fun animateScrollTo(
        x: Int,
        y: Int,
        animated: Boolean,
        duration: Long,
        callback: (() -> Unit)?
    ) {
        // Every call starts a new generation and stops any running animation and fling before
        // anything else.
        deferredScroll = null
        val generation = ++scrollGeneration
        cancelScrollAnimation(false)
        ScrollableView.stopFling(this)
        val scrollAction: () -> Unit = { performScroll(generation, x, y, animated, duration, callback) }
        val horizontalDirection = scrollDirection
        val xReachable: Boolean
        // Checks whether the target is within the content as currently laid out on each scrollable
        // axis; a target of 0 or less, or on an axis that cannot scroll, always counts as
        // reachable.
        if (horizontalDirection != 1 && horizontalDirection != 0 && x > 0) {
            val laidOutWidth = if (childCount == 0) {
                0
            } else {
                val child = getChildAt(0)
                val params = child.layoutParams as FrameLayout.LayoutParams
                child.measuredWidth + params.leftMargin + params.rightMargin
            }
            xReachable = x <= max(0, laidOutWidth - (width - paddingLeft - paddingRight))
        } else {
            xReachable = true
        }
        var yReachable = true
        val verticalDirection = scrollDirection
        if (verticalDirection != 2 && verticalDirection != 0 && y > 0) {
            val laidOutHeight = if (childCount == 0) {
                0
            } else {
                val child = getChildAt(0)
                val params = child.layoutParams as FrameLayout.LayoutParams
                child.measuredHeight + params.topMargin + params.bottomMargin
            }
            if (y > max(0, laidOutHeight - (height - paddingTop - paddingBottom))) {
                yReachable = false
            }
        }
        // Reachable targets scroll immediately; otherwise the scroll is posted so pending layout
        // can run first, and the captured generation still lets a newer request cancel it.
        if (xReachable && yReachable) {
            scrollAction()
            return
        }
        post { scrollAction() }
    }

    override fun updateExternalView(view: ExternalView) {
        // The view's bounds are shifted by each ancestor's left/top until contentView is reached,
        // giving a rect in content coordinates.
        val bounds = Rect(0, 0, view.measuredWidth, view.measuredHeight)
        var current: View? = view
        while (current != null && current !== contentView) {
            bounds.offset(current.left, current.top)
            current = current.parent as? View
        }
        // If the parent chain never reaches contentView, the view is not inside this container and
        // its entry is removed.
        val rect = if (current !== contentView) null else bounds
        if (rect == null) {
            if (childRects.remove(view) != null) {
                updateContentSize()
            }
        } else if (childRects[view] != rect) {
            childRects[view] = Rect(rect)
            updateContentSize()
        }
    }

    override fun onLayoutChanged(left: Int, top: Int, right: Int, bottom: Int) {
        val insets = this.renderInsets
        if (insets.left != left || insets.top != top || insets.right != right || insets.bottom != bottom) {
            insets.left = left
            insets.top = top
            insets.right = right
            insets.bottom = bottom
        }
        // Padding and content size are re-applied on every call, even when the insets did not
        // change.
        setPadding(insets.left, insets.top, insets.right, insets.bottom)
        updateContentSize()
    }
}
