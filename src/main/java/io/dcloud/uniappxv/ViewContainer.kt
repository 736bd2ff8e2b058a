/*
 * Gives default behaviour to a node whose children are NativeViewHosts. Some children are real
 * Android views; others are render nodes drawn without a view of their own. renderNodeCount tracks
 * how many children are render nodes. Inserting or removing a child keeps that count, the child
 * list, the parent links and the container's ViewGroup in step. Real views found below a child are
 * added to or removed from the container's ViewGroup. While added, they are shifted by the child
 * render offset unless their layout params are pinned. Lifecycle and visibility calls pass down
 * only to render-node children.
 */
package io.dcloud.uniappxv

import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import io.dcloud.uniappxv.ui.OverflowViewGroup

interface ViewContainer : NativeViewHost {
  override fun getAndroidView(): ViewGroup?

  fun getChildren(): List<NativeViewHost>?

  fun getRenderNodeCount(): Int

  fun setRenderNodeCount(count: Int)

  fun insertChildAt(child: NativeViewHost, index: Int)

  // Takes the child out of the child list; returns whether it was listed.
  fun hasChild(child: NativeViewHost): Boolean

  fun clearRenderState() {
    invalidate()
  }

  /**
   * Moves child into this container before anchor, or at index -1 when anchor is null or not
   * listed. The steps run in order. First the child leaves its old parent, which fixes that
   * parent's count and views. Then this count grows. Next it finds where the child's real views go
   * among this group's views. Last, the child is listed and those views are added. Passing the
   * anchor itself as child does nothing.
   */
  fun insertChildAt(child: NativeViewHost, anchor: NativeViewHost?) {
    if (child !== anchor) {
      val realNativeView = child.isRealNativeView
      val parentView = child.parentView
      val containerView = androidView
      // Each offset is read only from a RenderOffsetContainer, and the cast assumes it is also an
      // OverflowViewGroup; otherwise the offset is 0.
      val offsetContainer = this as? RenderOffsetContainer
      val offsetLeft = if (offsetContainer != null) (offsetContainer as OverflowViewGroup).childRenderOffsetLeft else 0
      val offsetTop = if (offsetContainer != null) (offsetContainer as OverflowViewGroup).childRenderOffsetTop else 0
      val parentOffsetContainer = parentView as? RenderOffsetContainer
      val parentOffsetLeft =
        if (parentOffsetContainer != null) (parentOffsetContainer as OverflowViewGroup).childRenderOffsetLeft else 0
      val parentOffsetTop =
        if (parentOffsetContainer != null) (parentOffsetContainer as OverflowViewGroup).childRenderOffsetTop else 0

      // Detach the child from its previous parent first.
      val previousParent = child.parentView
      val removed: Boolean
      if (previousParent == null) {
        removed = false
      } else {
        // hasChild takes the child out; the old parent's count drops only for a render-node child
        // and is held at 0 or more.
        removed = previousParent.hasChild(child)
        if (removed && !realNativeView) {
          previousParent.renderNodeCount = (previousParent.renderNodeCount - 1).coerceAtLeast(0)
        }
      }
      // Real views are removed only when the old parent's ViewGroup is this container's view. That
      // ViewGroup is the parent's own view, or its realParentView for a render node. The old
      // parent's offset is undone on the way out.
      if (removed && containerView != null) {
        var previousGroup: ViewGroup? = null
        if (parentView != null && parentView.isRealNativeView) {
          previousGroup = parentView.androidView
        } else if (parentView != null) {
          previousGroup = parentView.realParentView
        }
        if (previousGroup === containerView) {
          removeNativeViews(child, containerView, parentOffsetLeft, parentOffsetTop)
        }
      }
      // The old parent is redrawn if it is a render node, still draws render-node children, or
      // lost a render-node child.
      if (removed && parentView != this && parentView != null &&
        (!parentView.isRealNativeView || parentView.renderNodeCount > 0 || !realNativeView)
      ) {
        parentView.invalidate()
      }
      if (!realNativeView) {
        renderNodeCount = renderNodeCount + 1
      }

      // Stays -1 when no listed view is found, and addView with -1 puts the views at the end of
      // the group.
      var insertViewIndex = -1
      val childList = if (anchor != null) children else null
      val childIndex = if (anchor != null && childList != null) childList.indexOf(anchor) else -1
      val hasNativeViews = hasAttachableView(child)
      if (containerView != null && hasNativeViews && anchor != null) {
        val siblings = children
        if (siblings != null) {
          // Find the first attached native view at or after the anchor.
          var anchorReached = false
          for (sibling in siblings) {
            if (!anchorReached && sibling !== anchor) {
              continue
            }
            val view = findAttachedView(sibling, containerView)
            if (view != null) {
              insertViewIndex = containerView.indexOfChild(view)
              break
            }
            // Set only after the anchor itself was checked, so the anchor's own view can be the
            // insertion point.
            anchorReached = true
          }
        }
      }
      insertChildAt(child, childIndex)
      child.parentView = this
      // An already attached real-view child is only listed. Otherwise realParentView becomes this
      // container's view, or this container's own realParentView if it is a render node. Its real
      // views are then added with this container's offset.
      if (!child.isAttached || !child.isRealNativeView) {
        child.realParentView = if (isRealNativeView) this.androidView else realParentView
        if (hasNativeViews && containerView != null) {
          addNativeViews(child, containerView, insertViewIndex, offsetLeft, offsetTop)
        }
        if (!isRealNativeView || renderNodeCount > 0) {
          invalidate()
          return
        }
      }
    }
  }

