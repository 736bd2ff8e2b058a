/*
 * Declares host setters for native-view visual styles: opacity, positioning, shadows, transforms,
 * overflow, per-side border styles, colors and radii, backdrop filters and transitions.
 * Enumerations are Int codes, composite values are Any?, and each radius takes a Float plus an Int
 * unit.
 */
package io.dcloud.uniappxv.vue.dynamic

interface ITemplateRenderNativeViewStyleHostAdapter {
    fun opacity(node: Any?, value: Float)

    fun position(node: Any?, value: Int)

    fun boxShadow(node: Any?, value: Any?)

    /**
     * zIndex is passed as a Float here, not an Int.
     */
    fun zIndex(node: Any?, value: Float)

    fun pointerEvents(node: Any?, value: Int)

    fun transform(node: Any?, value: Any?)

    fun overflow(node: Any?, value: Int)

    fun borderStyleTop(node: Any?, value: Int)

    fun borderStyleRight(node: Any?, value: Int)

    fun borderStyleBottom(node: Any?, value: Int)

    fun borderStyleLeft(node: Any?, value: Int)

    /**
     * Sets all four sides in one call, in top, right, bottom, left order, alongside the per-side
     * setters above.
     */
    fun borderStyle(node: Any?, top: Int, right: Int, bottom: Int, left: Int)

    fun borderColorTop(node: Any?, value: Int)

    fun borderColorRight(node: Any?, value: Int)

    fun borderColorBottom(node: Any?, value: Int)

    fun borderColorLeft(node: Any?, value: Int)

    fun borderRadiusTopLeft(node: Any?, value: Float, unit: Int)

    fun borderRadiusTopRight(node: Any?, value: Float, unit: Int)

    fun borderRadiusBottomRight(node: Any?, value: Float, unit: Int)

    fun borderRadiusBottomLeft(node: Any?, value: Float, unit: Int)

    fun backdropFilter(node: Any?, value: Any?)

    fun transformOrigin(node: Any?, value: Any?)

    /**
     * Transition duration and delay are plain Floats with no unit argument, so the host defines
     * the time unit.
     */
    fun transitionDuration(node: Any?, value: Float)

    fun transitionProperty(node: Any?, value: Any?)

    fun transitionTimingFunction(node: Any?, value: Any?)

    fun transitionDelay(node: Any?, value: Float)
}
