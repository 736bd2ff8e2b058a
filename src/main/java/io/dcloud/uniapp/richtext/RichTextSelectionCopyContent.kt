/*
 * Carries a copied selection as plain text plus HTML; it counts as empty only when both strings
 * are empty.
 */
package io.dcloud.uniapp.richtext

data class RichTextSelectionCopyContent(
  val plainText: String = "",
  val htmlFragment: String = "",
  val hasTable: Boolean = false,
  val hasImage: Boolean = false,
) {
  val isEmpty: Boolean
    get() = plainText.isEmpty() && htmlFragment.isEmpty()
}