  fun removeChild(child: NativeViewHost) {
    // Computed before the count changes: the redraw is skipped only when this container and the
    // child are both real views and this container has no render-node children.
    val needInvalidate = !(isRealNativeView && renderNodeCount <= 0 && child.isRealNativeView)
    if (!child.isRealNativeView) {
      renderNodeCount = renderNodeCount - 1
    }
    hasChild(child)
    child.parentView = null
    child.realParentView = null
    val containerView = androidView
    if (containerView != null) {
      // Removes the child's real views from this container's view without checking isAttached or
      // undoing offsets.
      detachNativeViews(child, containerView)
    }
    if (needInvalidate) {
      invalidate()
    }
  }

  // A container with a view of its own draws as that view; its render-node children are drawn in its dispatchDraw.
  override fun draw2(canvas: Canvas) {
    getAndroidView()?.draw(canvas)
  }

  /**
   * Only render-node children get the view; real-view children are skipped and not searched below.
   */
  override fun addChildView(child: View, index: Int) {
    getChildren()?.forEach { node ->
      if (!node.isRealNativeView) {
        node.addChildView(child, index)
      }
    }
  }

  override fun setScrollOffset(offset: Int) {
    getChildren()?.forEach { node ->
      if (!node.isRealNativeView) {
        node.setScrollOffset(offset)
      }
    }
  }

  /**
   * Skipped when renderNodeCount is 0 or less; otherwise only render-node children are detached.
   */
  override fun detach() {
    if (renderNodeCount > 0) {
      val list = children
      if (list != null) {
        for (child in list) {
          if (!child.isRealNativeView) {
            child.detach()
          }
        }
      }
    }
  }

  /**
   * Same rule as detach: reset2 goes to render-node children only, and only when the count is
   * positive.
   */
  override fun reset2() {
    if (renderNodeCount > 0) {
      val list = children
      if (list != null) {
        for (child in list) {
          if (!child.isRealNativeView) {
            child.reset2()
          }
        }
      }
    }
  }

  /**
   * Visibility changes go to render-node children only, and only when renderNodeCount is positive.
   */
  override fun onHostVisibilityChanged(view: View, visibility: Int) {
    if (renderNodeCount > 0) {
      val list = children
      if (list != null) {
        for (child in list) {
          if (!child.isRealNativeView) {
            child.onHostVisibilityChanged(view, visibility)
          }
        }
      }
    }
  }

  override fun onHostWindowVisibilityChanged(visibility: Int) {
    if (renderNodeCount > 0) {
      val list = children
      if (list != null) {
        for (child in list) {
          if (!child.isRealNativeView) {
            child.onHostWindowVisibilityChanged(visibility)
          }
        }
      }
    }
  }

