/*
 * Registers UniWebViewElement as the element class for the web-view tag.
 */
package uts.sdk.modules.DCloudUniWebView

import io.dcloud.uniappxv.runtime.ExtElementRegister

open class UniWebViewElementRegister {
	companion object {
		fun registerComponent() {
			ExtElementRegister.registerElement("web-view", UniWebViewElement::class)
		}
	}
}
