/*
 * Maps CSS white-space between input values, Int codes 0 to 5 and names.
 */
package io.dcloud.uniappxv.runtime

import java.util.Locale

object UniCSSWhiteSpace {
    const val Normal = 0
    const val Nowrap = 1
    const val Pre = 2
    const val PreWrap = 3
    const val PreLine = 4
    const val BreakSpaces = 5

    /**
     * Ints outside 0..5 fall back to Normal, e.g. 7 gives 0; strings are trimmed and lowercased
     * with Locale.ROOT, and "normal" and unknown words both give Normal.
     */
    fun from(value: Any?): Int {
        return when (value) {
            is Int -> if (value in Normal..BreakSpaces) value else Normal
            is String -> {
                when (value.trim().lowercase(Locale.ROOT)) {
                    "nowrap" -> Nowrap
                    "pre" -> Pre
                    "pre-wrap" -> PreWrap
                    "pre-line" -> PreLine
                    "break-spaces" -> BreakSpaces
                    else -> Normal
                }
            }

            else -> Normal
        }
    }

    /**
     * Any code outside the known set, or null, is named "normal".
     */
    fun toName(value: Int?): String {
        return when (value) {
            Nowrap -> "nowrap"
            Pre -> "pre"
            PreWrap -> "pre-wrap"
            PreLine -> "pre-line"
            BreakSpaces -> "break-spaces"
            else -> "normal"
        }
    }
}
