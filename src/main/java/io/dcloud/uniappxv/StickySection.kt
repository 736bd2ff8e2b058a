package io.dcloud.uniappxv

/** A sticky-section: the group of sticky headers that push each other up. */
interface StickySection {
    val pushPinnedHeader: Boolean
    val lastStickyHeader: StickyViewProvider?
    val index: Int
}
