package io.dcloud.uniappxv

import android.view.View

object ViewHierarchyUtils {
    /** The page body that [view] is drawn in (the view itself when it is the body), or null when it is not in a page. */
    fun findHostView(view: View): View? {
        var current: View? = view
        while (current != null) {
            if (current is ZOrderedContainerView) return current
            current = current.parent as? View
        }
        return null
    }
}
