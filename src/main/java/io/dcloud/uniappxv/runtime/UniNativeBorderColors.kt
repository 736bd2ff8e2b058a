/*
 * Stores one color per border side, each defaulting to Color.TRANSPARENT.
 */
package io.dcloud.uniappxv.runtime

import android.graphics.Color
import io.dcloud.uniappxv.HashCombiner

data class UniNativeBorderColors(var left: Int = Color.TRANSPARENT, var top: Int = Color.TRANSPARENT, var right: Int = Color.TRANSPARENT, var bottom: Int = Color.TRANSPARENT) {

    /**
     * Folds the sides into one hash in left, top, right, bottom order.
     */
    override fun hashCode(): Int {
        var hash = left.hashCode() * 31
        hash = HashCombiner.combine(top, hash, 31)
        hash = HashCombiner.combine(right, hash, 31)
        return bottom.hashCode() + hash
    }
}
