/*
 * Converts gradient directions between lowercase keyword strings and the eight integer codes 0..7.
 * ToBottom is the default in both directions.
 */
package io.dcloud.uniappxv.runtime

internal object UniNativeLinearGradientDirectionType {
    const val ToBottom = 0
    const val ToLeft = 1
    const val ToRight = 2
    const val ToTop = 3
    const val ToBottomLeft = 4
    const val ToBottomRight = 5
    const val ToTopLeft = 6
    const val ToTopRight = 7

    /**
     * Any Int in 0..7 passes through unchanged; other Ints, unknown strings and other types all
     * give ToBottom. Strings are lowercased first, so "TO LEFT" gives ToLeft. "to bottom" has no
     * case of its own because else covers it.
     */
    fun from(value: Any?) =
        when (value) {
            is Int -> if (value in 0..7) value else ToBottom
            is String ->
                when (value.lowercase()) {
                    "to left" -> ToLeft
                    "to right" -> ToRight
                    "to top" -> ToTop
                    "to bottom left" -> ToBottomLeft
                    "to bottom right" -> ToBottomRight
                    "to top left" -> ToTopLeft
                    "to top right" -> ToTopRight
                    else -> ToBottom
                }

            else -> ToBottom
        }

    /**
     * Null and unknown codes give "to bottom", so toName(from(x)) always returns one of the eight
     * keywords.
     */
    fun toName(value: Int?) =
        when (value) {
            ToLeft -> "to left"
            ToRight -> "to right"
            ToTop -> "to top"
            ToBottomLeft -> "to bottom left"
            ToBottomRight -> "to bottom right"
            ToTopLeft -> "to top left"
            ToTopRight -> "to top right"
            else -> "to bottom"
        }
}
