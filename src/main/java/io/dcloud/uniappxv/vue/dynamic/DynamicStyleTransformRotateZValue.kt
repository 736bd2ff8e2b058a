package io.dcloud.uniappxv.vue.dynamic

// rotateZ 旋转Z轴
data class DynamicStyleTransformRotateZValue(
	val angle: DynamicStyleUnitValue
) : DynamicStyleTransformItem
