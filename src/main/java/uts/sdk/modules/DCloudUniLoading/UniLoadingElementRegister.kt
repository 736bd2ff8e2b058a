/*
 * Registers UniLoadingElement as the element class for the "loading" tag.
 */
package uts.sdk.modules.DCloudUniLoading

import io.dcloud.uniappxv.runtime.ExtElementRegister

open class UniLoadingElementRegister {
    companion object {
        fun registerComponent() {
            ExtElementRegister.registerElement("loading", UniLoadingElement::class)
        }
    }
}
