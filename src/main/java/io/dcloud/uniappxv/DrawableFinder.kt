package io.dcloud.uniappxv

import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable

object DrawableFinder {
    /** The border drawable of a background: the drawable itself or one of its layers. */
    fun findUniDrawable(drawable: Drawable?): RoundedBorderDrawable? {
        if (drawable is RoundedBorderDrawable) return drawable
        if (drawable is LayerDrawable) {
            for (i in 0 until drawable.numberOfLayers) {
                val layer = drawable.getDrawable(i)
                if (layer is RoundedBorderDrawable) return layer
            }
        }
        return null
    }
}
