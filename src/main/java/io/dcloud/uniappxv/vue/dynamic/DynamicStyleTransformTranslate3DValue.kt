package io.dcloud.uniappxv.vue.dynamic

// translate 3D translate模式
data class DynamicStyleTransformTranslate3DValue(
	val x: DynamicStyleUnitValue,
	val y: DynamicStyleUnitValue,
	val z: DynamicStyleUnitValue
) : DynamicStyleTransformItem
