/*
 * Receives the href of a clicked link and answers with a Boolean.
 */
package io.dcloud.uniapp.richtext

interface RichTextViewLinkClickListener {
    fun onLinkClicked(href: String): Boolean
}
