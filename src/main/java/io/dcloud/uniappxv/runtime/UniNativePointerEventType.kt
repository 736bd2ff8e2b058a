/*
 * Maps pointer-events values to Auto (0) or None (1), defaulting to Auto.
 */
package io.dcloud.uniappxv.runtime

internal object UniNativePointerEventType {
    const val Auto = 0
    const val None = 1

    /**
     * Only Int 1 or "none" in any case gives None. Int 2, other strings and null all give Auto.
     */
    fun from(value: Any?) =
        when (value) {
            is Int -> if (value in Auto..None) value else Auto
            is String ->
                when {
                    value.equals("none", true) -> None
                    else -> Auto
                }
            else -> Auto
        }

    fun toName(value: Int?) =
        when (value) {
            None -> "none"
            else -> "auto"
        }
}
