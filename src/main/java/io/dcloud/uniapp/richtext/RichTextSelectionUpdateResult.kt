/*
 * Outcome of a selection update: change, remaining selection, handle flip and active handle.
 */
package io.dcloud.uniapp.richtext

data class RichTextSelectionUpdateResult(
  val changed: Boolean = false,
  val hasSelection: Boolean = false,
  val handleFlipped: Boolean = false,
  val activeHandle: RichTextSelectionHandle = RichTextSelectionHandle.NONE,
)
