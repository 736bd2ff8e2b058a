/*
 * Converts text overflow between integer codes (clip 0, ellipsis 1) and names, defaulting to clip.
 */
package io.dcloud.uniappxv.runtime

object UniCSSTextOverflow {
    const val Clip = 0
    const val Ellipsis = 1

    /**
     * Only 0 and 1 pass through as Ints. Any other Int, any string other than a case-insensitive
     * "ellipsis", and null all map to Clip.
     */
    fun from(value: Any?): Int {
        return when(value) {
            is Int -> {
                when(value) {
                    0, 1 -> value
                    else -> 0
                }
            }
            is String -> {
                when {
                    value.equals("ellipsis", true) -> Ellipsis
                    else -> Clip
                }
            }
            else -> Clip
        }
    }

    fun toName(value: Int?): String {
        return when(value) {
            Ellipsis -> "ellipsis"
            else -> "clip"
        }
    }
}
