package io.dcloud.uniappxv

import io.dcloud.uniappxv.utils.ValueHelper

/** Reads tab bar options: from option maps, and from the field masks and arrays the engine passes. */
internal object OptionsReader {
    fun readString(options: Map<String, Any?>?, key: String): String? = options?.get(key) as? String

    /** A number, or a string with a unit ("50px"); null when absent or not a number. */
    fun readFloat(options: Map<String, Any?>?, key: String): Float? {
        val value = options?.get(key) ?: return null
        return ValueHelper.getFloat(value, Float.NaN).takeIf { !it.isNaN() }
    }

    fun hasField(fieldMask: Int, field: Int): Boolean = fieldMask and field != 0

    /** [value] ("" for a null value) when [fieldMask] holds [field], else null (the field is left unchanged). */
    fun maskedString(value: String?, fieldMask: Int, field: Int): String? =
        if (hasField(fieldMask, field)) value ?: "" else null

    /** An icon font, or null when [present] is false; a negative [fontSizeDp] means the icon width. */
    fun parseIconFont(
        present: Boolean,
        text: String?,
        selectedText: String?,
        fontSizeDp: Float,
        color: String?,
        selectedColor: String?
    ): TabBarIconFontState? {
        if (!present) return null
        return TabBarIconFontState(
            text = text ?: "",
            selectedText = selectedText,
            fontSizeDp = fontSizeDp.takeIf { it >= 0f },
            color = color,
            selectedColor = selectedColor
        )
    }

    /**
     * The middle button, or null when [flags] lacks [MID_BUTTON].
     * [values]: text, iconPath, backgroundImage, then the icon font's text, selectedText, color, selectedColor;
     * [sizesDp]: width, height, iconWidth, the icon font's size (negative: the default).
     */
    fun parseMidButton(flags: Int, values: Array<String?>, sizesDp: FloatArray): TabBarMidButtonState? {
        if (!hasField(flags, MID_BUTTON)) return null
        return TabBarMidButtonState(
            widthDp = sizesDp.getOrNull(0)?.takeIf { it >= 0f } ?: 80f,
            heightDp = sizesDp.getOrNull(1)?.takeIf { it >= 0f } ?: 50f,
            text = values.getOrNull(0) ?: "",
            iconPath = values.getOrNull(1),
            iconWidthDp = sizesDp.getOrNull(2)?.takeIf { it >= 0f } ?: 24f,
            backgroundImage = values.getOrNull(2),
            iconFont = parseIconFont(
                hasField(flags, MID_BUTTON_ICON_FONT),
                values.getOrNull(3),
                values.getOrNull(4),
                sizesDp.getOrNull(3) ?: -1f,
                values.getOrNull(5),
                values.getOrNull(6)
            )
        )
    }

    const val MID_BUTTON = 1
    const val MID_BUTTON_ICON_FONT = 2
}
