/*
 * Callback invoked when the selection menu hides, with a reason string.
 */
package io.dcloud.uniapp.richtext

fun interface RichTextSelectionMenuHideListener {
  fun onSelectionMenuHide(reason: String)
}
