package uts.sdk.modules.DCloudUniGetElementById

import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.runtime.UniElement

/** The element of the current page whose id attribute is [elementId], from the page's ElementRegistry; null if none. */
val getElementById: (elementId: String) -> UniElement? = { elementId ->
    HostEngine.currentApp?.pageManager?.topPage()?.elementRegistry?.value?.elementsById?.value?.get(elementId)
}
