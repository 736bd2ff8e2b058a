/*
 * Maps text decoration styles between the integer codes 0 to 4 and lowercase CSS names. Anything
 * unrecognized falls back to solid (0).
 */
package io.dcloud.uniappxv.runtime

object UniCSSTextDecorationStyleType {
    const val Solid = 0
    const val Double = 1
    const val Dotted = 2
    const val Dashed = 3
    const val Wavy = 4

    /**
     * Accepts an Int or a case-insensitive name. For example, "DASHED" gives 3, while 7, "none" or
     * null give 0.
     */
    fun from(value: Any?): Int {
        return when(value) {
            is Int -> when(value.toInt()) {
                0, 1, 2, 3, 4 -> value.toInt()
                else -> 0
            }
            is String -> when(value.lowercase()) {
                "solid" -> Solid
                "double" -> Double
                "dotted" -> Dotted
                "dashed" -> Dashed
                "wavy" -> Wavy
                else -> 0
            }
            else -> 0
        }
    }

    /**
     * Inverse of from. Unknown codes and null render as "solid".
     */
    fun toName(value: Int?): String {
        return when(value) {
            Solid -> "solid"
            Double -> "double"
            Dotted -> "dotted"
            Dashed -> "dashed"
            Wavy -> "wavy"
            else -> "solid"
        }
    }
}
