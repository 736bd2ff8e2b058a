/*
 * Declares host setters for native-view properties. They cover text selection colors, image
 * source, scroll offsets and thresholds, scroll bars, refresher settings, rich-text html and fade
 * display.
 */
package io.dcloud.uniappxv.vue.dynamic

interface ITemplateRenderNativeViewPropertyHostAdapter {
    fun selectionBackgroundColor(node: Any?, value: Int)

    fun selectionHandleColor(node: Any?, value: Int)

    fun associativeContainer(node: Any?, value: Int)

    fun src(node: Any?, value: String)

    fun androidOverScroll(node: Any?, value: Boolean)

    /**
     * Scroll offsets and thresholds are plain Floats with no unit argument, unlike the
     * unit-carrying lengths in the style adapters.
     */
    fun scrollLeft(node: Any?, value: Float)

    fun scrollTop(node: Any?, value: Float)

    fun upperThreshold(node: Any?, value: Float)

    fun lowerThreshold(node: Any?, value: Float)

    fun scrollIntoView(node: Any?, value: String)

    fun scrollWithAnimation(node: Any?, value: Boolean)

    fun showScrollbar(node: Any?, value: Boolean)

    /**
     * The type, mode, direction and slot setters take Int codes, whose meanings are defined by the
     * host.
     */
    fun type(node: Any?, value: Int)

    /**
     * This is the only setter here with a nullable value, so the host must accept null for the
     * refresher color.
     */
    fun androidRefresherColor(node: Any?, value: Int?)
    fun userSelect(node: Any?, value: Boolean)
    fun html(node: Any?, value: String)

    fun androidScrollbarDraggable(node: Any?, value: Boolean)
    fun lazyLoad(node: Any?, value: Boolean)
    fun mode(node: Any?, value: Int)
    fun bounces(node: Any?, value: Boolean)
    fun refresherEnabled(node: Any?, value: Boolean)
    fun refresherTriggered(node: Any?, value: Boolean)
    fun disableSplitScreenRender(node: Any?, value: Boolean)
    fun refresherBackground(node: Any?, value: Int)
    fun refresherDefaultStyle(node: Any?, value: Int)
    fun refresherThreshold(node: Any?, value: Float)
    fun refresherMaxDragDistance(node: Any?, value: Float)
    fun direction(node: Any?, value: Int)
    fun fadeShow(node: Any?, value: Boolean)

    fun slot(node: Any?, value: Int)
}
