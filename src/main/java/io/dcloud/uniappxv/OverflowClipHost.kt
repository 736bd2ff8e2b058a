/*
 * Lets a ViewGroup whose resolved overflow is 0 draw outside its bounds by switching off
 * clipChildren and clipToPadding on each ancestor up to the nearest boundary, while a host with
 * overflow 1 clips its own canvas instead. Implementers only store state through the get/set
 * pairs, and the default methods do the work. updateOverflowParent gathers the ancestor chain with
 * collectOverflowChain, registers the host with the chain's first view through addVisibleChild,
 * and diffs the old and new chains in updateClipChain. pushClipState and restoreClipState
 * reference-count each ancestor in view tags, so several hosts can share one ancestor and its
 * original flags return only when the last one leaves. refreshDescendantOverflow re-syncs nested
 * hosts after a change.
 */
package io.dcloud.uniappxv

import android.graphics.Canvas
import android.graphics.drawable.LayerDrawable
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import io.dcloud.uniappxv.ui.scrollview.UniScrollContainer
import java.lang.ref.WeakReference

/**
 * Implementers supply the per-view state behind the get/set pairs below, and the extension
 * properties after the interface expose them as properties so the default methods can use plain
 * field access.
 */
interface OverflowClipHost {
    fun getOverflow(): Int
    fun setOverflow(value: Int)
    fun getResolvedOverflow(): Int
    fun getPendingOverflowSync(): Boolean
    fun setPendingOverflowSync(value: Boolean)

    /**
     * Weak references to descendants that registered this host as their chain's first view.
     * removeFromOverflowParent sets the list back to null once it is empty, so null means there
     * are no registrations.
     */
    @Suppress("UNCHECKED_CAST")
    fun getWeakOverflowChildren(): MutableList<WeakReference<ViewGroup>>?
    fun setWeakOverflowChildren(list: MutableList<WeakReference<ViewGroup>>?)
    /**
     * First view of the chain from collectOverflowChain when this host last registered. It is held
     * weakly so a detached parent can still be collected.
     */
    fun getRegisteredOverflowParent(): WeakReference<ViewGroup>?
    fun setRegisteredOverflowParent(ref: WeakReference<ViewGroup>?)
    /**
     * Last view of that chain, where the pushed clip state stops. It is paired with the registered
     * parent to rebuild the old path in updateClipChain.
     */
    fun getRegisteredOverflowAncestorTail(): WeakReference<ViewGroup>?
    fun setRegisteredOverflowAncestorTail(ref: WeakReference<ViewGroup>?)
    /**
     * True while applyOverflowMode(0) holds one count on this view's own clip-chain counter.
     * Repeated mode 0 calls therefore push once, and mode 1 restores once.
     */
    fun getHasLocalOverflowClipRef(): Boolean
    fun setHasLocalOverflowClipRef(value: Boolean)
    fun getImplView(): ViewGroup

    fun hasOverflowOverride(): Boolean
    /**
     * By default only a UniScrollContainer counts. isClipRequired consults this when the view
     * already carries pushed clip state.
     */
    fun hasVisibleOverflowChild(view: ViewGroup): Boolean = view is UniScrollContainer

    @Suppress("UNCHECKED_CAST")
    fun addVisibleChild(parent: ViewGroup, child: ViewGroup) {
        if (parent is OverflowClipHost) {
            if (parent.weakOverflowChildren == null) {
                parent.weakOverflowChildren = mutableListOf()
            }
            parent.weakOverflowChildren?.removeAll { it.get() == null || it.get() == child }
            parent.weakOverflowChildren?.add(WeakReference(child))
        } else {
            // collectVisibleChildren returns a fresh copy, so the list must be written back to the
            // tag for the change to persist.
            val children = collectVisibleChildren(parent)
            if (children.none { it.get() === child }) {
                children.add(WeakReference(child))
            }
            parent.setTag(R.id.uni_overflow_visible_children, children)
            parent.setTag(R.id.uni_overflow_visible_child_count, children.size)
        }
        parent.invalidate()
    }

