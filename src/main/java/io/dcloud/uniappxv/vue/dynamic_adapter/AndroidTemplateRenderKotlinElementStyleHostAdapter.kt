package io.dcloud.uniappxv.vue.dynamic_adapter

import io.dcloud.uniappxv.runtime.UniCSSLineHeightType
import io.dcloud.uniappxv.runtime.UniNativeLinearGradient
import io.dcloud.uniappxv.vue.dynamic.ITemplateRenderKotlinElementStyleHostAdapter

// updateStyle takes the runtime's numeric style property ids.
internal class AndroidTemplateRenderKotlinElementStyleHostAdapter : ITemplateRenderKotlinElementStyleHostAdapter {
    override fun backgroundClip(node: Any?, value: Int) {
        requireElementNode(node).backgroundClip(value)
    }

    override fun backgroundColor(node: Any?, value: Int) {
        requireElementNode(node).backgroundColor(value)
    }

    override fun backgroundImage(node: Any?, value: Any?) {
        requireElementNode(node).backgroundImage(value as? UniNativeLinearGradient)
    }

    override fun display(node: Any?, value: Int) {
        requireElementNode(node).display(value)
    }

    override fun setColor(node: Any?, value: Int) {
        requireElementNode(node).updateStyle(75, value)
    }

    override fun setDirection(node: Any?, value: Int) {
        requireElementNode(node).updateStyle(113, value)
    }

    override fun setFontFamily(node: Any?, value: String) {
        requireElementNode(node).updateStyle(68, value)
    }

    override fun setFontSize(node: Any?, value: Float, unit: Int) {
        requireElementNode(node).updateStyle(69, unitValue(value, unit))
    }

    override fun setFontStyle(node: Any?, value: Int) {
        requireElementNode(node).updateStyle(70, value)
    }

    override fun setFontWeight(node: Any?, value: Float) {
        requireElementNode(node).updateStyle(71, value)
    }

    override fun setFontWeight(node: Any?, value: Int) {
        requireElementNode(node).updateStyle(71, value)
    }

    override fun setLetterSpacing(node: Any?, value: Float, unit: Int) {
        requireElementNode(node).updateStyle(73, unitValue(value, unit))
    }

    override fun setLineHeight(node: Any?, value: Float, unit: Int) {
        requireElementNode(node).updateStyle(72, unitValue(value, unit))
    }

    override fun setLineHeight(node: Any?, value: Int) {
        // Only the "normal" keyword is supported as an enum line-height.
        val enumValue = UniCSSLineHeightType.Normal
        if (value != enumValue.ordinal) {
            throw IllegalStateException("Dynamic render data adapter element line-height enum value $value is unsupported.")
        }
        requireElementNode(node).updateStyle(72, enumValue)
    }

    override fun setTextAlign(node: Any?, value: Int) {
        requireElementNode(node).updateStyle(76, value)
    }

    override fun setTextDecorationLine(node: Any?, value: Int) {
        requireElementNode(node).updateStyle(79, value)
    }

    override fun setTextOverflow(node: Any?, value: Int) {
        requireElementNode(node).updateStyle(82, value)
    }

    override fun setTextShadow(node: Any?, value: Any?) {
        requireElementNode(node).updateStyle(83, value)
    }

    override fun setWhiteSpace(node: Any?, value: Int) {
        requireElementNode(node).updateStyle(84, value)
    }

    override fun setWordBreak(node: Any?, value: Int) {
        requireElementNode(node).updateStyle(114, value)
    }

    override fun visibility(node: Any?, value: Int) {
        requireElementNode(node).visibility(value)
    }
}
