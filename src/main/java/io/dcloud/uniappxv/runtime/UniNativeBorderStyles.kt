/*
 * Holds four mutable integer border values, one for each side.
 */
package io.dcloud.uniappxv.runtime

data class UniNativeBorderStyles(
    var top: Int,
    var right: Int,
    var bottom: Int,
    var left: Int
)
