package io.dcloud.uniappxv.vue.dynamic

// Scale 单Scale模式
data class DynamicStyleTransformScale1Value(
	val x: DynamicStyleUnitValue
) : DynamicStyleTransformItem
