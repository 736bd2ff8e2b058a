package io.dcloud.uniappxv

import android.content.Context
import io.dcloud.uniappxv.ui.OverflowViewGroup

/** Keeps the place (and size) of a sticky header in the scroll content while the header is stuck elsewhere. */
class StickyHeaderContainer(context: Context) : OverflowViewGroup(context) {
    var stickyHeaderView: StickyViewProvider? = null
    var realViewIndex = 0
}
