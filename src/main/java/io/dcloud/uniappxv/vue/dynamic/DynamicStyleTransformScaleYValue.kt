package io.dcloud.uniappxv.vue.dynamic

// scaleY
data class DynamicStyleTransformScaleYValue(
	val y: DynamicStyleUnitValue
) : DynamicStyleTransformItem
