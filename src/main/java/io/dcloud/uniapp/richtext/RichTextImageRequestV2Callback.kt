/*
 * Variant of the image request hook that also passes an Int visibility value.
 */
package io.dcloud.uniapp.richtext

fun interface RichTextImageRequestV2Callback {
    fun onImageRequested(url: String, visibility: Int): RichTextImageRequestResult?
}
