/*
 * Converts CSS direction between the integer codes Ltr and Rtl and names; unrecognized input
 * becomes Ltr.
 */
package io.dcloud.uniappxv.runtime

object UniCSSDirection {
    const val Ltr = 0

    const val Rtl = 1

    fun from(value: Any?): Int {
        if (value is Int) {
            return if (value == 1) Rtl else Ltr
        }
        if (value is String && value.equals("rtl", true)) {
            return Rtl
        }
        return Ltr
    }

    /**
     * Ltr, null and any other value give "" rather than "ltr".
     */
    fun toName(value: Int?): String? {
        return when (value) {
            Rtl -> "rtl"
            else -> ""
        }
    }
}
