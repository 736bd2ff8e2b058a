/*
 * Applies template-render style values to any native node, with no per-type cast. Numeric values
 * go straight to the node. The Any? values are checked or converted here first. Some wrong values
 * throw and some are dropped to null, and transform and the transition values go through normalize
 * helpers. The four border-style sides are packed into one object.
 */
package io.dcloud.uniappxv.vue.dynamic_adapter

import io.dcloud.uniappxv.runtime.UniCSSBackdropFilter
import io.dcloud.uniappxv.runtime.UniCSSTransformOrigin
import io.dcloud.uniappxv.runtime.UniCSSTransitionTimingFunction
import io.dcloud.uniappxv.runtime.UniNativeBorderStyles
import io.dcloud.uniappxv.runtime.UniNativeBoxShadow
import io.dcloud.uniappxv.vue.dynamic.ITemplateRenderNativeViewStyleHostAdapter

internal class AndroidTemplateRenderNativeViewStyleHostAdapter : ITemplateRenderNativeViewStyleHostAdapter {

    /**
     * A null passes through as null. Any non-null value that is not a UniCSSBackdropFilter throws
     * IllegalStateException via error().
     */
    override fun backdropFilter(node: Any?, value: Any?) {
        requireNativeNode(node).backdropFilter(
            when (value) {
                null -> null
                is UniCSSBackdropFilter -> value
                else -> error("Dynamic render data adapter native-view backdrop-filter expects a UniNativeBackdropFilter value.")
            },
        )
    }

    override fun borderColorBottom(node: Any?, value: Int) {
        requireNativeNode(node).borderColorBottom(value)
    }

    override fun borderColorLeft(node: Any?, value: Int) {
        requireNativeNode(node).borderColorLeft(value)
    }

    override fun borderColorRight(node: Any?, value: Int) {
        requireNativeNode(node).borderColorRight(value)
    }

    override fun borderColorTop(node: Any?, value: Int) {
        requireNativeNode(node).borderColorTop(value)
    }

    /**
     * The unit code is forwarded untouched next to the value. The same applies to all four corner
     * radii.
     */
    override fun borderRadiusBottomLeft(node: Any?, value: Float, unit: Int) {
        requireNativeNode(node).borderRadiusBottomLeft(value, unit)
    }

    override fun borderRadiusBottomRight(node: Any?, value: Float, unit: Int) {
        requireNativeNode(node).borderRadiusBottomRight(value, unit)
    }

    override fun borderRadiusTopLeft(node: Any?, value: Float, unit: Int) {
        requireNativeNode(node).borderRadiusTopLeft(value, unit)
    }

    override fun borderRadiusTopRight(node: Any?, value: Float, unit: Int) {
        requireNativeNode(node).borderRadiusTopRight(value, unit)
    }

    /**
     * The four per-side codes are packed in top, right, bottom, left order into a single
     * UniNativeBorderStyles. This makes one node call instead of four.
     */
    override fun borderStyle(node: Any?, top: Int, right: Int, bottom: Int, left: Int) {
        requireNativeNode(node).borderStyle(UniNativeBorderStyles(top, right, bottom, left))
    }

    override fun borderStyleBottom(node: Any?, value: Int) {
        requireNativeNode(node).borderStyleBottom(value)
    }

    override fun borderStyleLeft(node: Any?, value: Int) {
        requireNativeNode(node).borderStyleLeft(value)
    }

    override fun borderStyleRight(node: Any?, value: Int) {
        requireNativeNode(node).borderStyleRight(value)
    }

    override fun borderStyleTop(node: Any?, value: Int) {
        requireNativeNode(node).borderStyleTop(value)
    }

    /**
     * Unlike backdropFilter, a value of the wrong type is not an error. The as? cast turns it into
     * null, the same as passing null.
     */
    override fun boxShadow(node: Any?, value: Any?) {
        requireNativeNode(node).boxShadow(value as? UniNativeBoxShadow)
    }

    override fun opacity(node: Any?, value: Float) {
        requireNativeNode(node).opacity(value)
    }

    override fun overflow(node: Any?, value: Int) {
        requireNativeNode(node).overflow(value)
    }

    override fun pointerEvents(node: Any?, value: Int) {
        requireNativeNode(node).pointerEvents(value)
    }

    override fun position(node: Any?, value: Int) {
        requireNativeNode(node).position(value)
    }

    override fun transform(node: Any?, value: Any?) {
        requireNativeNode(node).transform(normalizeNativeTransform(value))
    }

    /**
     * This is an unchecked cast. A null or any value that is not a UniCSSTransformOrigin throws
     * instead of being ignored.
     */
    override fun transformOrigin(node: Any?, value: Any?) {
        requireNativeNode(node).transformOrigin(value as UniCSSTransformOrigin)
    }

    override fun transitionDelay(node: Any?, value: Float) {
        requireNativeNode(node).transitionDelay(value)
    }

    override fun transitionDuration(node: Any?, value: Float) {
        requireNativeNode(node).transitionDuration(value)
    }

    /**
     * An Int goes to the Int overload as is. Every other value, null included, goes through
     * normalizeNativeTransitionProperties first.
     */
    override fun transitionProperty(node: Any?, value: Any?) {
        when (value) {
            is Int -> requireNativeNode(node).transitionProperty(value)
            else -> requireNativeNode(node).transitionProperty(normalizeNativeTransitionProperties(value))
        }
    }

    /**
     * A ready UniCSSTransitionTimingFunction is used directly. Anything else has to pass
     * requireNativeTransitionTimingFunctions.
     */
    override fun transitionTimingFunction(node: Any?, value: Any?) {
        when (value) {
            is UniCSSTransitionTimingFunction -> requireNativeNode(node).transitionTimingFunction(value)
            else -> requireNativeNode(node).transitionTimingFunction(requireNativeTransitionTimingFunctions(value))
        }
    }

    /**
     * toInt truncates toward zero: 2.9 gives 2 and -1.5 gives -1. NaN gives 0, and out-of-range
     * floats clamp to Int.MIN_VALUE or Int.MAX_VALUE.
     */
    override fun zIndex(node: Any?, value: Float) {
        requireNativeNode(node).zIndex(value.toInt())
    }
}
