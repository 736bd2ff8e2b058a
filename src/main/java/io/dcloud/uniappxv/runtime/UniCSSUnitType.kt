/*
 * Int codes for CSS units, with toName giving the unit suffix.
 */
package io.dcloud.uniappxv.runtime

object UniCSSUnitType {
    const val None = 0
    const val Auto = 1
    const val Px = 2
    const val Rpx = 3
    const val Percent = 4
    const val Em = 5
    const val Rem = 6
    const val Deg = 7
    const val Rad = 8
    const val S = 9
    const val Ms = 10

    /**
     * None and unknown codes give an empty string, e.g. toName(0) and toName(null) both return "".
     */
    fun toName(value: Int?): String {
        return when (value) {
            Auto -> "auto"
            Px -> "px"
            Rpx -> "rpx"
            Percent -> "%"
            Em -> "em"
            Rem -> "rem"
            Deg -> "deg"
            Rad -> "rad"
            S -> "s"
            Ms -> "ms"
            else -> ""
        }
    }
}
