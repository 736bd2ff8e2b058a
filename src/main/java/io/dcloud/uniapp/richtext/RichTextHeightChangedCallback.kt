/*
 * Single-method callback that receives the new rich text height as a Float.
 */
package io.dcloud.uniapp.richtext

fun interface RichTextHeightChangedCallback {
    fun onHeightChanged(height: Float)
}
