/*
 * Converts the background clip box between the codes 0 to 2 and CSS names, defaulting to
 * border-box.
 */
package io.dcloud.uniappxv.runtime

object UniNativeBackgroundClip {
    const val BorderBox = 0
    const val PaddingBox = 1
    const val ContentBox = 2
    fun from(value: Any?): Int {
        return when (value) {
            is Int -> if (value in 0..2) value else 0
            is String -> when (value.lowercase()) {
                "padding-box" -> 1
                "content-box" -> 2
                else -> 0
            }
            else -> 0
        }
    }
    fun toName(value: Int?): String {
        return when (value) {
            PaddingBox -> "padding-box"
            ContentBox -> "content-box"
            else -> "border-box"
        }
    }
}
