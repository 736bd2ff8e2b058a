/*
 * Bounding box for a selection menu, plus a free-form placement preference string.
 */
package io.dcloud.uniapp.richtext

data class RichTextSelectionMenuAnchor(
  val left: Float,
  val top: Float,
  val right: Float,
  val bottom: Float,
  val prefer: String,
)
