/*
 * Turns CSS colour strings into ARGB ints through three independent parsers, each checking one
 * syntax and answering NO_MATCH otherwise. The parseColor extension at the end hands off to
 * ColorGradientUtils instead of these parsers.
 */
package io.dcloud.uniappxv

import android.graphics.Color
import androidx.core.graphics.ColorUtils
import java.util.Locale
import kotlin.math.roundToInt

/**
 * CSS 颜色解析器：#rgb/#rgba/#rrggbb/#rrggbbaa、rgb()/rgba()、hsl()/hsla()、颜色关键字与 transparent。
 * 每个解析器返回 (是否匹配, ARGB 颜色值)。
 */
object ColorParser {
    fun interface Parser {
        fun parse(value: String): Pair<Boolean, Int>
    }

    private val NO_MATCH = Pair(false, 0)

    val parsers: List<Parser> = listOf(
        Parser(::parseHex),
        Parser(::parseFunction),
        Parser(::parseName)
    )

    private fun parseHex(value: String): Pair<Boolean, Int> {
        if (!value.startsWith("#")) return NO_MATCH
        val hex = value.substring(1)
        // Any non-hex character fails here; a bare # passes this check and fails on length
        // instead.
        if (hex.any { Character.digit(it, 16) < 0 }) return NO_MATCH
        val digits = when (hex.length) {
            // Short forms double each digit: #f0a becomes ff00aa and #f0a8 becomes ff00aa88.
            3, 4 -> hex.map { "$it$it" }.joinToString("")
            6, 8 -> hex
            else -> return NO_MATCH
        }
        val rgb = digits.substring(0, 6).toInt(16)
        val alpha = if (digits.length == 8) digits.substring(6, 8).toInt(16) else 255
        // Alpha goes in the top byte, so #ff00aa gives 0xFFFF00AA; any alpha above 127 sets the
        // sign bit, making opaque colours negative Ints.
        return Pair(true, (alpha shl 24) or rgb)
    }

    private fun parseFunction(value: String): Pair<Boolean, Int> {
        val open = value.indexOf('(')
        if (open <= 0 || !value.endsWith(")")) return NO_MATCH
        val name = value.substring(0, open).trim().lowercase(Locale.ROOT)
        // Splitting on commas, slashes and spaces accepts rgb(1,2,3) as well as rgb(1 2 3 / 50%);
        // repeated separators leave empty pieces, which are dropped.
        val args = value.substring(open + 1, value.length - 1)
            .split(',', '/', ' ')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        // The name does not fix the count, so rgb with four arguments and rgba with three both
        // pass.
        if (args.size != 3 && args.size != 4) return NO_MATCH
        val alpha = if (args.size == 4) {
            // Alpha is clamped, then scaled: 0.5 or 50% gives 127.5, rounded to 128.
            val a = fraction(args[3]) ?: return NO_MATCH
            (a.coerceIn(0f, 1f) * 255).roundToInt()
        } else 255
        return when (name) {
            "rgb", "rgba" -> {
                val r = channel(args[0]) ?: return NO_MATCH
                val g = channel(args[1]) ?: return NO_MATCH
                val b = channel(args[2]) ?: return NO_MATCH
                Pair(true, Color.argb(alpha, r, g, b))
            }

            "hsl", "hsla" -> {
                val h = args[0].lowercase(Locale.ROOT).removeSuffix("deg").toFloatOrNull() ?: return NO_MATCH
                val s = fraction(args[1]) ?: return NO_MATCH
                val l = fraction(args[2]) ?: return NO_MATCH
                // Wraps hue into [0, 360): -30 gives 330 and 400 gives 40.
                val hue = ((h % 360f) + 360f) % 360f
                val rgb = ColorUtils.HSLToColor(floatArrayOf(hue, s.coerceIn(0f, 1f), l.coerceIn(0f, 1f)))
                Pair(true, ColorUtils.setAlphaComponent(rgb, alpha))
            }

            else -> NO_MATCH
        }
    }

    private fun parseName(value: String): Pair<Boolean, Int> {
        val name = value.lowercase(Locale.ROOT)
        if (name == "transparent") return Pair(true, Color.TRANSPARENT)
        val color = ColorTable.colors[name] ?: return NO_MATCH
        return Pair(true, color)
    }

    // 0-255 的颜色通道，支持百分比
    private fun channel(token: String): Int? {
        // A percentage scales to 0-255, and any number is rounded and clamped: 50% gives 128, 300
        // gives 255.
        val v = if (token.endsWith("%")) {
            token.dropLast(1).toFloatOrNull()?.let { it * 255f / 100f }
        } else {
            token.toFloatOrNull()
        } ?: return null
        return v.roundToInt().coerceIn(0, 255)
    }

    // 0-1 的小数，支持百分比
    private fun fraction(token: String): Float? {
        // Unlike channel, this does no clamping; callers clamp the fraction themselves.
        return if (token.endsWith("%")) {
            token.dropLast(1).toFloatOrNull()?.let { it / 100f }
        } else {
            token.toFloatOrNull()
        }
    }
}

/**
 * 解析颜色字符串，无法解析时返回 default
 */
fun String.parseColor(default: Int): Int = ColorGradientUtils.parseColor(this, default)
