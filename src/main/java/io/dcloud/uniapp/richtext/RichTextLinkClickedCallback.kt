/*
 * Single-method callback that receives the href string of the clicked link.
 */
package io.dcloud.uniapp.richtext

fun interface RichTextLinkClickedCallback {
    fun onLinkClicked(href: String)
}
