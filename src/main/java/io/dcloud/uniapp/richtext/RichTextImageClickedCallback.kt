/*
 * Single-method callback that receives the src string of the clicked image.
 */
package io.dcloud.uniapp.richtext

fun interface RichTextImageClickedCallback {
    fun onImageClicked(src: String)
}
