package io.dcloud.uniappxv.vue.dynamic

// scaleZ
data class DynamicStyleTransformScaleZValue(
	val z: DynamicStyleUnitValue
) : DynamicStyleTransformItem
