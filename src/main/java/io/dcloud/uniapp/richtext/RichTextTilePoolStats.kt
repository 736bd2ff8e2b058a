/*
 * Immutable snapshot of tile pool counts, last render time, slot count bounds and slot memory
 * sizes.
 */
package io.dcloud.uniapp.richtext

data class RichTextTilePoolStats(
    val totalTiles: Int,
    val visibleTiles: Int,
    val renderedTiles: Int,
    val cachedTiles: Int,
    val lastRenderTimeMs: Double,
    val slotCount: Int,
    val minSlotCount: Int,
    val maxSlotCount: Int,
    val singleSlotMemory: Long,
    val totalSlotMemory: Long,
    val maxSlotMemory: Long
)
