/*
 * Keeps a text value and pushes it to an attached text element, skipping the write when the new
 * value equals the current one.
 */
package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uniappxv.runtime.UniTextElement

class UniText constructor(initialText: String = "") {
	var element : UniTextElement? = null

	private var text : String = initialText

	fun setText(value: String) {
		if(text != value) {
			text = value

			this.update()
		}
	}

	/**
	 * Does nothing while element is null; after an element is attached, calling update pushes the
	 * stored text.
	 */
	fun update () {
		val el = element
		if(el != null) {
			el.setText(text)
		}
	}
}
