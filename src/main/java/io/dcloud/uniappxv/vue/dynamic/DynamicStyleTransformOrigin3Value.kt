/*
 * Transform origin given by three unit values, for the x, y and z axes.
 */
package io.dcloud.uniappxv.vue.dynamic

data class DynamicStyleTransformOrigin3Value(
    val x: DynamicStyleUnitValue,
    val y: DynamicStyleUnitValue,
    val z: DynamicStyleUnitValue,
) : DynamicStyleTransformOriginValue