    @Suppress("UNCHECKED_CAST")
    fun removeFromOverflowParent(parent: ViewGroup, child: ViewGroup) {
        // This undoes addVisibleChild by dropping the child along with any cleared references. An
        // empty list becomes null on a host parent, and on any other ViewGroup both tags are
        // cleared, so later checks see no registrations.
        if (parent is OverflowClipHost) {
            parent.weakOverflowChildren?.removeAll { it.get() == null || it.get() === child }
            if (parent.weakOverflowChildren?.isEmpty() == true) {
                parent.weakOverflowChildren = null
            }
        } else {
            val children = collectVisibleChildren(parent)
            children.removeAll { wr ->
                val c = wr.get()
                c == null || c === child
            }
            if (children.isNotEmpty()) {
                parent.setTag(R.id.uni_overflow_visible_children, children)
                parent.setTag(R.id.uni_overflow_visible_child_count, children.size)
            } else {
                parent.setTag(R.id.uni_overflow_visible_children, null)
                parent.setTag(R.id.uni_overflow_visible_child_count, null)
            }
        }
        parent.invalidate()
    }

    fun attachOverflowChild(element: ViewGroup)
    fun detachOverflowChild(element: ViewGroup)

    fun updateOverflowParent(newParent: ViewGroup?) {
        // A host whose resolved overflow is not 0 must hold no chain. It therefore unregisters and
        // drops any pending sync instead.
        if (resolvedOverflow != 0) {
            pendingOverflowSync = false
            clearOverflowParent(newParent)
            return
        }
        val oldParent = registeredOverflowParent?.get()
        val oldTail = registeredOverflowAncestorTail?.get()

        // Outline clipping would still cut the children to this view's own shape, so it is
        // switched off while overflow is 0.
        if (implView.clipToOutline) {
            implView.outlineProvider = null
            implView.clipToOutline = false
        }

        // With no parent, the host only remembers to sync later. needsOverflowSync then reports
        // true, and refreshDescendantOverflow retries with the real parent.
        if (newParent == null) {
            pendingOverflowSync = true
            return
        }

        val path = collectOverflowChain(newParent)
        val newTarget = path.firstOrNull()
        val newTail = path.lastOrNull()

        // All work is skipped when neither the first view nor the tail changed and no sync is
        // pending. A repeated call with the same parent therefore leaves the counters untouched.
        val needsUpdate = pendingOverflowSync || oldParent != newTarget || oldTail != newTail
        if (!needsUpdate) return

        pendingOverflowSync = false

        // Registration moves only when the first view changed, so an unchanged target keeps its
        // list entry.
        if (oldParent != null && oldParent !== newTarget) {
            removeFromOverflowParent(oldParent, implView)
        }
        if (newTarget != null && oldParent !== newTarget) {
            addVisibleChild(newTarget, implView)
        }

        // This runs before the new references are stored, because it needs the old target and tail
        // to rebuild the old path.
        updateClipChain(oldParent, oldTail, path)

        // An empty chain stores null for both references. This happens when newParent is itself a
        // RefreshOverflowLayout.
        registeredOverflowParent = if (newTarget != null) WeakReference(newTarget) else null
        registeredOverflowAncestorTail = if (newTail != null) WeakReference(newTail) else null
        implView.invalidate()
    }

    /**
     * This removes the host from its target's list and restores one count on each view from the
     * target up to the tail. If the target has already been collected, only the tail reference is
     * dropped.
     */
    fun clearOverflowParent(previousParent: ViewGroup?) {
        val target = registeredOverflowParent?.get()
        val tail = registeredOverflowAncestorTail?.get()

        registeredOverflowParent = null

        if (target != null) {
            removeFromOverflowParent(target, implView)
            restoreClipChainUpTo(target, tail)
        } else {
            registeredOverflowAncestorTail = null
        }
    }

