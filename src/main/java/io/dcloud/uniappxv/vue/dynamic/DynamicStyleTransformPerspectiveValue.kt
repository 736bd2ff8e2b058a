/*
 * Transform item carrying its perspective as one unit value.
 */
package io.dcloud.uniappxv.vue.dynamic

data class DynamicStyleTransformPerspectiveValue(
    val value: DynamicStyleUnitValue,
) : DynamicStyleTransformItem
