/*
 * Pairs a tile's bitmap with its slot, tile index and vertical span, and carries mutable raster
 * and comparison data alongside.
 */
package io.dcloud.uniapp.richtext

import android.graphics.Bitmap

data class RichTextTileSnapshot(
    val slotIndex: Int,
    val tileIndex: Int,
    val y: Int,
    val height: Int,
    val bitmap: Bitmap
) {
    /**
     * These body fields are not constructor parameters, so equals, hashCode and copy ignore them.
     */
    @JvmField
    var rasterGeneration: Long = 0L
    @JvmField
    var rasterWidthPx: Int = 0
    @JvmField
    var rasterInsetPx: Int = 0
    @JvmField
    var contentTopPx: Int = 0
    @JvmField
    var contentBottomPx: Int = 0
    @JvmField
    var comparisonGeneration: Int = 0
    @JvmField
    var comparisonRowBytes: Int = 0
    @JvmField
    var comparisonPixels: ByteArray? = null
}
