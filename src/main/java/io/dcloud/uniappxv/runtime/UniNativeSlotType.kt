/*
 * Keeps the slot codes private and exposes them through the read-only properties none and
 * refresher.
 */
package io.dcloud.uniappxv.runtime

object UniNativeSlotType {
    private const val None = 0
    private const val Refresher = 1

    val none: Int
        get() = None
    val refresher: Int
        get() = Refresher

    /**
     * An Int outside 0..1, or any string other than "refresher" in any case, gives 0.
     */
    fun from(value: Any?): Int =
        when (value) {
            is Int -> if (value in None..Refresher) value else None
            is String ->
                when {
                    value.equals("refresher", true) -> Refresher
                    else -> None
                }

            else -> None
        }
}
