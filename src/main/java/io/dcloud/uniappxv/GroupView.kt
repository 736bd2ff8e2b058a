package io.dcloud.uniappxv

import android.view.View

/** A view group that draws its child views in z-index order. */
interface GroupView {
    /**
     * view is nullable; index is the z-index the child is drawn by.
     */
    fun setChildZIndex(view: View?, index: Int)
}
