package io.dcloud.uniappxv.vue.dynamic

// skew 双轴切角模式
data class DynamicStyleTransformSkewValue(
	val x: DynamicStyleUnitValue, // 横切角量
	val y: DynamicStyleUnitValue // 竖切角量
) : DynamicStyleTransformItem
