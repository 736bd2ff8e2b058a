/*
 * Pluggable image loader that fetches the url and reports through the given RichTextImageTarget.
 */
package io.dcloud.uniapp.richtext

fun interface RichTextImageLoader {
    fun load(url: String, target: RichTextImageTarget)
}
