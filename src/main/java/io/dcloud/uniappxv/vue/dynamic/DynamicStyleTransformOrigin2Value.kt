/*
 * Transform origin given by two unit values, one each for x and y.
 */
package io.dcloud.uniappxv.vue.dynamic

data class DynamicStyleTransformOrigin2Value(
    val x: DynamicStyleUnitValue,
    val y: DynamicStyleUnitValue,
) : DynamicStyleTransformOriginValue
