/*
 * Estimates the bitmap memory a sparse tile pool would need and, when an automatic tile width is
 * requested, shrinks the tile width until the estimate fits a 256 MiB cap.
 * resolveAutoSparseTileConfig calls sparseTilePoolBudgetBytes for each candidate, first keeping
 * the requested horizontal buffer and then trying zero.
 */
package io.dcloud.uniapp.richtext

import kotlin.math.ceil
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

internal const val ANDROID_SPARSE_POOL_MAX_BYTES: Long = 256L * 1024L * 1024L

internal fun sparseTilePoolBudgetBytes(
  config: RichTextEngineConfig,
  tiles: RichTextViewportTileConfig,
): Long {
  // Invalid geometry returns Long.MAX_VALUE, so it never fits the cap.
  if (
    config.viewportWidth <= 0 ||
    config.viewportHeight <= 0 ||
    config.tileHeight <= 0 ||
    !config.devicePixelRatio.isFinite() ||
    config.devicePixelRatio <= 0.0f
  ) {
    return Long.MAX_VALUE
  }

  val tileWidth = tiles.tileWidth.takeIf { it > 0 } ?: config.viewportWidth
  val bitmapWidth = ceil(tileWidth.toDouble() * config.devicePixelRatio)
  val bitmapHeight = ceil(config.tileHeight.toDouble() * config.devicePixelRatio)
  if (bitmapWidth > 16_384.0 || bitmapHeight > 16_384.0) {
    return Long.MAX_VALUE
  }

  // Ceiling division plus one column for a partly visible tile; for example, width 1080 with tile
  // width 512 gives 3 + 1 = 4.
  val visibleColumns =
    (
      config.viewportWidth.toLong() +
        tileWidth -
        1L
      ) / tileWidth + 1L
  val columns = visibleColumns + tiles.horizontalBufferCount.toLong() * 2L
  val rows =
    (
      config.viewportHeight.toLong() +
        config.tileHeight -
        1L
      ) / config.tileHeight + 1L + config.bufferCount.toLong() * 2L
  val slots = config.maxSlotCount.takeIf { it > 0 }?.toLong() ?: (columns * rows)
  if (columns * rows !in 1L..1024L || slots !in 1L..1024L) {
    return Long.MAX_VALUE
  }

  // Four bytes per pixel, times 3, times the slot count.
  return bitmapWidth.toLong() * bitmapHeight.toLong() * 4L * 3L * slots
}

internal fun resolveAutoSparseTileConfig(
  config: RichTextEngineConfig,
  requested: RichTextViewportTileConfig,
): RichTextViewportTileConfig {
  if (!requested.enabled || requested.tileWidth > 0) return requested
  if (sparseTilePoolBudgetBytes(config, requested) <= ANDROID_SPARSE_POOL_MAX_BYTES) {
    return requested
  }

  for (buffer in listOf(requested.horizontalBufferCount, 0).distinct()) {
    var width = config.viewportWidth.coerceIn(1, 32_768)
    while (true) {
      val candidate = requested.copy(tileWidth = width, horizontalBufferCount = buffer)
      if (sparseTilePoolBudgetBytes(config, candidate) <= ANDROID_SPARSE_POOL_MAX_BYTES) {
        return candidate
      }
      if (width == 1) break
      // Halves the width down to 1; if even width 1 fails, the next buffer value is tried, and
      // after that the request is returned unchanged.
      width = (width / 2).coerceAtLeast(1)
    }
  }

  return requested
}
