/*
 * Function types that build a page's element, or its native views, from a UniPage.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.UniPage

typealias UniElementDefine = (UniPage) -> UniElement
typealias UniNativeViewDefine = (UniPage) -> Array<UniNativeBaseView>
