/*
 * Maps refresher style values to Black, White or None. Black is the default for unknown input in
 * both directions.
 */
package io.dcloud.uniappxv.runtime

object UniNativeScrollViewRefresherStyleType {
    const val Black = 0
    const val White = 1
    const val None = 2

    /**
     * None is 2 here, not 0. An Int in 0..2 passes through, 3 becomes Black, and strings are
     * compared lowercased.
     */
    fun from(value: Any?) =
        when (value) {
            is Int -> if (value in Black..None) value else Black
            is String ->
                when {
                    value.lowercase() == "white" -> White
                    value.lowercase() == "none" -> None
                    else -> Black
                }
            else -> Black
        }

    fun toName(value: Int?) =
        when (value) {
            White -> "white"
            None -> "none"
            else -> "black"
        }
}
