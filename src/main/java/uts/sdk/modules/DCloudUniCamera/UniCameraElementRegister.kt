/*
 * Registers UniCameraElement as the element class for the "camera" tag.
 */
package uts.sdk.modules.DCloudUniCamera

import io.dcloud.uniappxv.runtime.ExtElementRegister

open class UniCameraElementRegister {
	companion object {
		fun registerComponent() {
			ExtElementRegister.registerElement("camera", UniCameraElement::class)
		}
	}
}
