/*
 * A drawing node that groups children and keeps two kinds of them apart. Render-only children are
 * painted onto this node's canvas. Real Android views are inserted into a host ViewGroup.
 * nativeViewCount holds the number of unattached real views in the subtree, and each ContainerNode
 * ancestor holds that same sum. addChild first finds the position among Android views. It walks up
 * to the nearest real-native ancestor and scans that ancestor's subtree with findInsertIndex. Then
 * it updates the child list and the counts, and only after that attaches the views. drawContent
 * caches a zIndex-sorted copy of the children until a structural change or invalidate clears it.
 */
package io.dcloud.uniappxv

import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import io.dcloud.uniappxv.ui.OverflowViewGroup

class ContainerNode : AbstractViewNode(), ViewContainer, ContainerParent {
    /**
     * Backing field for the real parent view; setLayoutSize and the add and remove paths
     * invalidate it directly.
     */
    private var realParentView2: ViewGroup? = null

    override fun getRealParentView(): ViewGroup? = realParentView2

    /**
     * The early return skips walking the children again when the value is unchanged. Real views
     * that are already attached keep their own parent.
     */
    override fun setRealParentView(value: ViewGroup?) {
            if(realParentView2 == value){
                return
            }
            realParentView2 =value
            children?.forEach { node->
                //已 attach 的真实 view 不处理
                if(!node.isAttached || !node.isRealNativeView){
                    node.realParentView = value;
                }
            }
        }
    /**
     * Stays null until the first insert, so every reader must handle null as "no children".
     */
    @JvmField var children : java.util.ArrayList<NativeViewHost>? = null

    override fun getChildren(): List<NativeViewHost>? = children

    // 标记是否需要重新排序（脏标记）
    private var sortDirty = true
    // 缓存排序后的引用列表，避免 draw 阶段重复判定
    private var sortedChildren: List<NativeViewHost>? = null

    // inner android view count
    var nativeViewCount = 0


    /**
     * Number of render-only children. addChild increments it, and removeChild or a new parent
     * taking the child decrements it, always clamped at 0.
     */
    @JvmField var renderNodeCount = 0

    override fun getRenderNodeCount(): Int = renderNodeCount

    override fun setRenderNodeCount(count: Int) {
        renderNodeCount = count
    }

    @JvmField var parentView: ViewContainer? = null

    override fun getParentView(): ViewContainer? = parentView

    override fun setParentView(parentView: ViewContainer?) {
        this.parentView = parentView
    }

    /**
     * Only a change of left or top makes the parent container's real view redraw, because content
     * drawn at the old offset is stale. A change in size alone does not trigger this.
     */
    override fun setLayoutSize(value: UniNativeLayout) {
            val oldValue = layoutSize
            super.setLayoutSize(value)
            val parent = parentView
            if (oldValue != null && value != null && (oldValue.left != value.left || oldValue.top != value.top)&&parent!=null) {
                ((parent as? ContainerParent) as ContainerNode?)?.realParentView2?.invalidate()
            }
        }

    /**
     * Any index outside 0..size appends, which covers the -1 that addChild passes for a missing
     * anchor. For example, with size 3, index 3 or -1 both append. The child's native count then
     * propagates up, and the sort cache is cleared.
     */
    override fun insertChildAt(child: NativeViewHost, index: Int) {
        val children = this.children ?: ArrayList<NativeViewHost>().also {
            this@ContainerNode.children = it
        }
        if (index in 0..children.size) {
            children.add(index, child)
        } else {
            children.add(child)
        }
        updateNativeCount(countNativeViews(child))
        // 标记排序为脏
        sortDirty = true
        sortedChildren = null
    }


    // 移除子节点，返回是否确实移除
    override fun hasChild(child: NativeViewHost): Boolean {
        // Counts are reduced only when the child was really in the list, so removing a non-member
        // leaves every counter unchanged.
        val delta = countNativeViews(child)
        val removed = children?.remove(child) ?: false
        if (removed) {
            updateNativeCount(-delta)
            // 标记排序为脏
            sortDirty = true
            sortedChildren = null
        }
        return removed
    }

