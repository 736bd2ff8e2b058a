/*
 * Writes style values from template rendering onto runtime elements. Background clip, background
 * color, background image, display and visibility call dedicated element methods. Every other
 * property goes through updateStyle with a UniCSSPropertyID. Sized properties such as font size,
 * letter spacing and line height first combine the number with its unit code through unitValue.
 * Line height also accepts an enum form, which is checked before the node is touched.
 */
package io.dcloud.uniappxv.vue.dynamic_adapter

import io.dcloud.uniappxv.runtime.UniCSSLineHeightType
import io.dcloud.uniappxv.runtime.UniCSSPropertyID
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

    /**
     * Any value that is not a UniNativeLinearGradient, null included, is passed to the element as
     * null.
     */
    override fun backgroundImage(node: Any?, value: Any?) {
        requireElementNode(node).backgroundImage(value as? UniNativeLinearGradient)
    }

    override fun display(node: Any?, value: Int) {
        requireElementNode(node).display(value)
    }

    override fun setColor(node: Any?, value: Int) {
        requireElementNode(node).updateStyle(UniCSSPropertyID.Color, value)
    }

    override fun setDirection(node: Any?, value: Int) {
        requireElementNode(node).updateStyle(UniCSSPropertyID.Direction, value)
    }

    override fun setFontFamily(node: Any?, value: String) {
        requireElementNode(node).updateStyle(UniCSSPropertyID.FontFamily, value)
    }

    /**
     * The size and its unit code travel together as one unitValue result, so updateStyle never
     * sees the bare float without its unit.
     */
    override fun setFontSize(node: Any?, value: Float, unit: Int) {
        requireElementNode(node).updateStyle(UniCSSPropertyID.FontSize, unitValue(value, unit))
    }

    override fun setFontStyle(node: Any?, value: Int) {
        requireElementNode(node).updateStyle(UniCSSPropertyID.FontStyle, value)
    }

    /**
     * Font weight has a Float overload and an Int overload. Both pass the number through
     * untouched, and the element decides how to read it.
     */
    override fun setFontWeight(node: Any?, value: Float) {
        requireElementNode(node).updateStyle(UniCSSPropertyID.FontWeight, value)
    }

    override fun setFontWeight(node: Any?, value: Int) {
        requireElementNode(node).updateStyle(UniCSSPropertyID.FontWeight, value)
    }

    override fun setLetterSpacing(node: Any?, value: Float, unit: Int) {
        requireElementNode(node).updateStyle(UniCSSPropertyID.LetterSpacing, unitValue(value, unit))
    }

    override fun setLineHeight(node: Any?, value: Float, unit: Int) {
        requireElementNode(node).updateStyle(UniCSSPropertyID.LineHeight, unitValue(value, unit))
    }

    /**
     * This overload covers the keyword form of line-height. The Float overload covers sized
     * values.
     */
    override fun setLineHeight(node: Any?, value: Int) {
        // Only the "normal" keyword is supported as an enum line-height.
        val enumValue = UniCSSLineHeightType.Normal
        // The int is compared with Normal's ordinal. For example, if Normal sits at ordinal 0,
        // passing 0 continues and passing 1 throws. Because the check runs before
        // requireElementNode, a rejected value leaves the element unchanged.
        if (value != enumValue.ordinal) {
            throw IllegalStateException("Dynamic render data adapter element line-height enum value $value is unsupported.")
        }
        // The enum constant itself is stored, not the int that was passed in.
        requireElementNode(node).updateStyle(UniCSSPropertyID.LineHeight, enumValue)
    }

    override fun setTextAlign(node: Any?, value: Int) {
        requireElementNode(node).updateStyle(UniCSSPropertyID.TextAlign, value)
    }

    override fun setTextDecorationLine(node: Any?, value: Int) {
        requireElementNode(node).updateStyle(UniCSSPropertyID.TextDecorationLine, value)
    }

    override fun setTextOverflow(node: Any?, value: Int) {
        requireElementNode(node).updateStyle(UniCSSPropertyID.TextOverflow, value)
    }

    /**
     * The text shadow value is forwarded as-is with no cast or check, unlike backgroundImage.
     */
    override fun setTextShadow(node: Any?, value: Any?) {
        requireElementNode(node).updateStyle(UniCSSPropertyID.TextShadow, value)
    }

    override fun setWhiteSpace(node: Any?, value: Int) {
        requireElementNode(node).updateStyle(UniCSSPropertyID.WhiteSpace, value)
    }

    override fun setWordBreak(node: Any?, value: Int) {
        requireElementNode(node).updateStyle(UniCSSPropertyID.WordBreak, value)
    }

    /**
     * Visibility, like display, uses its own element method rather than updateStyle.
     */
    override fun visibility(node: Any?, value: Int) {
        requireElementNode(node).visibility(value)
    }
}
