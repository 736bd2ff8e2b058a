/*
 * Single-method callback that receives a new height in pixels.
 */
package io.dcloud.uniapp.richtext

interface RichTextViewHeightChangedListener {
    fun onHeightChanged(heightPx: Int)
}
