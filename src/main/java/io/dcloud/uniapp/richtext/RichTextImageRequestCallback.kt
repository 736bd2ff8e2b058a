/*
 * Image request hook that returns a result for the url, and may return null.
 */
package io.dcloud.uniapp.richtext

fun interface RichTextImageRequestCallback {
    fun onImageRequested(url: String): RichTextImageRequestResult?
}
