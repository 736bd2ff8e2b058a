/*
 * Single-method callback that receives new content width and height in pixels.
 */
package io.dcloud.uniapp.richtext

interface RichTextViewContentSizeChangedListener {
    fun onContentSizeChanged(widthPx: Int, heightPx: Int)
}
