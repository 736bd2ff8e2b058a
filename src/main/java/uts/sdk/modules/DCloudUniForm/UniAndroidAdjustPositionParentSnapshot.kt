package uts.sdk.modules.DCloudUniForm

/**
 * 描述原生键盘遮挡链中的单个滚动父容器。
 *
 * @param index 父容器在 tree 中的索引。
 * @param y 父容器顶边的 Y 位置。
 * @param height 父容器高度。
 * @param scrollTop 当前纵向滚动偏移。
 * @param scrollLeft 当前横向滚动偏移。
 * @param scrollHeight 当前内容高度。
 */
open class UniAndroidAdjustPositionParentSnapshot {
	/**
	 * Index -1 marks an unset snapshot; every measurement stays zero until filled.
	 */
	open var index: Number = -1
	open var y: Number = 0
	open var height: Number = 0
	open var scrollTop: Number = 0
	open var scrollLeft: Number = 0
	open var scrollHeight: Number = 0
}
