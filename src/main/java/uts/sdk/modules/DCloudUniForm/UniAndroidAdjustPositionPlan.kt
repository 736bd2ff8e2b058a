package uts.sdk.modules.DCloudUniForm

import io.dcloud.uts.UTSArray

/**
 * 原生键盘外层 ScrollView 滚动计划。
 *
 * @param parentPlans 需要直接滚动的父容器列表。
 * @param rootTranslateY 兜底 translateY。
 */
open class UniAndroidAdjustPositionPlan {
	/**
	 * Defaults describe doing nothing: no adjustment, no parent scrolls, zero translateY.
	 */
	open var shouldAdjust: Boolean = false
	open var parentPlans: UTSArray<UniAndroidAdjustPositionParentPlan> = UTSArray<UniAndroidAdjustPositionParentPlan>()
	open var rootTranslateY: Number = 0
}