    /**
     * Returns true for overflow 0, for a pending sync, or for a registration that is still alive.
     * Only a host whose overflow is not 0, with nothing registered and nothing pending, returns
     * false.
     */
    fun needsOverflowSync(): Boolean {
        if (resolvedOverflow == 0) return true
        if (pendingOverflowSync) return true
        if (registeredOverflowParent?.get() == null &&
            registeredOverflowAncestorTail?.get() == null) return false
        return true
    }

    /**
     * A view clips to render insets only when it implements RenderInsetProvider and reports that
     * it has insets.
     */
    fun isInsetClipped(view: ViewGroup): Boolean =
        (view as? RenderInsetProvider)?.hasRenderInsets() == true

    /**
     * Returns false in just two cases after every earlier test fails. The first is when the view
     * and its ViewGroup parent both clip children and padding and the parent carries no pushed
     * clip state. The second is when the view clips both but has no ViewGroup parent. Every other
     * path returns true.
     */
    fun isOverflowActive(view: ViewGroup): Boolean {
        if (resolvedOverflow == 0) return true
        if (hasOverflowOverride()) return true
        if (pendingOverflowSync) return true
        if (registeredOverflowParent?.get() != null) return true
        if (registeredOverflowAncestorTail?.get() != null) return true
        if (weakOverflowChildren?.any { it.get() != null } == true) return true
        if (hasLocalOverflowClipRef) return true
        if (getClipChainCount(view) > 0) return true
        if (view.clipToOutline) return true
        val drawable = view.background
        // The RoundedBorderDrawable is either the background itself or the first matching layer of
        // a LayerDrawable with more than one layer. A one-layer LayerDrawable is not searched.
        val borderDrawable = when {
            drawable is RoundedBorderDrawable -> drawable
            drawable is LayerDrawable && drawable.numberOfLayers > 1 -> {
                var found: RoundedBorderDrawable? = null
                for (i in 0 until drawable.numberOfLayers) {
                    val layer = drawable.getDrawable(i)
                    if (layer is RoundedBorderDrawable) {
                        found = layer
                        break
                    }
                }
                found
            }
            else -> null
        }
        if (borderDrawable != null) return true
        if (isInsetClipped(view)) return true
        if (view.clipChildren && view.clipToPadding) {
            val parent = view.parent as? ViewGroup ?: return false
            if (parent.clipChildren && parent.clipToPadding) {
                return getClipChainCount(parent) > 0
            }
        }
        return true
    }
    