    override fun draw2(canvas: Canvas) {
        // 仅在存在背景模糊、变换或渲染子节点时绘制
        if (backdropBlur != null || transformSpec != null || renderNodeCount > 0) {
            super<AbstractViewNode>.draw2(canvas)
        }
    }

    // 统计需要挂到 Android View 树上的真实 View 数量
    private fun countNativeViews(node: NativeViewHost): Int {
        return if (node.isRealNativeView) {
            if (node.isAttached) 0 else 1
        } else if (node is ContainerNode) {
            node.nativeViewCount
        } else if (node is ViewContainer) {
            node.children?.sumBy { countNativeViews(it) } ?: 0
        } else {
            0
        }
    }


    override fun drawContent(canvas: Canvas) {
        // 使用缓存的排序结果
        // 当 sortDirty=true 时表示 children 集合或其 zIndex 可能发生变化，需要重新计算
        val list = children ?: return
        // Example: zIndex values [0,2,0] are sorted by ZIndexComparator over index/value pairs and
        // cached. All-zero values use list order without caching, which saves a sort on every
        // frame.
        val nodesToDraw = when {
            sortDirty -> {
                // 延迟排序：只有在真正需要绘制且确实有非 0 zIndex 时才排序
                val hasNonZero = list.any { it.zIndex != 0 }
                if (hasNonZero) {
                    sortedChildren = list.withIndex().sortedWith(ZIndexComparator()).map { it.value }.also { sortDirty = false }
                    sortedChildren!!
                } else {
                    sortDirty = false
                    sortedChildren = null
                    list
                }
            }
            // A cached order is reused until insert, remove or invalidate clears it.
            sortedChildren != null -> sortedChildren!!
            else -> list
        }

        nodesToDraw.forEach { node ->
            if (!node.isAttached && !node.isRealNativeView) {
                val childLayoutSize = node.layoutSize
                if (childLayoutSize != null) {
                    // 计算相对位置
                    val relativeX = childLayoutSize.left - (layoutSize?.left ?: 0)
                    val relativeY = childLayoutSize.top - (layoutSize?.top ?: 0)

                    // Restoring in finally keeps one child's translation from leaking into the
                    // next sibling, even if its draw throws.
                    val checkpoint = canvas.save()
                    canvas.translate(relativeX.toFloat(), relativeY.toFloat())
                    try {
                        node.draw2(canvas)
                    } finally {
                        canvas.restoreToCount(checkpoint)
                    }
                }
            }
        }
    }

    override fun updateContent() {}
    override fun drawContentNode(canvas: Canvas) {
    }

    /**
     * zIndex values may have changed, so the sorted cache is dropped before requesting a redraw.
     */
    override fun invalidate() {
        sortDirty = true
        sortedChildren = null
        realParentView?.invalidate()
    }

    // 在 child 子树中查找 target 容器，计算 anchorChild 对应的真实 View 插入位置
    fun findInsertIndex(child: NativeViewHost, target: ContainerNode, anchorChild: NativeViewHost?, index: Int): RealIndexSearchResult {
        // The target is reached. The result adds the real views of this node's children that come
        // before the anchor. A null or missing anchor counts all of them.
        if (child === target) {
            var beforeCount = 0
            children?.let { list ->
                for (node in list) {
                    if (node === anchorChild) {
                        break
                    }
                    beforeCount += countNativeViews(node)
                }
            }
            return RealIndexSearchResult(true, index + beforeCount, 0)
        }
        // A non-real container is searched depth-first. offset grows by each earlier sibling's
        // real views. Example: the siblings are an unattached real view, then a container with
        // one, then the target found with the anchor first, which gives index 2.
        if (!child.isRealNativeView && child is ViewContainer) {
            var offset = index
            var realCount = 0
            child.children?.let { list ->
                for (node in list) {
                    val result = findInsertIndex(node, target, anchorChild, offset)
                    if (result.found) {
                        return result
                    }
                    offset += result.realCount
                    realCount += result.realCount
                }
            }
            return RealIndexSearchResult(false, -1, realCount)
        }
        // A leaf, or a real view that is not descended into, contributes 1 only if it is an
        // unattached real view.
        val realCount = if (!child.isRealNativeView || child.isAttached) 0 else 1
        return RealIndexSearchResult(false, -1, realCount)
    }

