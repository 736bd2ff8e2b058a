/*
 * Transform item holding a single rotation angle as a unit value.
 */
package io.dcloud.uniappxv.vue.dynamic

data class DynamicStyleTransformRotateValue(
    val angle: DynamicStyleUnitValue,
) : DynamicStyleTransformItem
