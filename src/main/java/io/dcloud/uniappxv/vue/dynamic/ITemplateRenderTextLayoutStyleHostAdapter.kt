/*
 * Host hooks that apply style values to an untyped text layout node. Most values arrive as Int
 * codes or Float amounts, and size-like values carry a separate Int unit.
 */
package io.dcloud.uniappxv.vue.dynamic

interface ITemplateRenderTextLayoutStyleHostAdapter {
    fun setColor(node: Any, value: Int)
    fun setBackgroundColor(node: Any, value: Int)
    fun setFontSize(node: Any, value: Float, unit: Int)
    fun setFontWeight(node: Any, value: Int)
    /**
     * Float overload of the Int form above; which one runs depends on the static type of the
     * caller's value.
     */
    fun setFontWeight(node: Any, value: Float)
    fun setFontStyle(node: Any, value: Int)
    fun setFontFamily(node: Any, value: String)
    fun setTextOverflow(node: Any, value: Int)
    fun setLetterSpacing(node: Any, value: Float, unit: Int)
    fun setWordBreak(node: Any, value: Int)
    fun setTextAlign(node: Any, value: Int)
    fun setDirection(node: Any, value: Int)
    fun setWhiteSpace(node: Any, value: Int)
    fun setTextDecorationLine(node: Any, value: Int)
    fun setLineHeight(node: Any, value: Int)
    /**
     * Line height has an Int-only form above and this Float form with a unit.
     */
    fun setLineHeight(node: Any, value: Float, unit: Int)
    fun setTextShadow(node: Any, value: Any)
}
