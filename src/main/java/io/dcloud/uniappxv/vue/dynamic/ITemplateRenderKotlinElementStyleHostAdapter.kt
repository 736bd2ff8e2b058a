/*
 * Declares host setters for text and box styles on untyped nodes. Most enumerated values are
 * passed as Int codes, and lengths are passed as a Float plus an Int unit.
 */
package io.dcloud.uniappxv.vue.dynamic

interface ITemplateRenderKotlinElementStyleHostAdapter {
    fun setColor(node: Any?, value: Int)

    fun setFontSize(node: Any?, value: Float, unit: Int)

    /**
     * Overloaded so that a weight can arrive as either an Int or a Float, and the host must
     * implement both forms.
     */
    fun setFontWeight(node: Any?, value: Int)
    fun setFontWeight(node: Any?, value: Float)

    fun setFontStyle(node: Any?, value: Int)

    fun setFontFamily(node: Any?, value: String)

    fun setTextAlign(node: Any?, value: Int)

    fun setWhiteSpace(node: Any?, value: Int)

    /**
     * Line height has two overloads, a bare Int and a Float with a unit.
     */
    fun setLineHeight(node: Any?, value: Int)
    fun setLineHeight(node: Any?, value: Float, unit: Int)

    fun setTextDecorationLine(node: Any?, value: Int)

    fun setTextOverflow(node: Any?, value: Int)

    fun setLetterSpacing(node: Any?, value: Float, unit: Int)

    fun backgroundColor(node: Any?, value: Int)

    /**
     * Background image and text shadow take Any?, which leaves the shape of these composite values
     * to the host.
     */
    fun backgroundImage(node: Any?, value: Any?)

    fun backgroundClip(node: Any?, value: Int)

    fun display(node: Any?, value: Int)

    fun visibility(node: Any?, value: Int)

    fun setWordBreak(node: Any?, value: Int)

    fun setTextShadow(node: Any?, value: Any?)

    fun setDirection(node: Any?, value: Int)
}
