/*
 * Transform item holding separate x and y offsets, each with its own unit.
 */
package io.dcloud.uniappxv.vue.dynamic

public data class DynamicStyleTransformTranslateValue(
    val x: DynamicStyleUnitValue,
    val y: DynamicStyleUnitValue,
) : DynamicStyleTransformItem
