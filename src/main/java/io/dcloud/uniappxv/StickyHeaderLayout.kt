package io.dcloud.uniappxv

import android.content.Context
import android.widget.FrameLayout

/** The layer over a scroll-view's content that holds its stuck sticky headers. */
class StickyHeaderLayout(context: Context) : FrameLayout(context) {
    init {
        clipChildren = false
    }
}
