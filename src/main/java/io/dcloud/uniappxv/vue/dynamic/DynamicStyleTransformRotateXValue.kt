package io.dcloud.uniappxv.vue.dynamic

// rotateX 旋转X轴
data class DynamicStyleTransformRotateXValue(
	val angle: DynamicStyleUnitValue
) : DynamicStyleTransformItem
