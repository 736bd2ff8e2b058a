/*
 * A copied rich-text selection as plain text plus HTML, with flags for tables and images.
 */
package io.dcloud.uniappxv.runtime

data class RichTextSelectionCopyContent(
    val plainText: String = "",
    val htmlFragment: String = "",
    val hasTable: Boolean = false,
    val hasImage: Boolean = false
) {
    /**
     * True only when both texts are empty; the flags are not checked.
     */
    fun isEmpty(): Boolean {
        return plainText.isEmpty() && htmlFragment.isEmpty()
    }
}
