/*
 * Float rectangle given by its left, top, right and bottom edges.
 */
package io.dcloud.uniapp.richtext

data class RichTextSelectionRect(
  val left: Float,
  val top: Float,
  val right: Float,
  val bottom: Float,
)
