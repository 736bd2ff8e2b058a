/*
 * Maps overflow values to Visible (0) or Hidden (1). Anything unrecognised becomes Hidden.
 */
package io.dcloud.uniappxv.runtime

internal object UniNativeOverflowType {
    const val Visible = 0
    const val Hidden = 1

    /**
     * Only Int 0 or "visible" in any case gives Visible. Int 5, null or any other string gives
     * Hidden.
     */
    fun from(value: Any?) =
        when (value) {
            is Int -> if (value == Visible || value == Hidden) value else Hidden
            is String -> if (value.equals("visible", true)) Visible else Hidden
            else -> Hidden
        }

    fun toName(value: Int?) =
        if (value == Visible) {
            "visible"
        } else {
            "hidden"
        }
}
