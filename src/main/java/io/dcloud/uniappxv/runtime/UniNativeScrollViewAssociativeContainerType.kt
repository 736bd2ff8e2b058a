/*
 * Maps container values to None (0) or NestedScrollView (1), defaulting to None.
 */
package io.dcloud.uniappxv.runtime

internal object UniNativeScrollViewAssociativeContainerType {
    const val None = 0
    const val NestedScrollView = 1

    /**
     * Only Int 1 or "nested-scroll-view" in any case gives NestedScrollView. Int 2, other strings
     * and null give None.
     */
    fun from(value: Any?) =
        when (value) {
            is Int -> if (value in None..NestedScrollView) value else None
            is String ->
                when {
                    value.lowercase() == "nested-scroll-view" -> NestedScrollView
                    else -> None
                }

            else -> None
        }
}
