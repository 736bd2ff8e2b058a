/*
 * Extends the base view with scroll settings: type, direction, scrollbars, offsets, bounce,
 * scroll-into-view, pull-to-refresh options, edge thresholds and animated scrolling. Most setters
 * return a nullable UniNativeScrollView. associativeContainer and shouldSticky return Unit, and
 * the Android fast-scroll and overscroll setters return a non-null view.
 */
package io.dcloud.uniappxv.runtime

interface UniNativeScrollView : UniNativeBaseView {
    fun type(type: Int): UniNativeScrollView?
    fun direction(direction: Int): UniNativeScrollView?
    fun showScrollbar(show: Boolean): UniNativeScrollView?
    fun hideScrollbar(value: Boolean): UniNativeScrollView?
    fun scrollTop(top: Number): UniNativeScrollView?
    fun scrollLeft(left: Number): UniNativeScrollView?
    fun bounces(bounces: Boolean): UniNativeScrollView?
    fun scrollIntoView(id: String): UniNativeScrollView?
    fun refresherEnabled(enabled: Boolean): UniNativeScrollView?
    fun refresherTriggered(triggered: Boolean): UniNativeScrollView?
    fun refresherDefaultStyle(style: Int): UniNativeScrollView?
    fun refresherBackground(color: Int): UniNativeScrollView?
    fun refresherThreshold(threshold: Number): UniNativeScrollView?
    fun refresherMaxDragDistance(maxDistance: Number): UniNativeScrollView?
    fun lowerThreshold(lower: Number): UniNativeScrollView?
    fun upperThreshold(upper: Number): UniNativeScrollView?
    fun scrollWithAnimation(value: Boolean): UniNativeScrollView?
    fun associativeContainer(value: Int)
    fun shouldSticky(shouldSticky: Boolean)

    fun androidRefresherColor(color: Int?): UniNativeScrollView?
    @Deprecated("Use androidScrollbarDraggable")
    fun androidFastScroll(enabled: Boolean): UniNativeScrollView
    /**
     * The default body forwards to the deprecated androidFastScroll. Implementers therefore need
     * only supply androidFastScroll, and both names behave the same unless this method is
     * overridden.
     */
    fun androidScrollbarDraggable(enabled: Boolean): UniNativeScrollView {
        return androidFastScroll(enabled)
    }
    fun androidOverScroll(overscroll: Boolean): UniNativeScrollView

}
