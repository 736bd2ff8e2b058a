/*
 * Holds rich text engine settings: render mode, viewport size, pixel ratio, tile height, buffer
 * count and slot count.
 */
package io.dcloud.uniapp.richtext

data class RichTextEngineConfig(
    val renderMode: RichTextRenderMode = RichTextRenderMode.TILE_POOL,
    val viewportWidth: Int,
    val viewportHeight: Int,
    val devicePixelRatio: Float,
    val tileHeight: Int = 170,
    val bufferCount: Int = 1,
    val maxSlotCount: Int = 0,
    val disableSplitScreenRender: Boolean = false
) {
    /**
     * Module-internal flags declared outside the constructor, so equals, hashCode, copy and
     * toString ignore them.
     */
    internal var useDirectMutableTileBitmap: Boolean = false
    internal var shareDirectMutableTileBitmaps: Boolean = false
}
