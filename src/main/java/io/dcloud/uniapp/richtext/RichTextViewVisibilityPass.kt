package io.dcloud.uniapp.richtext

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup

/**
 * Shares the ancestor path up to the root across all visibility checks of one coordinated pass.
 */
class RichTextViewVisibilityPass {
  private var root: View? = null
  private val sharedAncestors = ArrayList<View>()
  private val visibleRect = Rect()

  /**
   * Clears anything cached by a pass that was never ended.
   */
  fun begin(root: View) {
    end()
    this.root = root
  }

  fun invalidate() {
    sharedAncestors.clear()
  }

  fun end() {
    invalidate()
    root = null
  }

  /**
   * True only when proven offscreen; any doubt (no pass, zero size, detached parent) answers
   * false.
   */
  fun isDefinitelyOffscreen(view: View): Boolean {
    val root = this.root ?: return false
    if (view.width <= 0 || view.height <= 0) return false

    // Walk up to the shared path, keeping the outermost clipping ancestor passed on the way
    // (or the first shared ancestor if none clips), then read its window rectangle once.
    var coveringClip: ViewGroup? = null
    var ancestor: View = view.parent as? View ?: return false
    // The path from the first checked view's parent to the root is built once per pass; a chain
    // that never reaches the root is discarded.
    if (sharedAncestors.isEmpty()) {
      var current: View = ancestor
      while (true) {
        sharedAncestors += current
        if (current === root) break
        current = current.parent as? View ?: run {
          invalidate()
          return false
        }
      }
    }
    while (true) {
      val reachesSharedPath = isSharedAncestor(ancestor)
      // Below the shared path each clipping ancestor replaces the last, keeping the outermost; the
      // first shared ancestor is taken only if none clipped.
      if (
        (!reachesSharedPath || coveringClip == null) &&
        ancestor is ViewGroup &&
        ancestor.clipChildren &&
        ancestor.parent.let { it is ViewGroup && it.clipChildren } &&
        ancestor.width > 0 &&
        ancestor.height > 0
      ) {
        coveringClip = ancestor
      }
      if (reachesSharedPath) {
        // Without any candidate the view is not treated as offscreen.
        return coveringClip?.getGlobalVisibleRect(visibleRect) == false
      }
      ancestor = ancestor.parent as? View ?: return false
    }
  }

  private fun isSharedAncestor(view: View): Boolean {
    for (index in 0 until sharedAncestors.size) {
      if (sharedAncestors[index] === view) return true
    }
    return false
  }
}
