package io.dcloud.uniappxv.vue.dynamic

// scaleX
data class DynamicStyleTransformScaleXValue(
	val x: DynamicStyleUnitValue
) : DynamicStyleTransformItem
