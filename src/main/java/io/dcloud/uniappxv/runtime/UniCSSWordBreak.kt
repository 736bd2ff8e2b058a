/*
 * Maps CSS word-break between input values, Int codes 0 to 3 and names.
 */
package io.dcloud.uniappxv.runtime

import java.util.Locale

object UniCSSWordBreak {
    const val Normal = 0
    const val BreakAll = 1
    const val KeepAll = 2
    const val BreakWord = 3

    /**
     * Ints outside 0..3 fall back to Normal; strings are trimmed and lowercased with Locale.ROOT
     * before matching.
     */
    fun from(value: Any?): Int {
        return when (value) {
            is Int -> if (value in Normal..BreakWord) value else Normal
            is String -> {
                when (value.trim().lowercase(Locale.ROOT)) {
                    "break-all" -> BreakAll
                    "keep-all" -> KeepAll
                    "break-word" -> BreakWord
                    else -> Normal
                }
            }

            else -> Normal
        }
    }

    /**
     * Unknown codes and null are named "normal".
     */
    fun toName(value: Int?): String {
        return when (value) {
            BreakAll -> "break-all"
            KeepAll -> "keep-all"
            BreakWord -> "break-word"
            else -> "normal"
        }
    }
}
