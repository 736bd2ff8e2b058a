/*
 * Names the active selection handle: start, end, or none.
 */
package io.dcloud.uniapp.richtext

enum class RichTextSelectionHandle {
  NONE,
  START,
  END,
}
