/*
 * Transform item holding a 2D matrix as six float components, a through f.
 */
package io.dcloud.uniappxv.vue.dynamic

data class DynamicStyleTransformMatrixValue(
    val a: Float,
    val b: Float,
    val c: Float,
    val d: Float,
    val e: Float,
    val f: Float,
) : DynamicStyleTransformItem
