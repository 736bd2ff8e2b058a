/*
 * Hosts layer nodes inside an OverflowViewGroup and draws them in zIndex order, with each layer's
 * real Android views drawn right after that layer instead of in the normal child pass. addLayer
 * and reparent move a node's native views under a target ViewGroup by walking ViewContainer
 * children, and rebuild the identity set of those views. dispatchDraw rebuilds that set every
 * frame, skips its views during super.dispatchDraw through nativeOverlayActive, then paints each
 * layer and its views. Both invalidate overrides mark backdropCaptureCoordinator dirty, as do
 * addLayer and a reparent that removes a layer.
 */
package io.dcloud.uniappxv

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent

import androidx.core.view.children

import java.util.Collections
import java.util.IdentityHashMap

import io.dcloud.uniappxv.ui.OverflowViewGroup

class ZOrderedContainerView(context: Context, val page: UniPageImpl2) : OverflowViewGroup(context) {

    companion object {
        /**
         * 递归收集子树中所有真正的原生 Android View，包括非原生 [ViewContainer] 包裹的那些。
         */
        private fun collectNativeViews(node: NativeViewHost, out: MutableSet<View>, stopAt: NativeViewHost) {
            // The starting node is always walked; any other node reporting isAttached ends its
            // branch, and nodes that are neither native nor ViewContainer add nothing.
            if (node !== stopAt && node.isAttached) return
            if (node.isRealNativeView) {
                val view = node.androidView
                if (view != null) out.add(view)
            } else if (node is ViewContainer) {
                val children = node.children
                if (children != null) {
                    for (child in children) collectNativeViews(child, out, stopAt)
                }
            }
        }

        /**
         * 将 [node] 子树中所有真正的原生子 View 移到 [parent] 下；[parent] 为 null 时只从原父 View 移除。
         */
        private fun attachToGroup(node: NativeViewHost, parent: ViewGroup?, stopAt: NativeViewHost) {
            if (node !== stopAt && node.isAttached) return
            if (node.isRealNativeView) {
                val view = node.androidView ?: return
                val oldParent = view.parent as? ViewGroup
                // Already under the target: only the recorded parent is updated, so the view keeps
                // its position and its z index is not re-applied.
                if (oldParent === parent) {
                    node.realParentView = parent
                    return
                }
                // Overflow bookkeeping is detached from the old parent before removeView, and
                // attached to the new one only after addView.
                oldParent?.run {
                    (node as? OverflowClipHost)?.detachOverflowChild(this)
                    removeView(view)
                }
                // A null parent only detaches, leaving the view with no Android parent.
                if (parent == null) {
                    node.realParentView = null
                    return
                }
                parent.addView(view)
                (node as? OverflowClipHost)?.attachOverflowChild(parent)
                node.realParentView = parent
                (parent as? GroupView)?.setChildZIndex(view, node.zIndex)
                return
            }
            (node as? ViewContainer)?.children?.forEach { child ->
                attachToGroup(child, parent, stopAt)
            }
        }
    }

    /** super.dispatchDraw 期间 [nativeViews] 非空时为 true，供 [drawChild] 跳过这些原生 View。 */
    private var nativeOverlayActive = false

    /** 背景捕获协调器；本容器内容变化时通过 markDirty 使其失效。 */
    internal val backdropCaptureCoordinator = DirtyNodeSet()

    /** 当前由本容器管理的图层节点。 */
    private val childViews = mutableListOf<NativeViewHost>()

    /**
     * [childViews] 子树中的原生 Android View。常规子 View 绘制时跳过它们，
     * 改由 [drawLayer] 在所属图层之后绘制。
     */
    private val nativeViews = Collections.newSetFromMap(IdentityHashMap<View, Boolean>())

    /**
     * Native nodes are rejected outright; for any other node the whole subtree's native views are
     * moved under this container.
     */
    fun addLayer(childNode: NativeViewHost) {
        if (childNode.isRealNativeView) {
            // 禁止在 UI 层级接管原生 View
            return
        }
        // Re-adding a known node keeps its original place in the draw order.
        if (!childViews.contains(childNode)) childViews.add(childNode)
        childNode.realParentView = this
        attachToGroup(childNode, this, childNode)
        nativeViews.clear()
        // Each layer is passed as its own stopAt, so its root is walked even when it reports
        // isAttached.
        childViews.forEach { collectNativeViews(it, nativeViews, it) }
        backdropCaptureCoordinator.markDirty()
        super.invalidate()
    }

    fun reparent(childNode: NativeViewHost, newParent: ViewGroup?) {
        // Dirty marking and redraw happen only when the node was a layer here; its native views
        // are moved either way.
        if (childViews.remove(childNode)) {
            backdropCaptureCoordinator.markDirty()
            super.invalidate()
        }
        attachToGroup(childNode, newParent, childNode)

        // 重新梳理 native 覆盖集合
        nativeViews.clear()
        childViews.forEach { collectNativeViews(it, nativeViews, it) }

        // 将 childNode.realParentView 也改掉
        if (!(childNode.realParentView !== this && newParent == null)) {
            childNode.realParentView = newParent
        }
    }

