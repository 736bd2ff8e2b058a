/*
 * Implements an Android container that clips its content for overflow, orders drawing by zIndex,
 * draws render nodes in between real child views, and paints an optional backdrop blur behind
 * itself. insertChildAt keeps a list of NativeViewHost children. drawOrdered turns that list into
 * a cached, sorted entry list, rebuilt only when drawOrderDirty is set, which most mutators set
 * before calling invalidate. Plain Android children are placed inside the content box left after
 * the render insets, either at once by layoutFlatChildren or later by a LayoutTask posted on the
 * animation frame and handled by flushInvalidation. onLayoutChanged supplies the offsets and
 * insets that size that box and translate render nodes.
 */
package io.dcloud.uniappxv.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import io.dcloud.uniappxv.BackdropBlurDrawer
import io.dcloud.uniappxv.BackdropBlurHost
import io.dcloud.uniappxv.BitmapCanvas
import io.dcloud.uniappxv.ChainedComparator
import io.dcloud.uniappxv.ChildDrawOrder
import io.dcloud.uniappxv.IdTieBreakComparator
import io.dcloud.uniappxv.DrawableFinder
import io.dcloud.uniappxv.FlatLayoutHost
import io.dcloud.uniappxv.FlatLayoutState
import io.dcloud.uniappxv.GroupView
import io.dcloud.uniappxv.LayoutListener
import io.dcloud.uniappxv.LayoutTask
import io.dcloud.uniappxv.MixedChildDrawEntry
import io.dcloud.uniappxv.NativeViewHost
import io.dcloud.uniappxv.OffsetLayoutParams
import io.dcloud.uniappxv.OverflowClipHost
import io.dcloud.uniappxv.RenderHost
import io.dcloud.uniappxv.RenderInsetProvider
import io.dcloud.uniappxv.RenderOffsetContainer
import io.dcloud.uniappxv.TieBreakComparator
import io.dcloud.uniappxv.Transformable
import io.dcloud.uniappxv.UniNativeLayout
import io.dcloud.uniappxv.UniTransformSpec
import io.dcloud.uniappxv.ValueComparator
import io.dcloud.uniappxv.ViewContainer
import io.dcloud.uniappxv.ViewHierarchyUtils
import io.dcloud.uniappxv.ViewMatrixUtils
import io.dcloud.uniappxv.ZIndexPair
import io.dcloud.uniappxv.copy
import io.dcloud.uniappxv.ui.scrollview.UniScrollContainer
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.IdentityHashMap

/**
 * 原生容器视图：支持 overflow 裁剪、zIndex 绘制排序、渲染节点混合绘制与背景模糊。
 */
