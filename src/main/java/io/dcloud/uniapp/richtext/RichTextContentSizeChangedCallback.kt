/*
 * Single-method listener, usable as a Kotlin lambda, receiving a new content size.
 */
package io.dcloud.uniapp.richtext

fun interface RichTextContentSizeChangedCallback {
    fun onContentSizeChanged(size: RichTextContentSize)
}
