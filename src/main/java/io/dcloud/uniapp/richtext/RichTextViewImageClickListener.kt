/*
 * Single-method callback that receives the source string of a clicked image.
 */
package io.dcloud.uniapp.richtext

interface RichTextViewImageClickListener {
    fun onImageClicked(src: String)
}