open class OverflowViewGroup(context: Context) : ViewGroup(context), ViewContainer, OverflowClipHost,
    GroupView, Transformable, LayoutListener, RenderHost, RenderInsetProvider,
    FlatLayoutHost, BackdropBlurHost, RenderOffsetContainer {

    /**
     * Scratch map rebuilt by drawOrdered. It maps the Android view of each real-native host to
     * that host's index in children, so such views keep their logical position in the mixed sort.
     */
    @JvmField var viewIndices: IdentityHashMap<View, Int>? = null

    /**
     * Scratch map rebuilt by drawOrdered from each real-native host's view to that host's zIndex.
     * It is consulted only after the nested-host and NativeViewHost lookups give nothing.
     */
    @JvmField var viewZIndices: IdentityHashMap<View, Int>? = null

    /**
     * Scratch map from each drawn or real-native host to its index in children. It is cleared and
     * refilled on every rebuild of the draw order.
     */
    @JvmField var childIndices: IdentityHashMap<NativeViewHost, Int>? = null

    /**
     * Filled by collectNativeViews. It maps views that are direct children of this group but
     * belong to a render-node host to that host's zIndex and order, so they sort together with
     * that host.
     */
    @JvmField var nestedZIndices: IdentityHashMap<View, ZIndexPair>? = null

    /**
     * Weakly held overflow child groups, read and replaced only through the OverflowClipHost
     * accessors.
     */
    @JvmField var weakOverflowChildren: MutableList<WeakReference<ViewGroup>>? = null

    // 是否持有本地 overflow 裁剪引用
    @JvmField var hasLocalOverflowClipRef = false

    /**
     * Set by detachOverflowChild to whether the resolved overflow mode is 0, and read back through
     * getPendingOverflowSync.
     */
    @JvmField var pendingOverflowSync = false

    /**
     * Weak reference to the registered overflow parent. It is only stored here and changed through
     * its setter.
     */
    @JvmField var registeredOverflowParent: WeakReference<ViewGroup>? = null

    /**
     * Weak reference kept next to the registered overflow parent, also only stored and exposed
     * through accessors.
     */
    @JvmField var registeredOverflowAncestorTail: WeakReference<ViewGroup>? = null

    /**
     * Created lazily by setChildZIndex the first time a zIndex is set. It holds the view-to-zIndex
     * map and the computed child order that getChildDrawingOrder returns.
     */
    @JvmField var drawingOrderManager: ChildDrawOrder? = null

    /**
     * Filled on first read by getTransformSpec, so getTransform never returns null. destroy clears
     * it, and the next read creates a fresh spec.
     */
    @JvmField var transformSpec: UniTransformSpec? = null

    // 承接 overflow 裁剪传递的斜切矩阵
    @JvmField var skewMatrix: Matrix? = null

    // 毛玻璃辅助类
    @JvmField var backdropHelper: BackdropBlurDrawer? = null

    /**
     * Edge insets used by clipToRect and changed through setCaptureBounds. Right and bottom are
     * subtracted from width and height, not used as coordinates.
     */
    @JvmField var clipLeft = 0
    @JvmField var clipTop = 0
    @JvmField var clipRight = 0
    @JvmField var clipBottom = 0

    /**
     * Non-negative count of render nodes. Any value above zero sends dispatchDraw through
     * drawOrdered instead of the default child drawing.
     */
    @JvmField var renderNodeCount = 0

    /**
     * Backing list of logical children, created by insertChildAt. children is an unmodifiable view
     * over this same list, so reads through children see every insert and removal.
     */
    @JvmField var mutableChildren: ArrayList<NativeViewHost>? = null

    @JvmField var children: List<NativeViewHost>? = null

    /**
     * The logical parent and the Android parent are stored separately; destroy sets both to null.
     */
    @JvmField var parentView: ViewContainer? = null

    @JvmField var realParentView: ViewGroup? = null

    /**
     * Reported by isAttached. drawOrdered leaves out hosts that report true, so this group never
     * draws them as render nodes.
     */
    @JvmField var fixed: Boolean = false

    /**
     * When true, onViewAdded rewrites the layout of an added OverflowViewGroup child so that it is
     * relative to this group's raw flat layout.
     */
    @JvmField var logicalFlatten: Boolean = false

    /**
     * Layout before flattening adjustments. onViewAdded prefers it over layoutSize as the parent
     * reference position.
     */
    @JvmField var rawFlatLayout: UniNativeLayout? = null

    // 布局尺寸（包含 left/top/width/height）
    @JvmField var layoutSize: UniNativeLayout? = null

    /**
     * Parent left already applied to this view by a parent's logical-flatten step. Int.MIN_VALUE
     * means none yet, and a matching value stops the same shift from being applied twice.
     */
    @JvmField var appliedFlatFallbackParentLeft: Int = Int.MIN_VALUE

    /**
     * Parent top counterpart of appliedFlatFallbackParentLeft, with the same Int.MIN_VALUE
     * meaning.
     */
    @JvmField var appliedFlatFallbackParentTop: Int = Int.MIN_VALUE

    /**
     * This group's own zIndex, read by whoever sorts it. setZIndex only stores it and neither
     * reorders nor invalidates.
     */
    @JvmField var zIndex: Int = 0

    /**
     * Created when the first plain child is added and dropped once its count reaches zero. count
     * gates all flat measuring and layout, and the cached size and offsets let layoutFlatChildren
     * skip unchanged passes.
     */
    @JvmField var flatLayoutState: FlatLayoutState? = null

    /**
     * Deferred relayout for plain children that requested layout. It is created lazily, and
     * cancelInvalidation discards it.
     */
    @JvmField var invalidationTask: LayoutTask? = null

    /**
     * Left and top offsets set by onLayoutChanged. They also serve as the left and top render
     * insets: they shrink the content box and shift where plain children and render nodes are
     * placed.
     */
    @JvmField var childRenderOffsetLeft: Int = 0

    @JvmField var childRenderOffsetTop: Int = 0

    /**
     * Right and bottom insets set by onLayoutChanged. They only shrink the content box and do not
     * move anything.
     */
    @JvmField var renderInsetRight: Int = 0

    @JvmField var renderInsetBottom: Int = 0

    /**
     * Sorted draw list cached by drawOrdered and reused until drawOrderDirty is set again.
     */
    @JvmField var drawEntries: ArrayList<MixedChildDrawEntry>? = null

    // 绘制顺序需要重建
    @JvmField var drawOrderDirty: Boolean = true

    /**
     * Int.MIN_VALUE means unset; setOverflow otherwise stores only 0 or 1.
     */
    @JvmField var overflow: Int = Int.MIN_VALUE

    /**
     * Takes layoutSize height, or measured height when no layoutSize exists, minus the top offset
     * and the bottom inset, floored at 0. Example: height 200, top offset 10, bottom inset 20
     * gives 170; a bottom inset of 250 gives 0.
     */
    private fun getResolvedContentHeight(): Int = ((layoutSize?.height ?: measuredHeight) -
        childRenderOffsetTop - renderInsetBottom).coerceAtLeast(0)

    /**
     * Same calculation as the height, on the horizontal axis with the left offset and right inset.
     */
    private fun getResolvedContentWidth(): Int = ((layoutSize?.width ?: measuredWidth) -
        childRenderOffsetLeft - renderInsetRight).coerceAtLeast(0)

    /**
     * The left and top insets are the child render offsets, so a group with only a child offset
     * still reports insets.
     */
    final override fun hasRenderInsets(): Boolean = getRenderInsetLeft() != 0 || getRenderInsetTop() != 0 ||
        getRenderInsetRight() != 0 || getRenderInsetBottom() != 0

    /**
     * Returns at once unless an overflow sync is needed or overflow content exists. A needed sync
     * first records parent as the overflow parent; existing content then refreshes descendant
     * overflow state starting from this view.
     */
    final override fun attachOverflowChild(parent: ViewGroup) {
        val shouldSync = needsOverflowSync()
        val hasOverflowContent = hasOverflowContent()
        if (!shouldSync && !hasOverflowContent) return
        if (shouldSync) {
            updateOverflowParent(parent)
        }
        if (hasOverflowContent) {
            refreshOverflow()
        }
    }

    /**
     * Releases the blur, unlinks both parents, empties the logical list and drops every sort map.
     * The order is marked dirty so a later draw rebuilds from nothing, and the flat-layout and
     * fallback fields return to their unset values.
     */
    override fun destroy() {
        invalidateBlur()
        setParentView(null)
        setRealParentView(null)
        mutableChildren?.clear()
        children = null
        drawEntries = null
        viewIndices = null
        viewZIndices = null
        childIndices = null
        nestedZIndices = null
        drawOrderDirty = true
        cancelInvalidation()
        flatLayoutState = null
        setRawFlatLayout(null)
        setLogicalFlatten(false)
        setAppliedFlatFallbackParentLeft(Int.MIN_VALUE)
        setAppliedFlatFallbackParentTop(Int.MIN_VALUE)
        transformSpec = null
    }

    /**
     * The overflow clip is saved before children draw and restored in finally, so a throw during
     * child drawing leaves the canvas unclipped. A checkpoint of -1 is not restored.
     */
    public override fun dispatchDraw(canvas: Canvas) {
        super<OverflowClipHost>.applyStaticClip()
        val checkpoint = super<OverflowClipHost>.saveOverflowClip(canvas)
        try {
            if (getRenderNodeCount() > 0) {
                // 存在渲染节点时，按 zIndex 混合绘制原生子视图与渲染节点
                drawOrdered(canvas)
            } else {
                // With no render nodes, the default ViewGroup path draws the children. That path
                // uses getChildDrawingOrder when custom order is enabled.
                super.dispatchDraw(canvas)
            }
        } finally {
            if (checkpoint != -1) {
                canvas.restoreToCount(checkpoint)
            }
        }
    }

    /**
     * Returns without drawing when the canvas is a BitmapCanvas and a blur helper exists, so such
     * bitmaps contain neither this view nor its children. Otherwise skew is applied first, then
     * the blur layer, then the normal draw.
     */
    final override fun draw(canvas: Canvas) {
        if (canvas is BitmapCanvas && backdropHelper != null) return
        // 应用斜切矩阵
        getSkewMatrix()?.let { canvas.concat(it) }
        // 绘制背景模糊 (背景层)
        backdropHelper?.draw(canvas)
        // 绘制视图本身，super.draw 会调用 dispatchDraw 绘制子视图
        super.draw(canvas)
    }

    /**
     * Capture counts as active exactly while this view is attached to a window.
     */
    final override fun isCapturing(): Boolean {
        return isAttachedToWindow
    }

    /**
     * Only scroll containers count as visible overflow children.
     */
    final override fun hasVisibleOverflowChild(child: ViewGroup): Boolean {
        return child is UniScrollContainer
    }

    open fun getAppliedFlatFallbackParentLeft(): Int = appliedFlatFallbackParentLeft

    open fun getAppliedFlatFallbackParentTop(): Int = appliedFlatFallbackParentTop

    /**
     * The blur captures from the host view found by ViewHierarchyUtils, and applyMatrix maps into
     * the same target.
     */
    override fun getBackdropCaptureTarget(): View? {
        return ViewHierarchyUtils.findHostView(this)
    }

    /**
     * Uses the default order unless a manager exists and custom order is enabled. A dirty manager
     * re-sorts once here. An index outside the computed order maps to itself, so a size mismatch
     * cannot throw. Example: order [2,0,1] with drawIndex 1 draws child 0; drawIndex 5 draws child
     * 5.
     */
    public final override fun getChildDrawingOrder(childCount: Int, drawIndex: Int): Int {
        if (drawingOrderManager == null) {
            return super.getChildDrawingOrder(childCount, drawIndex)
        }
        if (!isChildrenDrawingOrderEnabled) {
            return super.getChildDrawingOrder(childCount, drawIndex)
        }
        val manager = drawingOrderManager!!
        if (manager.dirty) {
            manager.updateDrawOrder()
        }
        val childOrder = manager.childOrder
        return if (drawIndex < 0 || drawIndex >= childOrder.size) {
            drawIndex
        } else {
            childOrder[drawIndex]
        }
    }

    open fun getChildRenderOffsetLeft(): Int = childRenderOffsetLeft

    open fun getChildRenderOffsetTop(): Int = childRenderOffsetTop

    override fun getChildren(): List<NativeViewHost>? = children

    open fun getDrawingOrderManager(): ChildDrawOrder? = drawingOrderManager

    override fun getHasLocalOverflowClipRef(): Boolean = hasLocalOverflowClipRef

    override fun getLayoutSize(): UniNativeLayout? = layoutSize

    override fun getOverflow(): Int = overflow

    override fun getParentView(): ViewContainer? = parentView

    override fun getPendingOverflowSync(): Boolean = pendingOverflowSync

    open fun getRawFlatLayout(): UniNativeLayout? = rawFlatLayout

    override fun getRealParentView(): ViewGroup? = realParentView

    override fun getRegisteredOverflowAncestorTail(): WeakReference<ViewGroup>? = registeredOverflowAncestorTail

    override fun getRegisteredOverflowParent(): WeakReference<ViewGroup>? = registeredOverflowParent

    override fun getRenderInsetBottom(): Int = renderInsetBottom

    /**
     * The left and top insets return the same fields as the child render offsets.
     */
    override fun getRenderInsetLeft(): Int = childRenderOffsetLeft

    override fun getRenderInsetRight(): Int = renderInsetRight

    override fun getRenderInsetTop(): Int = childRenderOffsetTop

    override fun getRenderNodeCount(): Int = renderNodeCount

    /**
     * An unset overflow resolves to 1.
     */
    override fun getResolvedOverflow(): Int {
        return if (getOverflow() == Int.MIN_VALUE) 1 else getOverflow()
    }

    override fun getSkewMatrix(): Matrix? = skewMatrix

    override fun getTransform(): UniTransformSpec = getTransformSpec()

    override fun getTransformOrigin(): FloatArray {
        return super<Transformable>.getTransformOrigin()
    }

    /**
     * Creates and stores an empty spec on first access, so later calls return that same instance
     * until destroy.
     */
    override fun getTransformSpec(): UniTransformSpec {
        return transformSpec ?: UniTransformSpec().also {
            transformSpec = it
        }
    }

    override fun getWeakOverflowChildren(): MutableList<WeakReference<ViewGroup>>? = weakOverflowChildren

    override fun getZIndex(): Int = zIndex

    /**
     * Reports the fixed flag, not window attachment; isCapturing is the one that tracks the
     * window.
     */
    final override fun isAttached(): Boolean = fixed

    /**
     * Forces the next dispatch to rebuild the draw entries.
     */
    final override fun clearRenderState() {
        drawOrderDirty = true
        invalidate()
    }

    /**
     * Passes the invalidation up as usual. It then queues children that requested layout and posts
     * the deferred relayout.
     */
    override fun invalidateChildInParent(location: IntArray?, dirty: Rect?): ViewParent? {
        val parent = super.invalidateChildInParent(location, dirty)
        collectLayoutRequestedChildren()
        scheduleInvalidation()
        return parent
    }

    final override fun hasOverflowOverride(): Boolean = getOverflow() != Int.MIN_VALUE

    /**
     * Marks the helper released with radius 0, releases it and drops the reference. The next
     * positive radius in setBackdropBlurRadius builds a new helper.
     */
    final override fun invalidateBlur() {
        backdropHelper?.let {
            it.released = true
            it.blurRadius = 0f
            it.release()
        }
        backdropHelper = null
    }

    /**
     * Starts the descendant overflow refresh from this view itself.
     */
    final override fun refreshOverflow() {
        refreshDescendantOverflow(getImplView())
    }

    /**
     * While detached, requestLayout and collectLayoutRequestedChildren return early and queue
     * nothing. Pending child requests are therefore gathered and posted here, and the blur helper
     * is refreshed before the container's reset2 runs.
     */
    public final override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        collectLayoutRequestedChildren()
        scheduleInvalidation()
        backdropHelper?.refresh()
        super<ViewContainer>.reset2()
    }

    /**
     * Queues only a plain child that uses flat layout and has a pending layout request. The post
     * is skipped while a flush is running (drawDirty), because flushInvalidation gathers new
     * requests itself once it finishes.
     */
    final override fun onDescendantInvalidated(child: View, target: View) {
        super.onDescendantInvalidated(child, target)
        if (!isAttachedToWindow || !isFlatLayoutChild(child) || !child.isLayoutRequested) {
            return
        }
        val task = invalidationTask ?: LayoutTask(this).also { invalidationTask = it }
        val addedViews = task.addedViews ?: Collections.newSetFromMap(
            IdentityHashMap<View, Boolean>()
        ).also { task.addedViews = it }
        addedViews.add(child)
        if (!(invalidationTask?.drawDirty ?: false)) {
            scheduleInvalidation()
        }
    }

    /**
     * The posted task is cancelled first so it cannot run on a detached view. The blur helper is
     * released but kept, so a later attach can refresh it.
     */
    public final override fun onDetachedFromWindow() {
        cancelInvalidation()
        backdropHelper?.release()
        super.onDetachedFromWindow()
        super<ViewContainer>.detach()
    }

    /**
     * Positions only plain children, and only when at least one exists. NativeViewHost children
     * keep whatever bounds they already have.
     */
    public final override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if ((flatLayoutState?.count ?: 0) > 0) {
            layoutFlatChildren()
        }
    }

    /**
     * Plain children are measured with exact specs of the content box. This group's own size comes
     * from layoutSize resolved against the parent's specs, or from the default ViewGroup measure
     * when there is no layoutSize.
     */
    public final override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if ((flatLayoutState?.count ?: 0) > 0) {
            val contentWidth = getResolvedContentWidth()
            val contentHeight = getResolvedContentHeight()
            val widthSpec = MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY)
            val heightSpec = MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY)
            if ((flatLayoutState?.count ?: 0) > 0) {
                for (index in 0 until childCount) {
                    val child = getChildAt(index)
                    if (isNativeChild(child)) {
                        measureChild(child, widthSpec, heightSpec)
                    }
                }
            }
        }
        val size = layoutSize
        if (size != null) {
            // Example: a layoutSize width of 300 under AT_MOST 250 resolves to 250 with the
            // too-small state bit set; under EXACTLY 400 it becomes 400.
            val widthSpec = resolveSizeAndState(size.width, widthMeasureSpec, 0)
            val heightSpec = resolveSizeAndState(size.height, heightMeasureSpec, 0)
            setMeasuredDimension(widthSpec, heightSpec)
            return
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * A NativeViewHost view with a non-zero zIndex is registered, and a stale map entry is cleared
     * when its zIndex is now 0. Plain children are counted into flatLayoutState. Once this group
     * has a valid size, a new plain child is measured and placed at once instead of waiting for
     * the next layout pass.
     */
    final override fun onViewAdded(child: View?) {
        if (child is NativeViewHost) {
            val childZIndex = child.getZIndex()
            if (childZIndex != 0) {
                setChildZIndex(child, childZIndex)
            } else {
                drawingOrderManager?.let {
                    if (it.viewIndexMap.value?.containsKey(child) == true) {
                        setChildZIndex(child, 0)
                    }
                }
            }
        }
        val isNativeChild = isNativeChild(child)
        // Adding a view changes the child index list, so the manager must recompute its order
        // before the next custom-ordered draw.
        if (drawingOrderManager != null && isChildrenDrawingOrderEnabled) {
            drawingOrderManager?.dirty = true
        }
        if (isNativeChild) {
            val state = flatLayoutState ?: FlatLayoutState().also { flatLayoutState = it }
            if (isNativeChild) {
                state.count++
                state.dirty = true
            }
        }
        super.onViewAdded(child)
        drawOrderDirty = true
        invalidate()

        // Example: a 300x200 group with left offset 10 and right inset 0 measures the new child
        // against exactly 290 wide.
        if (isNativeChild && child != null && hasValidSize() && isNativeChild(child) && hasValidSize()) {
            val contentWidth = getResolvedContentWidth()
            val contentHeight = getResolvedContentHeight()
            measureAndLayoutChild(
                child = child,
                widthSpec = MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                heightSpec = MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY)
            )
        }
        // For an added OverflowViewGroup child, the new left works out to the child's layout left
        // minus this group's raw left. Example: child layout left 50, child raw left 50, parent
        // raw left 30 gives 50 + (50 - 30) - 50 = 20. Top follows the same rule.
        if (logicalFlatten) {
            val nativeChild = child as? NativeViewHost
            if (nativeChild != null) {
                val logicalFlattenAwareHost = nativeChild as? FlatLayoutHost
                if (logicalFlattenAwareHost != null) {
                    val fallbackHost = logicalFlattenAwareHost as OverflowViewGroup
                    val childFlatLayout =
                        fallbackHost.getRawFlatLayout() ?: return
                    val parentFlatLayout = getRawFlatLayout() ?: layoutSize ?: return
                    // The recorded parent position lets the shift apply once per parent position,
                    // so re-adding the child under an unchanged parent leaves its layout alone.
                    if (fallbackHost.getAppliedFlatFallbackParentLeft() == parentFlatLayout.left &&
                        fallbackHost.getAppliedFlatFallbackParentTop() == parentFlatLayout.top
                    ) {
                        return
                    }
                    val rawLayoutSize = nativeChild.getLayoutSize() ?: childFlatLayout
                    val nextLeft = rawLayoutSize.left + (childFlatLayout.left - parentFlatLayout.left) - childFlatLayout.left
                    val nextTop = rawLayoutSize.top + (childFlatLayout.top - parentFlatLayout.top) - childFlatLayout.top
                    val nextLayout = rawLayoutSize.copy(left = nextLeft, top = nextTop)
                    fallbackHost.setAppliedFlatFallbackParentLeft(parentFlatLayout.left)
                    fallbackHost.setAppliedFlatFallbackParentTop(parentFlatLayout.top)
                    // setLayoutSize is called only on a real change, because it always relayouts
                    // and may remeasure children.
                    if (rawLayoutSize != nextLayout) {
                        nativeChild.setLayoutSize(nextLayout)
                    }
                }
            }
        }
    }

    /**
     * Drops the view's zIndex entry and passes the remaining map size on, so custom order can
     * switch off. For plain children it lowers the count, never below 0. It cancels the deferred
     * relayout when none remain, or else removes only this child from the queue.
     */
    final override fun onViewRemoved(child: View?) {
        val isNativeChild = isNativeChild(child)
        val state = flatLayoutState
        if (drawingOrderManager != null && isChildrenDrawingOrderEnabled) {
            val manager = drawingOrderManager
            if (manager != null && child != null) {
                if (manager.viewIndexMap.value.remove(child) != null) {
                    manager.orderListener.setDrawingOrderEnabled(manager.viewIndexMap.value.size)
                }
                manager.dirty = true
            }
        }
        if (isNativeChild && state != null) {
            state.count = (state.count - 1).coerceAtLeast(0)
            val remaining = state.count
            state.dirty = true
            if (remaining <= 0) {
                cancelInvalidation()
            } else if (child != null) {
                invalidationTask?.addedViews?.remove(child)
            }
        }
        super.onViewRemoved(child)
        // The state object is dropped after super runs, once no plain children are left.
        if (state != null && state.count <= 0) {
            flatLayoutState = null
        }
        drawOrderDirty = true
        invalidate()
    }

    /**
     * Both visibility callbacks keep the platform behavior and then forward the change to the
     * container logic.
     */
    public final override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        super<ViewContainer>.onHostVisibilityChanged(changedView, visibility)
    }

    public final override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        super<ViewContainer>.onHostWindowVisibilityChanged(visibility)
    }

    /**
     * Adds to the lazily created task every flat-layout child with a pending layout request. It
     * posts nothing itself; callers follow up with scheduleInvalidation. The set compares by
     * identity, so a view queued twice is stored once.
     */
    fun collectLayoutRequestedChildren() {
        if (!isAttachedToWindow || (flatLayoutState?.count ?: 0) <= 0) return
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            if (!isFlatLayoutChild(child) || !child.isLayoutRequested) continue
            val task = invalidationTask ?: LayoutTask(this).also { invalidationTask = it }
            val addedViews = task.addedViews
                ?: Collections.newSetFromMap(IdentityHashMap<View, Boolean>()).also {
                    task.addedViews = it
                }
            addedViews.add(child)
        }
    }

    /**
     * Besides the normal request, queues children that requested layout and posts the deferred
     * pass, unless a flush is running right now.
     */
    final override fun requestLayout() {
        super.requestLayout()
        if (!isAttachedToWindow || (flatLayoutState?.count ?: 0) <= 0) return
        collectLayoutRequestedChildren()
        if (!(invalidationTask?.drawDirty ?: false)) {
            scheduleInvalidation()
        }
    }

    /**
     * Prefers layoutSize over the measured size. A width or height of zero or less turns off eager
     * layout of plain children.
     */
    fun hasValidSize(): Boolean {
        val width = layoutSize?.width ?: measuredWidth
        val height = layoutSize?.height ?: measuredHeight
        return width > 0 && height > 0
    }

    override fun setActiveOverflowTouchTarget(target: ViewGroup?) {
        super<OverflowClipHost>.setActiveOverflowTouchTarget(target)
    }

    open fun setAppliedFlatFallbackParentLeft(appliedFlatFallbackParentLeft: Int) {
        this.appliedFlatFallbackParentLeft = appliedFlatFallbackParentLeft
    }

    open fun setAppliedFlatFallbackParentTop(appliedFlatFallbackParentTop: Int) {
        this.appliedFlatFallbackParentTop = appliedFlatFallbackParentTop
    }

    /**
     * A radius of zero or less tears the helper down completely. Otherwise the helper is created
     * if needed and reconfigured only when the radius changed or it was released. Listeners move
     * to a new capture target or are reattached to the same one, and an update is scheduled.
     */
    override fun setBackdropBlurRadius(backdropBlurRadius: Float) {
        if (backdropBlurRadius <= 0f) {
            invalidateBlur()
            invalidate()
            return
        }
        val helper = backdropHelper ?: BackdropBlurDrawer(this).also {
            backdropHelper = it
        }
        val targetRadius = backdropBlurRadius.coerceAtLeast(0f)
        // 仅当半径发生变化时才更新，或者当状态从已释放恢复时
        if (helper.blurRadius != targetRadius || helper.released) {
            helper.blurRadius = targetRadius
            // 处理开启/关闭逻辑
            if (targetRadius == 0f) {
                helper.release()
                (helper.host as BackdropBlurHost).release()
            } else {
                helper.released = false // 如果之前有标记释放但没销毁，这里可以恢复
                val newTarget = (helper.host as BackdropBlurHost).getBackdropCaptureTarget()
                if (helper.targetView !== newTarget) {
                    // 捕获目标变化，重新绑定
                    helper.detachListeners()
                    helper.targetView = newTarget
                    helper.attachListeners()
                } else {
                    // 目标未变，重新挂载监听
                    helper.attachListeners()
                }
                helper.scheduleUpdate()
            }
        }
        // 已附加到窗口时立即刷新
        if (isAttachedToWindow) {
            helper.refresh()
        }
    }

    override fun setFixed(fixed: Boolean) {
        this.fixed = fixed
    }

    override fun setHasLocalOverflowClipRef(hasLocalOverflowClipRef: Boolean) {
        this.hasLocalOverflowClipRef = hasLocalOverflowClipRef
    }

    /**
     * Always lays this view out at the new bounds. Only a size change updates the measured
     * dimension, using an unspecified spec that keeps width and height as given, and remeasures
     * plain children. Example: moving from (0,0,100x50) to (10,0,100x50) relays out this view and
     * reschedules the blur without touching children.
     */
    override fun setLayoutSize(size: UniNativeLayout) {
        val old = layoutSize
        val sizeChanged = old == null || size.height != old.height || size.width != old.width
        val offsetChanged = old == null || size.left != old.left || size.top != old.top

        layoutSize = size
        if (sizeChanged) {
            flatLayoutState?.dirty = true
            val widthSpec = resolveSizeAndState(size.width, MeasureSpec.UNSPECIFIED, 0)
            val heightSpec = resolveSizeAndState(size.height, MeasureSpec.UNSPECIFIED, 0)
            setMeasuredDimension(widthSpec, heightSpec)
        }
        layout(size.left, size.top, size.left + size.width, size.top + size.height)
        if (sizeChanged) {
            layoutFlatChildren()
        }
        if (sizeChanged || offsetChanged) {
            backdropHelper?.scheduleUpdate()
        }
    }

    open fun setLogicalFlatten(logicalFlatten: Boolean) {
        this.logicalFlatten = logicalFlatten
    }

    /**
     * Normalizes the value: any non-zero value becomes 1, and Int.MIN_VALUE stays unset. Example:
     * 5 and 1 both store 1, so switching between them does not reapply the overflow mode.
     */
    override fun setOverflow(overflow: Int) {
        val resolved = if (overflow == Int.MIN_VALUE) Int.MIN_VALUE else if (overflow != 0) 1 else 0
        if (this.overflow == resolved) return
        this.overflow = resolved
        applyOverflowMode(resolved)
    }

    override fun setParentView(parentView: ViewContainer?) {
        this.parentView = parentView
    }

    override fun setPendingOverflowSync(pendingOverflowSync: Boolean) {
        this.pendingOverflowSync = pendingOverflowSync
    }

    open fun setRawFlatLayout(rawFlatLayout: UniNativeLayout?) {
        this.rawFlatLayout = rawFlatLayout
    }

    override fun setRealParentView(realParentView: ViewGroup?) {
        this.realParentView = realParentView
    }

    override fun setRegisteredOverflowAncestorTail(registeredOverflowAncestorTail: WeakReference<ViewGroup>?) {
        this.registeredOverflowAncestorTail = registeredOverflowAncestorTail
    }

    override fun setRegisteredOverflowParent(registeredOverflowParent: WeakReference<ViewGroup>?) {
        this.registeredOverflowParent = registeredOverflowParent
    }

    /**
     * Negative counts are stored as 0. A real change marks the draw order dirty, because
     * drawOrdered is used only while the count is positive.
     */
    override fun setRenderNodeCount(renderNodeCount: Int) {
        if (this.renderNodeCount == renderNodeCount) return
        this.renderNodeCount = renderNodeCount.coerceAtLeast(0)
        drawOrderDirty = true
        invalidate()
    }

    override fun setSkewMatrix(matrix: Matrix?) {
        skewMatrix = matrix
    }

    /**
     * The transform and its origin change where this view sits relative to the capture target, so
     * both setters reschedule the blur update as well as redrawing.
     */
    override fun setTransform(transform: UniTransformSpec) {
        super<Transformable>.setTransform(transform)
        backdropHelper?.scheduleUpdate()
        invalidate()
    }

    override fun setTransformOrigin(origin: FloatArray) {
        super<Transformable>.setTransformOrigin(origin)
        backdropHelper?.scheduleUpdate()
        invalidate()
    }

    override fun setTransformSpec(transformSpec: UniTransformSpec) {
        this.transformSpec = transformSpec
    }

    override fun setWeakOverflowChildren(weakOverflowChildren: MutableList<WeakReference<ViewGroup>>?) {
        this.weakOverflowChildren = weakOverflowChildren
    }

    override fun setZIndex(zIndex: Int) {
        this.zIndex = zIndex
    }

    /**
     * Posts the task at most once, since layoutDirty stays true until flushInvalidation clears it.
     * Nothing is posted while detached, without a task, or when no views are queued.
     */
    fun scheduleInvalidation() {
        val task = invalidationTask ?: return
        if (!isAttachedToWindow || task.layoutDirty) return
        val pendingViews = task.addedViews
        if (pendingViews.isNullOrEmpty()) return
        task.layoutDirty = true
        postOnAnimation(task)
    }

    /**
     * Removes the posted task, resets every flag and set, and discards the task, so the next
     * request starts from a fresh LayoutTask.
     */
    fun cancelInvalidation() {
        val task = invalidationTask ?: return
        removeCallbacks(task)
        task.addedViews = null
        task.removedViews = null
        task.layoutDirty = false
        task.drawDirty = false
        task.pendingCount = 0
        invalidationTask = null
    }

    /**
     * Returns early unless the state is dirty or the content size or offsets differ from the
     * cached values. It then records the new values and measures and places every plain child.
     * Example: a second call with nothing changed stops right after the comparison.
     */
    fun layoutFlatChildren() {
        val state = flatLayoutState ?: return
        if (state.count <= 0 || !hasValidSize()) return
        val contentWidth = getResolvedContentWidth()
        val contentHeight = getResolvedContentHeight()
        val sizeChanged = state.cachedWidth != contentWidth || state.cachedHeight != contentHeight
        val offsetChanged = state.cachedOffsetLeft != childRenderOffsetLeft ||
            state.cachedOffsetTop != childRenderOffsetTop
        if (!state.dirty && !sizeChanged && !offsetChanged) return
        state.dirty = false
        state.cachedWidth = contentWidth
        state.cachedHeight = contentHeight
        state.cachedOffsetLeft = childRenderOffsetLeft
        state.cachedOffsetTop = childRenderOffsetTop
        val widthSpec = MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY)
        val heightSpec = MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY)
        if ((flatLayoutState?.count ?: 0) > 0) {
            for (index in 0 until childCount) {
                val child = getChildAt(index)
                if (isNativeChild(child)) {
                    measureAndLayoutChild(child, widthSpec, heightSpec)
                }
            }
        }
    }

    /**
     * Release here only requests a redraw.
     */
    final override fun release() {
        invalidate()
    }

    /**
     * After the parent link is cleared, a sync is marked pending only when the resolved overflow
     * mode is 0.
     */
    final override fun detachOverflowChild(group: ViewGroup) {
        clearOverflowParent(group)
        setPendingOverflowSync(getResolvedOverflow() == 0)
    }

    /**
     * Removes the host from the logical list and reports whether it was there. Only an actual
     * removal marks the draw order dirty.
     */
    final override fun hasChild(child: NativeViewHost): Boolean {
        val removed = mutableChildren?.remove(child) == true
        if (removed) {
            drawOrderDirty = true
            invalidate()
        }
        return removed
    }

    /**
     * Rebuilds the cached entry list only when drawOrderDirty is set, then draws each entry in
     * list order. Render-node hosts and real child views share one sorted list, so a render node
     * can be drawn between two Android views.
     */
    fun drawOrdered(canvas: Canvas) {
        if (drawOrderDirty) {
            val children: List<NativeViewHost> = getChildren() ?: emptyList()
            val entries = drawEntries ?: ArrayList<MixedChildDrawEntry>().also { drawEntries = it }
            entries.clear()
            if (childCount == 0) {
                // 没有原生子视图时，只对渲染节点排序
                children.forEachIndexed { index, child ->
                    if (!child.isRealNativeView() && !child.isAttached()) {
                        entries.add(MixedChildDrawEntry(child.getZIndex(), index, 0, -1, null, child))
                    }
                }
                // Sorting runs only when some listed host has a non-zero zIndex, including hosts
                // that got no entry. Otherwise the entries are already in list order.
                for (index in children.indices) {
                    if (children[index].getZIndex() != 0) {
                        if (entries.size > 1) {
                            entries.sortWith(TieBreakComparator(ChainedComparator(IdTieBreakComparator(ValueComparator()))))
                        }
                        break
                    }
                }
            } else {
                // 原生子视图与渲染节点混合排序
                val viewIndexMap = viewIndices ?: IdentityHashMap<View, Int>().also { viewIndices = it }
                val viewZIndexMap = viewZIndices ?: IdentityHashMap<View, Int>().also { viewZIndices = it }
                val childIndexMap = childIndices ?: IdentityHashMap<NativeViewHost, Int>().also { childIndices = it }
                val nestedMap = nestedZIndices ?: IdentityHashMap<View, ZIndexPair>().also { nestedZIndices = it }
                viewIndexMap.clear()
                viewZIndexMap.clear()
                childIndexMap.clear()
                nestedMap.clear()
                // Real-native hosts get no entry here; their views are entered in the loop below.
                // Render-node hosts get an entry and tag the views they own.
                children.forEachIndexed { index, child ->
                    if (!child.isAttached() || child.isRealNativeView()) {
                        childIndexMap[child] = index
                        if (child.isRealNativeView()) {
                            val view = child.getAndroidView()
                            if (view != null) {
                                viewIndexMap[view] = index
                                viewZIndexMap[view] = child.getZIndex()
                            }
                        } else {
                            collectNativeViews(child, ZIndexPair(child.getZIndex(), index), nestedMap)
                            entries.add(MixedChildDrawEntry(child.getZIndex(), index, 0, -1, null, child))
                        }
                    }
                }
                // Each real child view gets one entry. Its zIndex comes from an owning render-node
                // host, the view itself, its listed host, the manager map, else 0. Its order is
                // the host's index, or children.size plus its view index. Example: with 3 listed
                // hosts, an unlisted view at index 1 gets order 4.
                for (index in 0 until childCount) {
                    val view = getChildAt(index)
                    val pair = nestedMap[view]
                    val childZIndex = pair?.zIndex
                        ?: (view as? NativeViewHost)?.getZIndex()
                        ?: viewZIndexMap[view]
                        ?: drawingOrderManager?.viewIndexMap?.value?.get(view)
                        ?: 0
                    val order = pair?.order ?: viewIndexMap[view] ?: (children.size + index)
                    val nested = if (pair != null) 1 else 0
                    entries.add(MixedChildDrawEntry(childZIndex, order, nested, index, view, null))
                }
                if (entries.size > 1) {
                    entries.sortWith(TieBreakComparator(ChainedComparator(IdTieBreakComparator(ValueComparator()))))
                }
            }
            drawOrderDirty = false
        }
        // Each render node is translated to its layout position plus the child offsets inside a
        // save and restore, so the translation never reaches the next entry. Example: left 40 with
        // offset 10 gives dx 50. Views draw through drawChild with one shared drawing time.
        val drawTime = getDrawingTime()
        drawEntries?.forEach { entry ->
            val host = entry.virtualView
            if (host != null) {
                if (host.isAttached()) return@forEach
                val layout = host.getLayoutSize() ?: return@forEach
                val dx = (layout.left + childRenderOffsetLeft).toFloat()
                val dy = (layout.top + childRenderOffsetTop).toFloat()
                val save = canvas.save()
                canvas.translate(dx, dy)
                try {
                    host.drawNode(canvas)
                } finally {
                    canvas.restoreToCount(save)
                }
                return@forEach
            }
            entry.androidView?.let { drawChild(canvas, it, drawTime) }
        }
    }

    /**
     * The index argument is stored as the view's zIndex. Non-zero values go into the manager's map
     * and zero removes the entry, so the map holds only views that need reordering. Its size is
     * passed to the manager's orderListener, which turns custom order on or off.
     */
    override fun setChildZIndex(view: View?, index: Int) {
        if (drawingOrderManager == null) {
            drawingOrderManager = ChildDrawOrder(this, this)
        }
        val previous = if (view != null) {
            drawingOrderManager?.viewIndexMap?.value?.get(view) ?: 0
        } else {
            0
        }
        val manager = drawingOrderManager
        if (manager != null && view != null) {
            val current = manager.viewIndexMap.value[view] ?: 0
            if (index != current) {
                val map = manager.viewIndexMap.value
                if (index != 0) {
                    map[view] = index
                } else {
                    map.remove(view)
                }
                manager.orderListener.setDrawingOrderEnabled(map.size)
                manager.dirty = true
                manager.parentGroup.invalidate()
            }
        }
        // The mixed draw list is marked dirty only when the stored value actually changed.
        if (view != null && previous != index) {
            drawOrderDirty = true
            invalidate()
        }
    }

    /**
     * Uses a plain post, so the task runs on the next message-loop turn and not at a specific
     * draw.
     */
    final override fun postOnDraw(task: Runnable): Boolean {
        return post(task)
    }

    /**
     * The clip and capture bounds are updated only on change, and only a change reschedules the
     * blur.
     */
    final override fun setCaptureBounds(left: Int, top: Int, right: Int, bottom: Int) {
        if (clipLeft != left || clipTop != top || clipRight != right || clipBottom != bottom) {
            clipLeft = left
            clipTop = top
            clipRight = right
            clipBottom = bottom
            backdropHelper?.scheduleUpdate()
        }
    }

    /**
     * Remeasures each queued view against the current content box but keeps its left and top, so
     * only its size changes. Views that now have another parent, no longer use flat layout, or
     * have no pending request are skipped.
     */
    fun remeasureRequested(requested: Set<View>) {
        val contentWidth = getResolvedContentWidth()
        val contentHeight = getResolvedContentHeight()
        val widthSpec = MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY)
        val heightSpec = MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY)
        for (child in requested) {
            if (child.parent !== this || !isFlatLayoutChild(child) || !child.isLayoutRequested) {
                continue
            }
            measureChild(child, widthSpec, heightSpec)
            val left = child.left
            val top = child.top
            child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
        }
    }

    /**
     * When the offsets move, the placed native views of every logical child shift by the delta
     * through ViewContainer.offsetNativeViews, and plain children are laid out again. Example:
     * left 0→12 with top unchanged shifts by (12,0). A change to only the right or bottom inset
     * skips the shift.
     */
    final override fun onLayoutChanged(left: Int, top: Int, right: Int, bottom: Int) {
        val oldLeft = childRenderOffsetLeft
        if (oldLeft != left || childRenderOffsetTop != top ||
            renderInsetRight != right || renderInsetBottom != bottom
        ) {
            val deltaX = left - oldLeft
            val deltaY = top - childRenderOffsetTop
            childRenderOffsetLeft = left
            childRenderOffsetTop = top
            renderInsetRight = right
            renderInsetBottom = bottom
            flatLayoutState?.dirty = true
            if (deltaX != 0 || deltaY != 0) {
                val owner = getAndroidView()
                if (owner != null) {
                    getChildren()?.forEach { child ->
                        ViewContainer.offsetNativeViews(child, owner, deltaX, deltaY)
                    }
                }
            }
            if ((flatLayoutState?.count ?: 0) > 0 && hasValidSize()) {
                layoutFlatChildren()
            }
            if (getRenderNodeCount() > 0) {
                invalidate()
            }
        }
    }

    /**
     * Pinned OffsetLayoutParams use only their own left and top. Unpinned ones add the render
     * offset, and other params place the child at the offset itself. layout runs only when the
     * bounds differ. Example: offset 10 with params left 5 gives 15 unpinned and 5 pinned.
     */
    fun measureAndLayoutChild(child: View, widthSpec: Int, heightSpec: Int) {
        if (!isNativeChild(child)) return
        measureChild(child, widthSpec, heightSpec)
        val childLayoutParams = child.layoutParams
        val left = if (childLayoutParams is OffsetLayoutParams) {
            childRenderOffsetLeft * (if (childLayoutParams.pinned) 0 else 1) + childLayoutParams.left
        } else {
            childRenderOffsetLeft
        }
        val childLayoutParams2 = child.layoutParams
        val top = if (childLayoutParams2 is OffsetLayoutParams) {
            childRenderOffsetTop * (if (childLayoutParams2.pinned) 0 else 1) + childLayoutParams2.top
        } else {
            childRenderOffsetTop
        }
        val right = left + child.measuredWidth
        val bottom = top + child.measuredHeight
        if (child.left != left || child.top != top || child.right != right || child.bottom != bottom) {
            child.layout(left, top, right, bottom)
        }
    }

    /**
     * Example: in a list of size 3, an index of -1 or 4 appends at the end. A real native view's
     * non-zero zIndex is registered for its view, and a stale map entry is cleared when that
     * zIndex is now 0.
     */
    final override fun insertChildAt(child: NativeViewHost, index: Int) {
        if (mutableChildren == null) {
            val list = ArrayList<NativeViewHost>()
            mutableChildren = list
            children = Collections.unmodifiableList(list)
        }
        val list = mutableChildren ?: return
        if (index in 0..list.size) {
            list.add(index, child)
        } else {
            list.add(child)
        }
        if (child.isRealNativeView()) {
            val view = child.getAndroidView()
            val childZIndex = child.getZIndex()
            if (view != null) {
                if (childZIndex != 0) {
                    setChildZIndex(view, index = childZIndex)
                } else {
                    drawingOrderManager?.let {
                        if (it.viewIndexMap.value?.containsKey(view) == true) {
                            setChildZIndex(view, index = 0)
                        }
                    }
                }
            }
        }
        drawOrderDirty = true
        invalidate()
    }

    /**
     * Walks a render-node host recursively and tags with the host's pair each real view found that
     * is a direct child of this group. Attached hosts and their whole subtrees are skipped, and
     * views with another parent are ignored.
     */
    fun collectNativeViews(
        child: NativeViewHost, zIndexPair: ZIndexPair, out: IdentityHashMap<View, ZIndexPair>
    ) {
        when {
            child.isAttached() -> Unit
            child.isRealNativeView() -> {
                val view = child.getAndroidView()
                if (view == null || view.parent !== this) return
                out[view] = zIndexPair
            }

            else -> when (child) {
                is ViewContainer -> child.getChildren()?.forEach {
                    collectNativeViews(it, zIndexPair, out)
                }
            }
        }
    }

    /**
     * Custom drawing order is on exactly while at least one view holds a non-zero zIndex entry.
     */
    fun setDrawingOrderEnabled(count: Int) {
        isChildrenDrawingOrderEnabled = count > 0
    }

    /**
     * Example: a 100x80 view with insets 10,5,20,15 gives the rect (10,5,80,65) and true. The
     * result is false when the insets leave no area.
     */
    final override fun clipToRect(clipRect: RectF): Boolean {
        val right = width - clipRight
        val bottom = height - clipBottom
        clipRect.set(clipLeft.toFloat(), clipTop.toFloat(), right.toFloat(), bottom.toFloat())
        return right > clipLeft && bottom > clipTop
    }

    // 计算当前视图相对捕获目标的变换矩阵，并叠加斜切矩阵
    final override fun applyMatrix(matrix: Matrix): Boolean {
        // Returns false without a capture target or when either view is detached from a window.
        // Skew is pre-concatenated, so it applies in this view's local space before the mapping to
        // the ancestor.
        val host = getBackdropCaptureTarget() ?: return false
        if (!isAttachedToWindow || !host.isAttachedToWindow) return false
        matrix.reset()
        val attached = ViewMatrixUtils.transformToAncestor(this, host, matrix)
        if (!attached) return false
        getSkewMatrix()?.let { matrix.preConcat(it) }
        return true
    }

    /**
     * Copies radii from the background's drawable. When there is no such drawable, it zeroes the
     * array and returns false.
     */
    final override fun applyColorValues(values: FloatArray): Boolean {
        val drawable = DrawableFinder.findUniDrawable(background)
        return if (drawable == null) {
            values.fill(0f)
            false
        } else {
            drawable.fillRadii(values)
        }
    }

    /**
     * Only removes pending posts of task; it posts nothing.
     */
    final override fun post2(task: Runnable) {
        removeCallbacks(task)
    }

    /**
     * This view is a real Android view, so drawOrdered draws it through drawChild and never calls
     * this.
     */
    final override fun drawNode(canvas: Canvas) {}

    override fun getAndroidView(): ViewGroup? = this

    override fun getImplView(): ViewGroup = this

    final override fun isRealNativeView(): Boolean = true

    final override fun onFinished() {}

    companion object {
        @JvmStatic
        fun isNativeChild(child: View?): Boolean {
            return child != null && child !is NativeViewHost
        }

        @JvmStatic
        fun isFlatLayoutChild(child: View?): Boolean {
            if (!isNativeChild(child)) return false
            val params = child?.layoutParams as? OffsetLayoutParams
            return params != null && params.sizeLocked
        }

        /**
         * Runs one deferred pass. Queued views move into the second set, drawDirty blocks nested
         * reposts, the views are remeasured, and the set is cleared in finally. New requests
         * gathered afterwards are reposted at most twice in a row; the third consecutive round
         * drops them and resets the counter, so views that keep requesting layout cannot loop
         * forever.
         */
        @JvmStatic
        fun flushInvalidation(host: OverflowViewGroup, task: LayoutTask) {
            // 本轮任务已开始执行，允许重新投递
            task.layoutDirty = false
            if (!host.isAttachedToWindow || (host.flatLayoutState?.count ?: 0) <= 0 || !host.hasValidSize()) {
                return
            }
            val added = task.addedViews
            if (added.isNullOrEmpty()) {
                task.pendingCount = 0
                return
            }
            // removedViews is reused as the working set, so views queued during remeasuring land
            // in addedViews and are not lost.
            var requested = task.removedViews
            if (requested == null) {
                requested = Collections.newSetFromMap(IdentityHashMap<View, Boolean>())
                task.removedViews = requested
            }
            requested.clear()
            requested.addAll(added)
            added.clear()
            // 处理期间不再投递新任务
            task.drawDirty = true
            try {
                host.remeasureRequested(requested)
            } finally {
                requested.clear()
                task.drawDirty = false
            }
            // Remeasuring can detach the host, and then the whole task is cancelled rather than
            // reposted.
            if (!host.isAttachedToWindow) {
                host.cancelInvalidation()
                return
            }
            host.collectLayoutRequestedChildren()
            if (!task.addedViews.isNullOrEmpty()) {
                if (++task.pendingCount < 3) {
                    host.scheduleInvalidation()
                } else {
                    task.addedViews?.clear()
                    task.pendingCount = 0
                }
            } else {
                task.pendingCount = 0
            }
        }
    }
}
