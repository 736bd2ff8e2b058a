/*
 * registerComponent binds the tag name video to UniVideoElement in ExtElementRegister.
 */
package uts.sdk.modules.DCloudUniVideo

import io.dcloud.uniappxv.runtime.ExtElementRegister

open class UniVideoElementRegister {
	companion object {
		fun registerComponent() {
			ExtElementRegister.registerElement("video", UniVideoElement::class)
		}
	}
}
