/*
 * Transform item that carries only a z offset with its unit.
 */
package io.dcloud.uniappxv.vue.dynamic

public data class DynamicStyleTransformTranslateZValue(
    val z: DynamicStyleUnitValue,
) : DynamicStyleTransformItem
