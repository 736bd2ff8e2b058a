/*
 * Parses a box-shadow value into one shadow in px and works out the space an outer shadow needs on
 * each side. from accepts an existing shadow or a string. It keeps only the first comma-separated
 * shadow, splits it into tokens, and sorts each into inset, a length or a color. It returns null
 * for none, for fewer than two lengths or for more than four.
 */
package io.dcloud.uniappxv.runtime

import android.graphics.Color
import io.dcloud.uniappxv.ColorGradientUtils
import io.dcloud.uniappxv.splitFirstToken
import io.dcloud.uniappxv.utils.ValueHelper
import kotlin.math.max

/**
 * 盒子阴影，长度单位为 px
 */
data class UniNativeBoxShadow(
    var isInset: Boolean = false,
    var offsetX: Float = 0f,
    var offsetY: Float = 0f,
    var blurRadius: Float = 0f,
    var spreadRadius: Float = 0f,
    var color: Int = Color.BLACK
) {
    // 外部阴影在元素各边需要额外占用的空间
    val paddingLeft: Float
        get() = max(0f, blurRadius + spreadRadius - offsetX)
    /**
     * Example: blur 4, spread 2 and offsetY -10 give paddingTop 16 and paddingBottom max(0, -4) =
     * 0.
     */
    val paddingTop: Float
        get() = max(0f, blurRadius + spreadRadius - offsetY)
    val paddingRight: Float
        get() = max(0f, blurRadius + spreadRadius + offsetX)
    val paddingBottom: Float
        get() = max(0f, blurRadius + spreadRadius + offsetY)

    companion object {
        /**
         * 解析 box-shadow：[inset] offset-x offset-y [blur-radius [spread-radius]] [color]，
         * 多个阴影时只取第一个；none 或无法解析时返回 null
         */
        fun from(value: Any?): UniNativeBoxShadow? {
            // An existing shadow is returned as the same instance; any non-string otherwise gives
            // null.
            if (value is UniNativeBoxShadow) {
                return value
            }
            val text = (value as? String)?.trim() ?: return null
            if (text.isEmpty() || text.equals("none", ignoreCase = true)) {
                return null
            }
            // Only the first shadow is parsed; later ones are ignored.
            var rest = firstShadow(text)
            val shadow = UniNativeBoxShadow()
            val lengths = ArrayList<Float>(4)
            while (rest.isNotEmpty()) {
                val (token, remainder) = splitFirstToken(rest)
                rest = remainder
                val first = token[0]
                when {
                    token.equals("inset", ignoreCase = true) -> shadow.isInset = true
                    // A token starting with a digit, sign or dot is a length, converted by
                    // ValueHelper.value2px; order decides its meaning: offsetX, offsetY, blur,
                    // spread.
                    first.isDigit() || first == '-' || first == '+' || first == '.' -> {
                        // A fifth length rejects the whole value.
                        if (lengths.size == 4) return null
                        lengths.add(ValueHelper.value2px(token))
                    }
                    else -> shadow.color = ColorGradientUtils.parseColor(token, Color.BLACK)
                }
            }
            if (lengths.size < 2) {
                return null
            }
            shadow.offsetX = lengths[0]
            shadow.offsetY = lengths[1]
            // Blur is clamped at zero, while spread may stay negative.
            shadow.blurRadius = max(0f, lengths.getOrElse(2) { 0f })
            shadow.spreadRadius = lengths.getOrElse(3) { 0f }
            return shadow
        }

        // Commas inside parentheses do not split, so "1px 1px rgba(0,0,0,0.5), 2px 2px red" yields
        // "1px 1px rgba(0,0,0,0.5)"; a stray ")" never drives depth below zero.
        private fun firstShadow(text: String): String {
            var depth = 0
            for (i in text.indices) {
                when (text[i]) {
                    '(' -> depth++
                    ')' -> if (depth > 0) depth--
                    ',' -> if (depth == 0) return text.substring(0, i).trim()
                }
            }
            return text
        }
    }
}
