/*
 * Contract for a text layout object. It collects text, width and style settings and builds an
 * Android text Layout from them. Most style setters come in overloads taking an integer code, a
 * string, a number with a unit, or a CSS value object. setText and setMaxLines also have variants
 * with a needsSync flag. measure turns layout constraints into a size, and createNativeLayout
 * builds a Layout for a suggested width under a given measure mode. append accepts another
 * UniTextLayout, and getText returns the current text.
 */
package io.dcloud.uniappxv.runtime

import android.text.Layout
import io.dcloud.uniappxv.FloatRect
import io.dcloud.uniappxv.bridge.UniNativeMeasureMode

interface UniTextLayout {
    fun getElementId(): Int
    fun createNativeLayoutIfNeeded(): Layout?
    fun createNativeLayout(suggestedWidth: Float, widthMode: UniNativeMeasureMode): Layout?
    fun measure(constraints: UniLayoutConstraintSize): UniLayoutSize
    fun applyStyle(name: Int, value: Any): Boolean
    fun setLayoutWidth(width: Float, border: FloatRect?, padding: FloatRect?)
    fun setMaxLines(maxLines: Int, needsSync: Boolean)
    fun setWhiteSpace(value: Int)
    fun setDirection(value: Int)
    fun setText(text: String, needsSync: Boolean)
    fun setWhiteSpace(value: String)
    fun setTextAlign(value: Int)
    fun setTextAlign(value: String)
    fun setWordBreak(value: Int)
    fun setTextOverflow(value: Int)
    fun getNativeLayout(): Layout?
	fun setMaxLines(maxLines: Int)
	fun setFontSize(fontSize: UniCSSUnitValue)
	fun setFontStyle(fontStyle: Int)
	fun setFontSize(fontSize: Number, unit: Int)
	fun setFontStyle(fontStyle: String)
	fun setLetterSpacing(letterSpacing: Number, unit: Int)
	fun setFontSize(fontSize: String)
	fun setTextDecorationLine(decorationLine: Int)
	fun setLineHeight(lineHeight: UniCSSLineHeightType)
	fun setLineHeight(lineHeight: UniCSSUnitValue)
	fun setLineHeight(lineHeight: Number, unit: Int)
	fun setTextDecoration(decoration: UniCSSTextDecorationStyle)
	fun append(text: UniTextLayout)
	fun setColor(color: Int)
	fun setBackgroundColor(color: Int)
	fun setFontFamily(fontFamily: String)
	fun setLetterSpacing(letterSpacing: UniCSSUnitValue)
	fun setTextShadow(textShadow: UniCSSTextShadow)
	fun setFontWeight(fontWeight: Number)
	fun setFontWeight(fontWeight: String)
	fun setLineHeight(lineHeight: String)
	fun setColor(color: String)
	fun setLetterSpacing(letterSpacing: String)
	fun setTextOverflow(textOverflow: String)
	fun setTextShadow(textShadow: String)
	fun setText(text: String)
	fun getText(): String
}
