package io.dcloud.uniappxv.vue.dynamic

// skewY
data class DynamicStyleTransformSkewYValue(
	val y: DynamicStyleUnitValue
) : DynamicStyleTransformItem