    /**
     * Real children are left untouched; only render-only descendants are detached recursively.
     */
    override fun detach() {
        backdropBlur?.release()
        children?.forEach { node ->
           if(!node.isRealNativeView){
               node.detach()
           }
        }
    }

    /**
     * Index 0 schedules a full update; the call is then forwarded to render-only children only.
     */
    override fun addChildView(androidView: View, index: Int) {
        if(index==0){
            scheduleUpdate(DirtyFlag.ALL_NODES)
        }
        children?.forEach { node->
            if(!node.isRealNativeView){
                node.addChildView(androidView,index)
            }
        }
    }

    /**
     * A zero scroll schedules a full update before the offset is forwarded to render-only
     * children.
     */
    override fun setScrollOffset(scroll: Int) {
        if(scroll==0){
            scheduleUpdate(DirtyFlag.ALL_NODES)
        }
        children?.forEach { node->
            if(!node.isRealNativeView){
                node.setScrollOffset(scroll)
            }
        }
    }

    /**
     * Refreshes the blur, then resets render-only children recursively.
     */
    override fun reset2() {
        backdropBlur?.refresh()
        children?.forEach { node->
            if(!node.isRealNativeView){
                node.reset2()
            }
        }
    }

    override fun addChild(child: NativeViewHost, anchorChild: NativeViewHost?) {
        // Placing a child relative to itself is ignored.
        if(child===anchorChild){
            return
        }

        // 未挂载的纯渲染节点且当前没有宿主 View 时，直接加入子列表
        if (anchorChild == null && !child.isRealNativeView && child.parentView == null && countNativeViews(child) == 0 && getHostView() == null) {
            renderNodeCount++
            val list = children ?: ArrayList<NativeViewHost>().also { children = it }
            list.add(child)
            sortDirty = true
            sortedChildren = null
            child.parentView = this
            return
        }

        // 判断是否为真实 native View
        val isRealNative = child.isRealNativeView
        val oldParent = child.parentView
        // hasChild on the old parent removes the child and subtracts its native count from the old
        // ancestor chain.
        if (oldParent != null && oldParent.hasChild(child)) {
            // 从旧父容器移除后，非真实节点同步减少其渲染节点计数
            if (!isRealNative) {
                oldParent.renderNodeCount = (oldParent.renderNodeCount - 1).coerceAtLeast(0)
            }
        }
        if (!isRealNative) {
            renderNodeCount++
        }

        // 统计需要添加到 Android View 树的数量（新插入部分）
        val insertIndex = if (anchorChild != null) children?.indexOf(anchorChild) ?: -1 else -1
        val insertRealCount = countNativeViews(child)
        val needsAndroidInsert = insertRealCount > 0
        val targetAndroidParent: ViewGroup? = getHostView()

        var realInsertIndex = -1
        // The climb stops at the first real-native ancestor. If there is none, realInsertIndex
        // stays -1 and the views are appended.
        if(needsAndroidInsert){
            var findParent:ViewContainer? = this.parentView
            while (findParent != null && !findParent.isRealNativeView) {
                findParent = findParent.parentView
            }
            var beforeRealCount = 0
            findParent?.children?.let { siblings ->
                for (node1 in siblings) {
                    val result =findInsertIndex(node1, this, anchorChild, beforeRealCount)
                    if(result.found){
                        realInsertIndex = result.index
                        break
                    }
                    beforeRealCount += result.realCount
                }
            }
        }

        // 先更新内部节点子列表（即便不真实也要维护结构）
        insertChildAt(child, insertIndex)
        child.parentView = this

        // 仅当存在真实 native View 时同步插入 Android View 树
        if (!child.isAttached || !child.isRealNativeView) {
            child.realParentView = targetAndroidParent // 真实父 View 变更
            if (needsAndroidInsert && targetAndroidParent != null) {
                val adjusted = if (realInsertIndex == -1) -1 else realInsertIndex
                // Offsets from a RenderOffsetContainer host are applied to each inserted real
                // view.
                val offsetX = (targetAndroidParent as? RenderOffsetContainer)?.let { (it as OverflowViewGroup).childRenderOffsetLeft } ?: 0
                val offsetY = (targetAndroidParent as? RenderOffsetContainer)?.let { (it as OverflowViewGroup).childRenderOffsetTop } ?: 0
                attachNativeViews(child, targetAndroidParent, adjusted, offsetX, offsetY)
            }
        }
        realParentView2?.invalidate()
    }

