/*
 * Converts scroll directions between names and the codes 0..3. Unknown input falls back to
 * Vertical, not None.
 */
package io.dcloud.uniappxv.runtime

internal object UniNativeScrollViewDirectionType {
    const val None = 0
    const val Vertical = 1
    const val Horizontal = 2
    const val All = 3

    /**
     * An Int in 0..3 passes through, but 4 becomes Vertical. "vertical" has no case of its own and
     * is matched by else.
     */
    fun from(value: Any?) =
        when (value) {
            is Int -> if (value in None..All) value else Vertical
            is String ->
                when (value.lowercase()) {
                    "none" -> None
                    "horizontal" -> Horizontal
                    "all" -> All
                    else -> Vertical
                }
            else -> Vertical
        }

    /**
     * Null and unknown codes are also named "vertical".
     */
    fun toName(value: Int?) =
        when (value) {
            None -> "none"
            Horizontal -> "horizontal"
            Vertical -> "vertical"
            All -> "all"
            else -> "vertical"
        }
}
