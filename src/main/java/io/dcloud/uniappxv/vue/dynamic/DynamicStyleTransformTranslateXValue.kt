/*
 * Transform item that carries only an x offset with its unit.
 */
package io.dcloud.uniappxv.vue.dynamic

public data class DynamicStyleTransformTranslateXValue(
    val x: DynamicStyleUnitValue,
) : DynamicStyleTransformItem
