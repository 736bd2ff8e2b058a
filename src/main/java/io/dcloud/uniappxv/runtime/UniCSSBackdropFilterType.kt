/*
 * Integer codes returned by UniCSSBackdropFilter.type to identify each filter kind.
 */
package io.dcloud.uniappxv.runtime

object UniCSSBackdropFilterType {
    const val None = 0
    const val Blur = 1
}
