/*
 * Holds a content width and height passed to size-change callbacks.
 */
package io.dcloud.uniapp.richtext

data class RichTextContentSize(
    val width: Float,
    val height: Float
)
