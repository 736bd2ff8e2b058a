package io.dcloud.uniappxv.vue.dynamic

// scale 双Scale模式
data class DynamicStyleTransformScale2Value(
	val x: DynamicStyleUnitValue,
	val y: DynamicStyleUnitValue
) : DynamicStyleTransformItem