    /**
     * The render count is decremented before removal, whether or not the child is actually
     * present.
     */
    override fun removeChild(child: NativeViewHost) {
        if (!child.isRealNativeView) {
            renderNodeCount = (renderNodeCount - 1).coerceAtLeast(0)
        }
        hasChild(child) // 递归更新 nativeViewCount（已包含 updateNativeCount）
        child.parentView = null
        child.realParentView = null
        //从 Android View 树移除
        if (getHostView() != null) {
            detachNativeViews(child)
        }
        realParentView2?.invalidate()
    }

    /**
     * Returns the number of views added. An index of -1 appends each view; otherwise consecutive
     * positions from startIndex are used.
     */
    private fun attachNativeViews(
        node: NativeViewHost,
        targetParent: ViewGroup,
        startIndex: Int,
        offsetX:Int,
        offsetY:Int
    ): Int {
        if (node.isRealNativeView) {
            node.realParentView = targetParent
            val nativeView = node.androidView ?: return 0
            // A view that already has a parent returns 0, so it does not shift the positions of
            // later siblings.
            if (nativeView.parent != null) return 0 // 已经在树中
            // The index is clamped so an over-counted position appends instead of throwing.
            val insertPos = if (startIndex == -1) -1 else startIndex.coerceIn(0, targetParent.childCount)
            targetParent.addView(nativeView, insertPos)
            var noInView = false
            val layoutParams = nativeView.layoutParams
            // Views with pinned OffsetLayoutParams are not shifted by the host's render offset.
            if(layoutParams is OffsetLayoutParams && layoutParams.pinned){
                noInView = true
            }
            if (nativeView is NativeViewHost && !noInView) {
                if (offsetX != 0) {
                    nativeView.offsetLeftAndRight(offsetX)
                }
                if (offsetY != 0) {
                    nativeView.offsetTopAndBottom(offsetY)
                }
            }

            // The overflow host receives the view's actual parent, falling back to targetParent.
            if (node is OverflowClipHost) {
                node.attachOverflowChild(nativeView.parent as? ViewGroup ?: targetParent)
            }
            return 1
        }
        if (node is ViewContainer) {
            node.realParentView = targetParent
            val children = node.children ?: return 0
            var added = 0
            for (c in children) {
                val childPosIndex = if (startIndex == -1) -1 else startIndex + added
                added += attachNativeViews(c, targetParent, childPosIndex, offsetX, offsetY)
            }
            return added
        }
        return 0
    }

    /**
     * Real views are removed from their current parent, with overflow hosts notified first;
     * containers recurse.
     */
    private fun detachNativeViews(node: NativeViewHost) {
        if (node.isRealNativeView) {
            val v = node.androidView ?: return
            val vp = v.parent as? ViewGroup ?: return
            if (node is OverflowClipHost) {
                node.detachOverflowChild(vp)
            }
            vp.removeView(v)
            return
        }
        if (node is ViewContainer) {
            node.children?.forEach { detachNativeViews(it) }
        }
    }

    /**
     * The same delta climbs through ContainerNode ancestors, each clamped at 0, and stops at the
     * first parent of another type. Example: +2 turns a leaf's 1 into 3 and its parent's 4 into 6.
     */
    private fun updateNativeCount(delta: Int) {
        if (delta == 0) return
        nativeViewCount = (nativeViewCount + delta).coerceAtLeast(0)
        (parentView as? ContainerNode)?.updateNativeCount(delta)
    }
}
