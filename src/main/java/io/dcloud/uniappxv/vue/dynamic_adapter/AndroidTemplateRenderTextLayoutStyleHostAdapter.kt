/*
 * Applies text-layout style calls from the Dynamic ABI to the node returned by
 * requireTextLayoutNode. Values and unit codes pass through unchanged. The two overloads each of
 * setFontWeight and setLineHeight pick the node setter by argument type. Only line-height and
 * text-shadow inspect or convert their argument here.
 */
package io.dcloud.uniappxv.vue.dynamic_adapter

import io.dcloud.uniappxv.runtime.UniCSSLineHeightType
import io.dcloud.uniappxv.runtime.UniCSSTextShadow
import io.dcloud.uniappxv.vue.dynamic.ITemplateRenderTextLayoutStyleHostAdapter

/**
 * Android 端 textLayout 样式 adapter，负责把 ABI 样式调用映射到 `UniTextLayout` 的文本样式字段。  
 */
internal class AndroidTemplateRenderTextLayoutStyleHostAdapter : ITemplateRenderTextLayoutStyleHostAdapter {
    override fun setBackgroundColor(node: Any, value: Int) {
        node.requireTextLayoutNode().setBackgroundColor(value)
    }

    override fun setColor(node: Any, value: Int) {
        node.requireTextLayoutNode().setColor(value)
    }

    override fun setDirection(node: Any, value: Int) {
        node.requireTextLayoutNode().setDirection(value)
    }

    override fun setFontFamily(node: Any, value: String) {
        node.requireTextLayoutNode().setFontFamily(value)
    }

    /**
     * The size and its unit code are forwarded together, with no unit conversion in this adapter.
     */
    override fun setFontSize(node: Any, value: Float, unit: Int) {
        node.requireTextLayoutNode().setFontSize(value, unit)
    }

    override fun setFontStyle(node: Any, value: Int) {
        node.requireTextLayoutNode().setFontStyle(value)
    }

    override fun setFontWeight(node: Any, value: Int) {
        node.requireTextLayoutNode().setFontWeight(value)
    }

    override fun setFontWeight(node: Any, value: Float) {
        node.requireTextLayoutNode().setFontWeight(value)
    }

    override fun setLetterSpacing(node: Any, value: Float, unit: Int) {
        node.requireTextLayoutNode().setLetterSpacing(value, unit)
    }

    /**
     * Enum form of line-height. Only the ordinal of UniCSSLineHeightType.Normal is accepted, and
     * it is applied as that enum constant. Any other value throws IllegalStateException, so
     * numeric line heights must arrive through the Float overload with a unit.
     */
    override fun setLineHeight(node: Any, value: Int) {
        val lineHeightType = UniCSSLineHeightType.Normal
        if (value == lineHeightType.ordinal) {
            node.requireTextLayoutNode().setLineHeight(lineHeightType)
            return
        }
        throw IllegalStateException(
            "Dynamic render data adapter textLayout line-height enum value $value is unsupported.",
        )
    }

    override fun setLineHeight(node: Any, value: Float, unit: Int) {
        node.requireTextLayoutNode().setLineHeight(value, unit)
    }

    override fun setTextAlign(node: Any, value: Int) {
        node.requireTextLayoutNode().setTextAlign(value)
    }

    override fun setTextDecorationLine(node: Any, value: Int) {
        node.requireTextLayoutNode().setTextDecorationLine(value)
    }

    override fun setTextOverflow(node: Any, value: Int) {
        node.requireTextLayoutNode().setTextOverflow(value)
    }

    /**
     * Strict cast: the value must be a UniCSSTextShadow, such as the one the style factory's
     * createUniCSSTextShadow returns. Anything else throws ClassCastException.
     */
    override fun setTextShadow(node: Any, value: Any) {
        node.requireTextLayoutNode().setTextShadow(value as UniCSSTextShadow)
    }

    override fun setWhiteSpace(node: Any, value: Int) {
        node.requireTextLayoutNode().setWhiteSpace(value)
    }

    override fun setWordBreak(node: Any, value: Int) {
        node.requireTextLayoutNode().setWordBreak(value)
    }
}
