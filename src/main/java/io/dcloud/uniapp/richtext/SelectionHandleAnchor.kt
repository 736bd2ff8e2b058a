package io.dcloud.uniapp.richtext

/**
 * A selection handle's x and the vertical span of its line.
 */
data class SelectionHandleAnchor(
  val handle: RichTextSelectionHandle,
  /** Horizontal position of the handle. */
  val x: Float,
  /** Top of the visual line that contains the anchor. */
  val lineTop: Float,
  /** Bottom of the visual line that contains the anchor. */
  val lineBottom: Float,
)
