/*
 * Transform origin given by a single unit value, for x only.
 */
package io.dcloud.uniappxv.vue.dynamic

data class DynamicStyleTransformOrigin1Value(
    val x: DynamicStyleUnitValue,
) : DynamicStyleTransformOriginValue
