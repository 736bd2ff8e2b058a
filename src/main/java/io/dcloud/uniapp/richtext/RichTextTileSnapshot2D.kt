/*
 * Describes one grid tile by column, row and pixel rectangle, and holds its bitmap plus raster
 * metadata.
 */
package io.dcloud.uniapp.richtext

import android.graphics.Bitmap

data class RichTextTileSnapshot2D(
    val slotIndex: Int,
    val tileIndex: Int,
    val column: Int,
    val row: Int,
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
    val bitmap: Bitmap
) {
    /**
     * Body properties are left out of equals, hashCode and copy, and their private setters mean
     * only this class can assign them.
     */
    var rasterGenerationId: Long = 0L
        private set

    var physicalContentLeftPx: Int = 0
        private set

    var physicalContentTopPx: Int = 0
        private set

    var physicalContentRightPx: Int = 0
        private set

    var physicalContentBottomPx: Int = 0
        private set

    var rasterInsetPhysicalPx: Int = 0
        private set
}
