package io.dcloud.uniappxv.vue.dynamic

// scale 3D Scale模式
data class DynamicStyleTransformScale3DValue(
	val x: DynamicStyleUnitValue,
	val y: DynamicStyleUnitValue,
	val z: DynamicStyleUnitValue
) : DynamicStyleTransformItem
