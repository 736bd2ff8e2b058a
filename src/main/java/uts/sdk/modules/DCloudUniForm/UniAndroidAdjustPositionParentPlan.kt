package uts.sdk.modules.DCloudUniForm

/**
 * 描述原生滚动父容器的滚动位置。
 *
 * @param index 父容器在 tree 中的索引。
 * @param scrollTop 父容器的目标纵向滚动偏移。
 */
open class UniAndroidAdjustPositionParentPlan {
	/**
	 * Index -1 marks an unassigned entry; scrollTop 0 means no offset.
	 */
	open var index: Number = -1
	open var scrollTop: Number = 0
}
