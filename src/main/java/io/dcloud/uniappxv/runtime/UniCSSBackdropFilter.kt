/*
 * Common type for backdrop filters, told apart by the integer code in type.
 */
package io.dcloud.uniappxv.runtime

interface UniCSSBackdropFilter {
    val type: Int
}
