/*
 * Walks up parent links and returns true if the view or any ancestor is the given scrollable. A
 * null view returns false.
 */
package io.dcloud.uniappxv

import android.view.View
import android.view.ViewGroup

internal object ViewUtils {
  fun isViewOrAncestor(view: View?, ancestor: ScrollableView): Boolean {
    if (view == ancestor) {
      return true
    }
    val parent = view?.parent
    return parent is ViewGroup && isViewOrAncestor(parent, ancestor)
  }
}