  companion object {
    /**
     * Depth first, in child order, returns the first real view whose host has isAttached false and
     * whose parent is group. A render-node host that is not a ViewContainer yields null.
     */
    fun findAttachedView(host: NativeViewHost, group: ViewGroup): View? {
      if (host.isRealNativeView) {
        val view = host.androidView
        if (!host.isAttached && view?.parent === group) {
          return view
        }
        return null
      }
      if (host is ViewContainer) {
        val list = host.children
        if (list != null) {
          for (child in list) {
            val view = findAttachedView(child, group)
            if (view != null) {
              return view
            }
          }
        }
      }
      return null
    }

    /**
     * True when some real view below host has isAttached false. A ContainerNode answers from
     * nativeViewCount alone without visiting its children, and is checked before the ViewContainer
     * case.
     */
    fun hasAttachableView(host: NativeViewHost): Boolean {
      if (host.isRealNativeView) {
        return !host.isAttached
      }
      if (host is ContainerNode) {
        return host.nativeViewCount > 0
      }
      if (host is ViewContainer) {
        val list = host.children
        if (list != null) {
          for (child in list) {
            if (hasAttachableView(child)) {
              return true
            }
          }
        }
      }
      return false
    }

    /**
     * Shifts each real view below host that group holds directly; views held by other parents are
     * skipped.
     */
    fun offsetNativeViews(host: NativeViewHost, group: ViewGroup, dx: Int, dy: Int) {
      if (host.isRealNativeView) {
        val view = host.androidView
        if (view != null && view.parent === group) {
          view.offsetLeftAndRight(dx)
          view.offsetTopAndBottom(dy)
          return
        }
      } else if (host is ViewContainer) {
        val list = host.children
        if (list != null) {
          for (child in list) {
            offsetNativeViews(child, group, dx, dy)
          }
        }
      }
    }

    /**
     * Undoes addNativeViews for views held by group. Overflow clipping is detached, and the offset
     * is subtracted unless the view's OffsetLayoutParams are pinned. The view is then removed.
     * Hosts with isAttached true stay. Example: offsetLeft 12 moves the view back 12 pixels before
     * removal.
     */
    fun removeNativeViews(host: NativeViewHost, group: ViewGroup, offsetLeft: Int, offsetTop: Int) {
      if (host.isRealNativeView) {
        if (!host.isAttached) {
          val view = host.androidView
          if (view != null) {
            val parentGroup = view.parent as? ViewGroup
            if (parentGroup != null && parentGroup === group) {
              (host as? OverflowClipHost)?.detachOverflowChild(parentGroup)
              var applyOffset = false
              // Only views that are themselves NativeViewHosts are shifted; others are removed as
              // they stand.
              if (view is NativeViewHost) {
                val params = view.layoutParams as? OffsetLayoutParams
                applyOffset = !(params != null && params.pinned)
              }
              if (offsetLeft != 0 && applyOffset) {
                view.offsetLeftAndRight(-offsetLeft)
              }
              if (offsetTop != 0 && applyOffset) {
                view.offsetTopAndBottom(-offsetTop)
              }
              parentGroup.removeView(view)
              return
            }
          }
        }
      } else if (host is ViewContainer) {
        val list = host.children
        if (list != null) {
          for (child in list) {
            removeNativeViews(child, group, offsetLeft, offsetTop)
          }
        }
      }
    }

    // Returns the number of native views added to the group.
    fun addNativeViews(host: NativeViewHost, group: ViewGroup, index: Int, offsetLeft: Int, offsetTop: Int): Int {
      var added = 0
      if (host.isRealNativeView) {
        val view = host.androidView
        // A view that already has a parent is neither added nor counted.
        if (view != null && view.parent == null) {
          group.addView(view, if (index == -1) -1 else index)
          var applyOffset = false
          if (!host.isAttached && view is NativeViewHost) {
            val params = view.layoutParams as? OffsetLayoutParams
            applyOffset = !(params != null && params.pinned)
          }
          if (offsetLeft != 0 && applyOffset) {
            view.offsetLeftAndRight(offsetLeft)
          }
          if (offsetTop != 0 && applyOffset) {
            view.offsetTopAndBottom(offsetTop)
          }
          val listener = host as? OverflowClipHost
          if (listener != null) {
            val parentGroup = view.parent as? ViewGroup
            listener.attachOverflowChild(parentGroup ?: group)
          }
          return 1
        }
      } else if (host is ViewContainer) {
        val list = host.children
        if (list != null) {
          for (child in list) {
            // Each child's views go after those added by earlier siblings: from index 3, a first
            // child adding 2 puts the next child's first view at 5. -1 stays -1.
            added += addNativeViews(child, group, if (index == -1) -1 else index + added, offsetLeft, offsetTop)
          }
        }
      }
      return added
    }

    fun detachNativeViews(host: NativeViewHost, group: ViewGroup) {
      if (host.isRealNativeView) {
        val view = host.androidView
        if (view != null) {
          (host as? OverflowClipHost)?.detachOverflowChild(group)
          group.removeView(view)
          return
        }
      } else if (host is ViewContainer) {
        val list = host.children
        if (list != null) {
          for (child in list) {
            detachNativeViews(child, group)
          }
        }
      }
    }
  }
}

/**
 * Property form of getChildren used by the default methods above.
 */
val ViewContainer.children: List<NativeViewHost>?
  get() = getChildren()

/**
 * Property form of getRenderNodeCount and setRenderNodeCount; the default methods read and write
 * the count through it.
 */
var ViewContainer.renderNodeCount: Int
  get() = getRenderNodeCount()
  set(value) = setRenderNodeCount(value)
