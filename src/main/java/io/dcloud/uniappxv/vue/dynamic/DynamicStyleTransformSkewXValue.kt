package io.dcloud.uniappxv.vue.dynamic

// skewX
data class DynamicStyleTransformSkewXValue(
	val x: DynamicStyleUnitValue
) : DynamicStyleTransformItem
