/*
 * Registers the form module's element classes with the runtime, mapping the tag "input" to
 * UniInputElement and "textarea" to UniTextareaElement.
 */
package uts.sdk.modules.DCloudUniForm

import io.dcloud.uniappxv.runtime.ExtElementRegister

open class UniFormElementRegister {
	companion object {
		fun registerComponent() {
			ExtElementRegister.registerElement("input", UniInputElement::class)
			ExtElementRegister.registerElement("textarea", UniTextareaElement::class)
		}
	}
}