    override fun destroy() {
        nativeViews.clear()
        childViews.clear()
        super.destroy()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        page.onSizeChanged(w, h, oldw, oldh)
    }

    override fun drawChild(canvas: Canvas, child: View, drawingTime: Long): Boolean {
        // 图层中的原生 View 在常规绘制中跳过，稍后由 drawLayer 绘制。
        if (nativeOverlayActive && child in nativeViews) {
            return true
        }
        return super.drawChild(canvas, child, drawingTime)
    }

    override fun dispatchDraw(canvas: Canvas) {
        nativeViews.clear()
        childViews.forEach { collectNativeViews(it, nativeViews, it) }
        // Rebuilt every frame so the set matches the current tree, even after subtree changes made
        // outside addLayer and reparent.
        nativeOverlayActive = nativeViews.isNotEmpty()

        try {
            super.dispatchDraw(canvas)
        } finally {
            // Reset in finally so a throwing child draw cannot leave skipping on; it must also be
            // false before drawLayer, whose drawChild calls would otherwise be skipped too.
            nativeOverlayActive = false
        }

        if (childViews.isNotEmpty()) {
            // 存在非零 zIndex 时按 zIndex 排序，相同时保持加入顺序
            val needsZOrder = childViews.any { it.zIndex != 0 }
            // Stable sort by zIndex, then add order: layers A, B, C, D with zIndex 0, 2, 0, -1
            // draw as D, A, C, B; with all zeros the list is used as is.
            val ordered = if (needsZOrder)
                childViews.withIndex()
                    .sortedWith(compareBy<IndexedValue<NativeViewHost>> { it.value.zIndex }.thenBy { it.index })
                    .map { it.value }
            else childViews
            val dx = childRenderOffsetLeft
            val dy = childRenderOffsetTop
            ordered.forEach {
                // A layer with no layoutSize is skipped entirely, including its native views.
                val ls = it.layoutSize ?: return@forEach
                val x = ls.left + dx.toFloat()
                val y = ls.top + dy.toFloat()
                val cp = canvas.save()
                canvas.translate(x, y)
                try {
                    it.draw2(canvas)
                } finally {
                    canvas.restoreToCount(cp)
                }
                // Native views go after the layer's own drawing, so they appear above it and below
                // later layers.
                drawLayer(canvas, it, drawingTime, it)
            }
        }
    }

    /**
     * 绘制 [node] 子树中挂在本容器下、且属于 [nativeViews] 的原生 Android View。
     */
    private fun drawLayer(canvas: Canvas, node: NativeViewHost, drawingTime: Long, listNode: NativeViewHost) {
        // Uses the same stop rule as collectNativeViews, so only views that walk collected are
        // reached.
        if (node !== listNode && node.isAttached) return
        if (node.isRealNativeView) {
            val view = node.androidView
            // Views that moved to another parent or are not in this frame's set are not drawn
            // here.
            if (view != null && view.parent === this && nativeViews.contains(view)) {
                drawChild(canvas, view, drawingTime)
            }
            return
        }
        (node as? ViewContainer)?.children?.forEach {
            drawLayer(canvas, it, drawingTime, listNode)
        }
    }

    override fun invalidate() {
        backdropCaptureCoordinator.markDirty()
        super.invalidate()
    }

    override fun invalidateChildInParent(location: IntArray?, dirty: Rect?): ViewParent? {
        backdropCaptureCoordinator.markDirty()
        return super.invalidateChildInParent(location, dirty)
    }

    /**
     * 按绘制顺序把本容器的子 View 画到 [canvas]，用 [replacement] 代替 [target]，整体偏移 (-offsetX, -offsetY)。
     */
    fun drawChildrenWithReplacement(canvas: Canvas, target: View, replacement: View, offsetX: Int, offsetY: Int) {
        val orderManager = drawingOrderManager
        // Uses the order manager's sorted list, refreshed first when dirty; an empty list or no
        // manager falls back to index order.
        val orderedViews: List<View> = if (orderManager != null) {
            if (orderManager.dirty) {
                orderManager.updateDrawOrder()
            }
            orderManager.sortedChildren.takeIf { it.isNotEmpty() } ?: (0 until childCount).map { getChildAt(it) }
        } else {
            (0 until childCount).map { getChildAt(it) }
        }
        for (child in orderedViews) {
            // Other children are placed at their x/y minus the offset; layers' draw2 and the
            // native-view skipping of dispatchDraw do not apply in this pass.
            if (child != target) {
                canvas.save()
                canvas.translate(child.x - offsetX, child.y - offsetY)
                if (ViewDrawDelegate.canDraw(child)) {
                    ViewDrawDelegate.draw(child, canvas, 0f, 0f)
                } else {
                    child.draw(canvas)
                }
                canvas.restore()
                continue
            }
            // The replacement is not moved to target's position; only the offset is applied before
            // drawing it.
            canvas.save()
            canvas.translate(-offsetX.toFloat(), -offsetY.toFloat())
            if (ViewDrawDelegate.canDraw(replacement)) {
                ViewDrawDelegate.draw(replacement, canvas, 0f, 0f)
            } else {
                replacement.draw(canvas)
            }
            canvas.restore()
        }
    }
}
