/*
 * Transform item wrapping a 3D matrix held as a raw float array.
 */
package io.dcloud.uniappxv.vue.dynamic

data class DynamicStyleTransformMatrix3DValue(
    val matrix: FloatArray,
) : DynamicStyleTransformItem
