/*
 * Converts line-height values between CSS text and UniCSSUnitValue or UniCSSLineHeightType.
 * toCssString formats a value back to text. parseCssValue accepts null, the normal keyword, unit
 * values, numbers and strings, and returns null for negative, NaN or infinite numbers, unknown
 * units and unparseable text.
 */
package io.dcloud.uniappxv

import io.dcloud.uniappxv.runtime.UniCSSLineHeightType
import io.dcloud.uniappxv.runtime.UniCSSUnitType
import io.dcloud.uniappxv.runtime.UniCSSUnitValue
import io.dcloud.uniappxv.utils.ValueHelper

object CssValues {
    /**
     * Unit 4 is formatted with 3 decimals and other units with 2; plain numbers get no unit, and
     * unsupported types give null.
     */
    fun toCssString(value: Any?): String? = when (value) {
        is UniCSSLineHeightType -> "normal"
        is UniCSSUnitValue -> ValueHelper.formatCssNumber(
            value.value,
            if (value.unit == 4) 3 else 2
        ) + UniCSSUnitType.toName(value.unit)
        is Number -> ValueHelper.formatCssNumber(value)
        is String -> value
        else -> null
    }

    fun parseCssValue(value: Any?): Any? {
        return when (value) {
            // Null, the keyword, a blank string and "normal" in any case all map to Normal.
            null -> UniCSSLineHeightType.Normal
            is UniCSSLineHeightType -> UniCSSLineHeightType.Normal
            is UniCSSUnitValue -> {
                if (!value.value.isNaN() && !value.value.isInfinite() && value.value >= 0 &&
                    value.unit in setOf(0, 2, 3, 4, 5, 6)
                ) value else null
            }
            is Number -> {
                val floatVal = value.toFloat()
                if (!floatVal.isNaN() && !floatVal.isInfinite() && floatVal >= 0) {
                    UniCSSUnitValue(floatVal, 0)
                } else null
            }
            is String -> {
                val trimmed = value.trim()
                if (trimmed.isEmpty() || trimmed.equals("normal", ignoreCase = true)) return UniCSSLineHeightType.Normal
                val lowerTrimmed = trimmed.lowercase()
                // Suffixes are matched case-insensitively on a lowercased copy, and "rpx" and
                // "rem" are tested before "px" and "em". For example, "12RPX" gives ("12", 3) and
                // "1.5rem" gives ("1.5", 6); text with no suffix is unitless (0).
                val (numberStr, unitNumeric) = when {
                    lowerTrimmed.endsWith("rpx") -> trimmed.dropLast(3) to 3
                    lowerTrimmed.endsWith("rem") -> trimmed.dropLast(3) to 6
                    lowerTrimmed.endsWith("px") -> trimmed.dropLast(2) to 2
                    lowerTrimmed.endsWith("em") -> trimmed.dropLast(2) to 5
                    lowerTrimmed.endsWith("%") -> trimmed.dropLast(1) to 4
                    else -> trimmed to 0
                }
                // Text that is not a number, such as "abcpx", gives null; "-2px" parses but is
                // rejected by the non-negative check.
                val number = numberStr.trim().toFloatOrNull() ?: return null
                val v = UniCSSUnitValue(number, unitNumeric)
                if (!v.value.isNaN() && !v.value.isInfinite() && v.value >= 0 &&
                    v.unit in setOf(0, 2, 3, 4, 5, 6)
                ) v else null
            }
            else -> null
        }
    }
}
