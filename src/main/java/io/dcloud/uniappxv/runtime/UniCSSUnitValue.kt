/*
 * Numeric value with an Int unit code, compared field by field as a data class.
 */
package io.dcloud.uniappxv.runtime

data class UniCSSUnitValue(
    val value: Float,
    val unit: Int
)
