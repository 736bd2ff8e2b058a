/*
 * Pairs a Float amount with an Int unit code, as in offsets.
 */
package io.dcloud.uniappxv.vue.dynamic

public data class DynamicStyleUnitValue(
    val value: Float,
    val unit: Int,
)
