/*
 * Converts CSS display between integer codes, names and Android View visibility, defaulting to
 * Flex.
 */
package io.dcloud.uniappxv.runtime

import android.view.View

object UniCSSDisplayType {
    const val Flex = 0

    const val None = 1

    fun from(value: Any?): Int {
        if (value is Int) {
            // Only 0 and 1 are kept, so 5 or -1 becomes Flex.
            return if (value >= Flex && value < 2) value else Flex
        }
        if (value is String && value.equals("none", true)) {
            return None
        }
        return Flex
    }

    fun toName(value: Int?): String? {
        return when (value) {
            None -> "none"
            else -> "flex"
        }
    }

    /**
     * None maps to View.GONE, which removes the view from layout rather than just hiding it.
     */
    fun toVisibility(value: Int?): Int {
        return when (value) {
            None -> View.GONE
            else -> View.VISIBLE
        }
    }
}
