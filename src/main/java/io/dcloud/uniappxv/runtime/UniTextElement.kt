/*
 * Text element contract: set text content and a maximum line count.
 */
package io.dcloud.uniappxv.runtime

interface UniTextElement : UniHoverClassElement {
    fun setText(text: String)
	fun setMaxLines(maxLines: Number)
}
