/*
 * Parses a CSS border shorthand string into width text, a color int and a style code. When nothing
 * applies, it returns a default border with black color and an empty width.
 */
package io.dcloud.uniappxv.runtime

import android.graphics.Color
import io.dcloud.uniappxv.ColorGradientUtils
import io.dcloud.uniappxv.HashCombiner

data class UniNativeBorder(var width: String, var color: Int, var style: Int) {
    override fun hashCode(): Int {
        val hash = width.hashCode() * 31
        return style.hashCode() + HashCombiner.combine(color, hash, 31)
    }

    companion object {
        fun from(value: Any?): UniNativeBorder {
            val border = UniNativeBorder("", Color.BLACK, 0)
            if (value == null) {
                return border
            }
            if (value is UniNativeBorder) {
                // The value is returned as-is, so the caller shares the same mutable instance.
                return value
            }
            if (value is String) {
                // This check runs before trimming, so " none " is not caught here and goes through
                // token parsing instead.
                if ("none".equals(value, ignoreCase = true)) {
                    return border
                }
                val text = value.trim()
                val tokens = text.split(Regex("\\s+")).filter { token: String -> token.isNotEmpty() }
                if (tokens.isNotEmpty()) {
                    var widthSet = false
                    for (token in tokens) {
                        if (UniNativeBorderStyle.isStyle(token)) {
                            border.style = UniNativeBorderStyle.from(token)
                            continue
                        }

                        val parsed = ColorGradientUtils.parseColor(token, 0)
                        // A zero result counts as a color only for "transparent", which sets color
                        // to 0 instead of being taken as the width.
                        if (parsed != 0 || "transparent".equals(token, ignoreCase = true)) {
                            border.color = parsed
                            continue
                        }
                        // Only the first token that is neither a style nor a color becomes the
                        // width, and later ones are dropped. Repeated styles or colors keep the
                        // last one.
                        if (!widthSet) {
                            border.width = token
                            widthSet = true
                        }
                    }
                }
            }
            return border
        }
    }
}
