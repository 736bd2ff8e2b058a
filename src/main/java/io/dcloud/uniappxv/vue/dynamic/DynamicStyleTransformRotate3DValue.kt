/*
 * Transform item pairing float x, y and z axis components with a unit-valued angle.
 */
package io.dcloud.uniappxv.vue.dynamic

data class DynamicStyleTransformRotate3DValue(
    val x: Float,
    val y: Float,
    val z: Float,
    val angle: DynamicStyleUnitValue,
) : DynamicStyleTransformItem
