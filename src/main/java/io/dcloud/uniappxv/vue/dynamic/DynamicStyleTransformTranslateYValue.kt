/*
 * Transform item that carries only a y offset with its unit.
 */
package io.dcloud.uniappxv.vue.dynamic

public data class DynamicStyleTransformTranslateYValue(
    val y: DynamicStyleUnitValue,
) : DynamicStyleTransformItem
