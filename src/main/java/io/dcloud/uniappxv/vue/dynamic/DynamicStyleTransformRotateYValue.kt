package io.dcloud.uniappxv.vue.dynamic

// rotateY 旋转Y轴
data class DynamicStyleTransformRotateYValue(
	val angle: DynamicStyleUnitValue
) : DynamicStyleTransformItem
