/*
 * Holds a text shadow's float offsets, blur radius and optional integer color.
 */
package io.dcloud.uniappxv.vue.dynamic

data class DynamicStyleTextShadowValue(
    val offsetX: Float,
    val offsetY: Float,
    val blurRadius: Float,
    val color: Int?,
)