    /**
     * Plain ViewGroups are recursed into directly. A host child is not: its subtree is revisited
     * only through its own refreshOverflow, and only when it has overflow content. Children that
     * are not ViewGroups are skipped.
     */
    fun refreshDescendantOverflow(parent: ViewGroup) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (child is OverflowClipHost) {
                // Both checks run before updateOverflowParent, so hasContent reflects the state
                // before this sync.
                val needsSync = child.needsOverflowSync()
                val hasContent = child.hasOverflowContent()
                if (needsSync) {
                    // The child's actual current parent is used, so a host that has moved
                    // registers against its new ancestors.
                    val realParent = child.implView.parent as? ViewGroup
                    child.updateOverflowParent(realParent)
                }
                if (hasContent) child.refreshOverflow()
            } else if (child is ViewGroup) {
                refreshDescendantOverflow(child)
            }
        }
    }

    /**
     * Returns false for a view with no children. ownRef discounts the single count this host
     * pushed on itself. With the local ref held and a count of 1, the test 1 > 1 is false. A count
     * of 2 means another host's chain passes through this view.
     */
    fun hasOverflowContent(): Boolean {
        val ownRef = if (hasLocalOverflowClipRef) 1 else 0
        val viewCount = implView.childCount > 0
        if (!viewCount) return false
        if (weakOverflowChildren?.any { it.get() != null } == true) return true
        if (pendingOverflowSync) return true
        if (registeredOverflowParent?.get() != null) return true
        if (registeredOverflowAncestorTail?.get() != null) return true
        return getClipChainCount(implView) > ownRef
    }

    /**
     * The tag is read defensively: entries that are not WeakReferences to ViewGroups are dropped,
     * as are cleared ones. A new list is returned, so callers must store it back with setTag.
     */
    fun collectVisibleChildren(view: ViewGroup): MutableList<WeakReference<ViewGroup>> {
        val existing = view.getTag(R.id.uni_overflow_visible_children)
        val children = mutableListOf<WeakReference<ViewGroup>>()
        (existing as? MutableList<*>)?.forEach {
            val c = (it as? WeakReference<*>)?.get()
            if (c is ViewGroup) children.add(WeakReference(c))
        }
        children.removeAll { it.get() == null }
        return children
    }

    fun refreshOverflow() {
        refreshDescendantOverflow(implView)
    }

    fun setActiveOverflowTouchTarget(target: ViewGroup?) {
        // The target is stored weakly in a tag, and passing null clears the tag.
        implView.setTag(R.id.uni_overflow_touch_target, target?.let { WeakReference(it) })
    }

    /**
     * Only these three kinds stop collectOverflowChain with the view included in the chain. Any
     * other non-null type, such as refresh-layout-boundary, ends the walk without adding the view.
     */
    fun isBoundaryTag(view: ViewGroup, tag: String): Boolean = tag == "unset-hidden" || tag == "scroll-view-boundary" || tag == "explicit-hidden"

    /**
     * The order of the checks settles overlaps. A host with an override and resolved overflow 1 is
     * explicit-hidden even if it is also a UniScrollContainer. A host with overflow 1 and no
     * override is unset-hidden only if it is neither a scroll container nor a
     * RefreshOverflowLayout. A null result lets the walk continue upward.
     */
    fun getBoundaryType(view: ViewGroup): String? {
        if (view is OverflowClipHost &&
            view.hasOverflowOverride() &&
            view.resolvedOverflow == 1) return "explicit-hidden"
        (view as? ViewGroup)?.let {
            if (it is UniScrollContainer) return "scroll-view-boundary"
            if (it is io.dcloud.uniappxv.ui.refresh.RefreshOverflowLayout) return "refresh-layout-boundary"
        }
        if (view is OverflowClipHost &&
            !view.hasOverflowOverride() &&
            view.resolvedOverflow == 1) return "unset-hidden"
        return null
    }

    /**
     * This is the number of chains currently holding the view unclipped, kept in a tag. A missing
     * or non-Int tag counts as 0.
     */
    fun getClipChainCount(view: ViewGroup): Int = view.getTag(R.id.uni_overflow_clip_chain_count) as? Int ?: 0

    /**
     * Only the first push saves the original clipChildren, clipToPadding and clipToOutline into
     * tags and turns them off. Later pushes just raise the count. For example, pushes from two
     * hosts leave the count at 2, with the saved flags taken from before the first push.
     */
    fun pushClipState(view: ViewGroup) {
        var count = getClipChainCount(view)
        if (count == 0) {
            view.setTag(R.id.uni_overflow_saved_clip_children, view.clipChildren)
            view.setTag(R.id.uni_overflow_saved_clip_to_padding, view.clipToPadding)
            view.setTag(R.id.uni_overflow_saved_clip_to_outline, view.clipToOutline)
            view.clipChildren = false
            view.clipToPadding = false
            if (view.clipToOutline) view.clipToOutline = false
        }
        view.setTag(R.id.uni_overflow_clip_chain_count, ++count)
        view.invalidate()
    }

    /**
     * A view with no count is ignored. The last restore, at count 1, writes the saved flags back,
     * falling back to true, true and false when a tag is missing, and removes all four tags. Any
     * other restore only lowers the count.
     */
    fun restoreClipState(view: ViewGroup) {
        val count = getClipChainCount(view)
        if (count <= 0) return
        if (count == 1) {
            view.clipChildren = view.getTag(R.id.uni_overflow_saved_clip_children) as? Boolean ?: true
            view.clipToPadding = view.getTag(R.id.uni_overflow_saved_clip_to_padding) as? Boolean ?: true
            view.clipToOutline = view.getTag(R.id.uni_overflow_saved_clip_to_outline) as? Boolean ?: false
            view.setTag(R.id.uni_overflow_saved_clip_children, null)
            view.setTag(R.id.uni_overflow_saved_clip_to_padding, null)
            view.setTag(R.id.uni_overflow_saved_clip_to_outline, null)
            view.setTag(R.id.uni_overflow_clip_chain_count, null)
        } else {
            view.setTag(R.id.uni_overflow_clip_chain_count, count - 1)
        }
        view.invalidate()
    }

    /**
     * Outline clipping is always turned off. The provider is reset only when it is the bounds
     * provider or the exact instance the border drawable supplies, so any other custom provider
     * stays in place.
     */
    fun clearOutlineProvider(view: ViewGroup, borderDrawable: RoundedBorderDrawable?) {
        if (view.clipToOutline) view.clipToOutline = false
        val drawableProvider = borderDrawable?.outlineProvider?.value
        if (view.outlineProvider == ViewOutlineProvider.BOUNDS ||
            view.outlineProvider === drawableProvider) {
            view.outlineProvider = null
        }
    }

    /**
     * The flags are set directly, without touching the clip-chain counter. Resolved overflow 0
     * turns off every kind of clipping on this view, 1 removes only outline clipping, and other
     * values change nothing.
     */
    fun applyStaticClip() {
        val view = implView
        when (resolvedOverflow) {
            0 -> {
                if (view.clipChildren) view.clipChildren = false
                if (view.clipToPadding) view.clipToPadding = false
                if (view.clipToOutline) {
                    view.outlineProvider = null
                    view.clipToOutline = false
                }
            }
            1 -> {
                val drawable = view.background
                val borderDrawable = when {
                    drawable is RoundedBorderDrawable -> drawable
                    drawable is LayerDrawable && drawable.numberOfLayers > 1 -> {
                        var found: RoundedBorderDrawable? = null
                        for (i in 0 until drawable.numberOfLayers) {
                            val layer = drawable.getDrawable(i)
                            if (layer is RoundedBorderDrawable) {
                                found = layer
                                break
                            }
                        }
                        found
                    }
                    else -> null
                }
                clearOutlineProvider(view, borderDrawable)
            }
        }
    }

    /**
     * The mode argument picks the branch, but updateOverflowParent re-checks resolvedOverflow.
     * With mode 0 and a resolved value other than 0, the host therefore unregisters instead.
     * Descendants are refreshed for every mode value.
     */
    fun applyOverflowMode(mode: Int) {
        val view = implView
        if (mode == 0) {
            // The flag guard means the host holds at most one count on itself, however often mode
            // 0 is applied.
            if (!hasLocalOverflowClipRef) {
                pushClipState(view)
                hasLocalOverflowClipRef = true
            }
            if (view.clipToOutline) {
                view.outlineProvider = null
                view.clipToOutline = false
            }
            updateOverflowParent(view.parent as? ViewGroup)
        } else if (mode == 1) {
            if (hasLocalOverflowClipRef) {
                restoreClipState(view)
                hasLocalOverflowClipRef = false
            }
            val drawable = view.background
            val borderDrawable = when {
                drawable is RoundedBorderDrawable -> drawable
                drawable is LayerDrawable && drawable.numberOfLayers > 1 -> {
                    var found: RoundedBorderDrawable? = null
                    for (i in 0 until drawable.numberOfLayers) {
                        val layer = drawable.getDrawable(i)
                        if (layer is RoundedBorderDrawable) {
                            found = layer
                            break
                        }
                    }
                    found
                }
                else -> null
            }
            clearOutlineProvider(view, borderDrawable)
            pendingOverflowSync = false
            // The current parent is used when no registration is alive. clearOverflowParent itself
            // acts on the stored references.
            val parent = registeredOverflowParent?.get()
                ?: (view.parent as? ViewGroup)
            clearOverflowParent(parent)
            view.invalidate()
        }
        refreshOverflow()
    }

    /**
     * With pushed clip state on the view, clipping is needed only for a rounded border or a
     * visible-overflow child. Without pushed state, a rounded border still needs clipping. After
     * that, as in isOverflowActive, a view that clips children and padding under a parent that
     * does the same needs clipping only if the parent carries pushed state.
     */
    fun isClipRequired(view: ViewGroup, borderDrawable: RoundedBorderDrawable?): Boolean {
        if (getClipChainCount(view) > 0) {
            if (borderDrawable?.hasRadius() == true) return true
            return hasVisibleOverflowChild(view)
        }
        if (borderDrawable?.hasRadius() == true) return true
        if (view.clipChildren && view.clipToPadding) {
            val parent = view.parent as? ViewGroup ?: return false
            if (parent.clipChildren && parent.clipToPadding) {
                return getClipChainCount(parent) > 0
            }
        }
        return true
    }

    /**
     * Returns the canvas save count when it clipped, or -1 when nothing was saved. Only views with
     * resolved overflow 1 that are not ScrollableView2 are clipped.
     */
    fun saveOverflowClip(canvas: Canvas): Int {
        if (resolvedOverflow != 1) return -1
        val view = implView
        if (view is ScrollableView2) return -1

        val drawable = view.background
        val borderDrawable = when {
            drawable is RoundedBorderDrawable -> drawable
            drawable is LayerDrawable && drawable.numberOfLayers > 1 -> {
                var found: RoundedBorderDrawable? = null
                for (i in 0 until drawable.numberOfLayers) {
                    val layer = drawable.getDrawable(i)
                    if (layer is RoundedBorderDrawable) {
                        found = layer
                        break
                    }
                }
                found
            }
            else -> null
        }

        // Views with insets are clipped first: to the border's shape if there is one, otherwise to
        // the bounds shrunk by the insets. For example, width 100 with left 4 and right 6 clips x
        // to 4..94, and a missing inset counts as 0.
        if (isInsetClipped(view)) {
            val sc = canvas.save()
            if (borderDrawable != null) {
                borderDrawable.clipCanvas(canvas)
            } else {
                val rip = view as? RenderInsetProvider
                val leftInset = rip?.renderInsetLeft ?: 0
                val topInset = rip?.renderInsetTop ?: 0
                val rightInset = rip?.renderInsetRight ?: 0
                val bottomInset = rip?.renderInsetBottom ?: 0
                canvas.clipRect(
                    leftInset,
                    topInset,
                    view.width - rightInset,
                    view.height - bottomInset
                )
            }
            return sc
        }

        // A rounded border clips to its own shape. Otherwise the canvas is clipped to the view's
        // full bounds.
        if (isClipRequired(view, borderDrawable)) {
             if (borderDrawable != null && borderDrawable.hasRadius()) {
                 val needsClip = hasOverflowOverride() ||
                     getClipChainCount(view) > 0 ||
                     hasVisibleOverflowChild(view) ||
                     isClipRequired(view, borderDrawable)
                 if (needsClip) {
                     val sc = canvas.save()
                     borderDrawable.clipCanvas(canvas)
                     return sc
                 }
                 return -1
             } else {
                 val sc = canvas.save()
                 canvas.clipRect(0, 0, view.width, view.height)
                 return sc
             }
        }
        return -1
    }

    @Suppress("UNCHECKED_CAST")
    fun collectOverflowChain(startView: ViewGroup?): ArrayList<ViewGroup> {
        val result = ArrayList<ViewGroup>()
        var current = startView
        while (current != null) {
            val boundaryType = getBoundaryType(current)
            if (boundaryType == null) {
                result.add(current)
                current = current.parent as? ViewGroup
            } else if (isBoundaryTag(current, boundaryType)) {
                result.add(current)
                return result
            } else {
                break
            }
        }
        return result
    }

    /**
     * @param view 起始节点，可为 null（此时返回空列表）
     * @param boundary 边界节点，若为 null 则收集到根
     */
    @Suppress("UNCHECKED_CAST")
    fun collectPathUpTo(view: ViewGroup?, boundary: ViewGroup?): ArrayList<ViewGroup> {
        // The boundary is included when it is reached. If it is not an ancestor of view, the path
        // runs to the top.
        val result = ArrayList<ViewGroup>()
        var current = view
        while (current != null) {
            result.add(current)
            if (current === boundary) break
            current = current.parent as? ViewGroup
        }
        return result
    }

    /**
     * One count is restored on each view from view up through boundary, matching the pushes made
     * for that chain, and then the stored tail is dropped.
     */
    fun restoreClipChainUpTo(view: ViewGroup, boundary: ViewGroup?) {
        @Suppress("UNCHECKED_CAST")
        var current: ViewGroup? = view
        while (current != null) {
            restoreClipState(current)
            if (current === boundary) break
            current = current.parent as? ViewGroup
        }
        registeredOverflowAncestorTail = null
    }

    @Suppress("UNCHECKED_CAST")
    fun updateClipChain(
        oldTarget: ViewGroup?,
        oldTail: ViewGroup?,
        newPath: ArrayList<ViewGroup>
    ) {
        // The old path is rebuilt from the current parents between the stored target and tail.
        val oldPath = collectPathUpTo(oldTarget, oldTail)

        // 找出公共后缀（从祖先端倒数比较）
        var oldEnd = oldPath.lastIndex
        // For example, with old [A, B, C, D] and new [E, C, D], the shared C and D stop the loop
        // at oldEnd 1 and newEnd 0. A and B are restored, E is pushed, and C and D keep their
        // counts.
        var newEnd = newPath.lastIndex
        while (oldEnd >= 0 && newEnd >= 0 && oldPath[oldEnd] === newPath[newEnd]) {
            oldEnd--
            newEnd--
        }

        // 恢复旧链中公共后缀之外的部分
        for (i in 0..oldEnd) restoreClipState(oldPath[i])

        // 应用新链中公共后缀之外的部分
        for (i in 0..newEnd) pushClipState(newPath[i])
    }
}

