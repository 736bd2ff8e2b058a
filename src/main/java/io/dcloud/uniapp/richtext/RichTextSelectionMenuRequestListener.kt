/*
 * Callback that requests a selection menu at a given anchor, with a reason string.
 */
package io.dcloud.uniapp.richtext

fun interface RichTextSelectionMenuRequestListener {
  fun onSelectionMenuRequest(anchor: RichTextSelectionMenuAnchor, reason: String)
}
