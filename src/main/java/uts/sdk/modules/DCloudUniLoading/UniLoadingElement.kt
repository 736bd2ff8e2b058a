/*
 * Element class for the "loading" tag; it inherits all behaviour unchanged.
 */
package uts.sdk.modules.DCloudUniLoading

import io.dcloud.uniappxv.runtime.UniNativeViewElementImpl

open class UniLoadingElement: UniNativeViewElementImpl() {

}
