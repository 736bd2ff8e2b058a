/*
 * Every accepted form comes back with its text rebuilt as none or blur(<radius>) through
 * CssValues.toCssString, alongside the radius value.
 */
package io.dcloud.uniappxv

import io.dcloud.uniappxv.runtime.UniCSSUnitValue
import io.dcloud.uniappxv.utils.ValueHelper
import java.util.Locale

/**
 * 解析 backdrop-filter：null / "none" 为无滤镜，"blur(<length>)" 或一个长度值为模糊半径；无法解析时返回 null
 */
internal object CssBlurParser {
    fun parse(value: Any?): ParsedBackdropFilter? {
        return when (value) {
            null -> ParsedBackdropFilter("none", null)
            is UniCSSUnitValue -> ParsedBackdropFilter("blur(${CssValues.toCssString(value)})", value)
            is String -> {
                // The value is trimmed and lower-cased first, so " BLUR(4PX) " is accepted.
                val text = value.trim().lowercase(Locale.ROOT)
                if (text.isEmpty() || text == "none") {
                    return ParsedBackdropFilter("none", null)
                }
                if (!text.startsWith("blur(") || !text.endsWith(")")) {
                    return null
                }
                // Five is the length of "blur(".
                val argument = text.substring(5, text.length - 1).trim()
                // blur() with an empty argument gets a zero radius.
                val radius = if (argument.isEmpty()) UniCSSUnitValue(0f, 2) else ValueHelper.parseUniCSSUnitValue(argument)
                // A NaN or negative radius rejects the whole value rather than being clamped.
                if (radius.value.isNaN() || radius.value < 0f) {
                    return null
                }
                ParsedBackdropFilter("blur(${CssValues.toCssString(radius)})", radius)
            }

            else -> null
        }
    }
}
