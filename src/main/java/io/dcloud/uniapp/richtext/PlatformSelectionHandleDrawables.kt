/*
 * Holds the start and end selection handle drawables and a tint color, and chooses a drawable by
 * anchor.
 */
package io.dcloud.uniapp.richtext

import android.graphics.drawable.Drawable

internal data class PlatformSelectionHandleDrawables(
    val start: Drawable,
    val end: Drawable,
    val tintColor: Int,
) {
    fun drawableFor(anchor: SelectionHandleAnchor): Drawable =
        if (anchor.handle == RichTextSelectionHandle.START) start else end
}
