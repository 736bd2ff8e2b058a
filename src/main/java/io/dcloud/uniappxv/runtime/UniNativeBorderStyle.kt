/*
 * Maps border style names or integer codes to the four style constants and back; anything
 * unrecognised becomes None.
 */
package io.dcloud.uniappxv.runtime

internal object UniNativeBorderStyle {
    const val None = 0
    const val Solid = 1
    const val Dashed = 2
    const val Dotted = 3

    /**
     * Strings match case-insensitively. An Int passes through only within Solid..Dotted (1..3), so
     * 0 or 5 gives None.
     */
    fun from(name: Any?): Int =
        when (name) {
            is String ->
                when (name.lowercase()) {
                    "solid" -> Solid
                    "dashed" -> Dashed
                    "dotted" -> Dotted
                    else -> None
                }

            is Int -> if (name in Solid..Dotted) name else None

            else -> None
        }

    /**
     * Unlike from(), this also accepts "none" as a valid name.
     */
    fun isStyle(name: String): Boolean =
        when (name.lowercase()) {
            "solid", "dashed", "dotted", "none" -> true
            else -> false
        }

    /**
     * The value goes through from() first, so an out-of-range code such as 7 is named "none".
     */
    fun toName(style: Int) =
        when (from(style)) {
            Solid -> "solid"
            Dashed -> "dashed"
            Dotted -> "dotted"
            else -> "none"
        }
}
