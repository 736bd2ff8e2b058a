/*
 * Callback that is told whether a selection exists, along with a reason string.
 */
package io.dcloud.uniapp.richtext

fun interface RichTextSelectionChangeListener {
    fun onSelectionChange(hasSelection: Boolean, reason: String)
}