/**
 * These properties map onto the interface accessors and are used by the default methods above.
 */
var OverflowClipHost.overflow: Int
    get() = getOverflow()
    set(value) = setOverflow(value)

val OverflowClipHost.resolvedOverflow: Int
    get() = getResolvedOverflow()

var OverflowClipHost.pendingOverflowSync: Boolean
    get() = getPendingOverflowSync()
    set(value) = setPendingOverflowSync(value)

var OverflowClipHost.weakOverflowChildren: MutableList<WeakReference<ViewGroup>>?
    get() = getWeakOverflowChildren()
    set(value) = setWeakOverflowChildren(value)

var OverflowClipHost.registeredOverflowParent: WeakReference<ViewGroup>?
    get() = getRegisteredOverflowParent()
    set(value) = setRegisteredOverflowParent(value)

var OverflowClipHost.registeredOverflowAncestorTail: WeakReference<ViewGroup>?
    get() = getRegisteredOverflowAncestorTail()
    set(value) = setRegisteredOverflowAncestorTail(value)

var OverflowClipHost.hasLocalOverflowClipRef: Boolean
    get() = getHasLocalOverflowClipRef()
    set(value) = setHasLocalOverflowClipRef(value)

/**
 * This is the ViewGroup whose clip flags, tags and parent chain the default methods operate on.
 */
val OverflowClipHost.implView: ViewGroup
    get() = getImplView()
