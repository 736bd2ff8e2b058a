/*
 * Converts CSS font-style between integer codes and names, with Normal as the fallback.
 */
package io.dcloud.uniappxv.runtime

object UniCSSFontStyleType {
    const val Normal = 0

    const val Italic = 1

    fun from(value: Any?): Int {
        if (value is Int) {
            return if (value >= Normal && value < 2) value else Normal
        }
        if (value is String && value.equals("italic", true)) {
            return Italic
        }
        return Normal
    }

    fun toName(value: Int?): String? {
        return when (value) {
            Normal -> "normal"
            // 2 is also named italic here, although from(2) returns Normal.
            Italic, 2 -> "italic"
            else -> "normal"
        }
    }
}
