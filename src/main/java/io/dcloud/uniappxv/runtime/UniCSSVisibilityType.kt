/*
 * Maps CSS visibility between input values, Int codes, names and Android view visibility.
 */
package io.dcloud.uniappxv.runtime

import android.view.View

object UniCSSVisibilityType {
    const val Visible = 0

    const val Hidden = 1

    /**
     * An Int other than 1 reads as Visible, e.g. 2 gives 0; a string is trimmed and compared
     * ignoring case, so " HIDDEN " gives Hidden.
     */
    fun from(value: Any?): Int {
        if (value is Int) {
            return if (value == Hidden) Hidden else Visible
        }
        if (value is String && value.trim().equals("hidden", true)) {
            return Hidden
        }
        return Visible
    }

    fun toName(value: Int?): String {
        return when (value) {
            Hidden -> "hidden"
            else -> "visible"
        }
    }

    /**
     * Hidden becomes View.INVISIBLE, which keeps the view's layout space, not View.GONE.
     */
    fun toVisibility(value: Int?): Int {
        return when (value) {
            Hidden -> View.INVISIBLE
            else -> View.VISIBLE
        }
    }
}
