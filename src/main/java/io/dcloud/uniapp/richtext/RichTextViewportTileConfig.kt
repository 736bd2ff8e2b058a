package io.dcloud.uniapp.richtext

/**
 * Configures viewport tiling for a RichTextView.
 *
 * @property enabled Whether viewport tiling is currently enabled.
 * @property layoutWidth The logical width used for rich text layout. The value `-1`
 *   uses the content width.
 * @property tileWidth The logical width of each viewport tile.
 * @property horizontalBufferCount The number of tiles to load on each side of visible tiles.
 */
public data class RichTextViewportTileConfig(
  public val enabled: Boolean = false,
  public val layoutWidth: Int = 0,
  public val tileWidth: Int = 0,
  public val horizontalBufferCount: Int = 0,
) {
  /**
   * Any violation throws IllegalArgumentException at construction.
   */
  init {
    // Accepted range is -1 to MAX_LOGICAL_LAYOUT_WIDTH (16,777,215).
    require(layoutWidth >= AUTO_CONTENT_WIDTH) {
      "layoutWidth must be -1, 0, or a positive logical-pixel width"
    }
    require(layoutWidth <= MAX_LOGICAL_LAYOUT_WIDTH) {
      "layoutWidth exceeds the supported logical-pixel range"
    }
    require(tileWidth >= 0) { "tileWidth must not be negative" }
    // Accepted range is 0 to 32,768 inclusive.
    require(tileWidth <= MAX_LOGICAL_TILE_EXTENT) {
      "tileWidth exceeds the supported logical-pixel range"
    }
    require(horizontalBufferCount >= 0) {
      "horizontalBufferCount must not be negative"
    }
    // Accepted range is 0 to 1024, the sparse slot limit.
    require(horizontalBufferCount <= MAX_BUFFER_TILE_COUNT) {
      "horizontalBufferCount exceeds the supported tile range"
    }
  }

  public companion object {
    /** Sentinel value indicating that viewport tiles should use the measured content width. */
    public const val AUTO_CONTENT_WIDTH: Int = -1
    /** Maximum logical layout width. */
    public const val MAX_LOGICAL_LAYOUT_WIDTH: Int = 0x00ff_ffff
    /** Maximum logical tile extent. */
    public const val MAX_LOGICAL_TILE_EXTENT: Int = 1 shl 15
    /** Maximum sparse slot count. */
    public const val MAX_SPARSE_SLOT_COUNT: Int = 1024
    /** Maximum buffered tile count. */
    public const val MAX_BUFFER_TILE_COUNT: Int = MAX_SPARSE_SLOT_COUNT
  }
}
