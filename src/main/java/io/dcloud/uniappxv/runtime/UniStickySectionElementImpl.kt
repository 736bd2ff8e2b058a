/*
 * Records the sticky-header children of a sticky-section element and exposes the native views of
 * its first and last headers. insertBefore adds each inserted header to an internal list and links
 * the header back to this section. removeChild unlinks only headers that this section still lists.
 * Both view getters return null when the list is empty.
 */
package io.dcloud.uniappxv.runtime

import io.dcloud.uniappxv.StickySection
import io.dcloud.uniappxv.StickyViewProvider
import io.dcloud.uniappxv.UniElementImpl
import io.dcloud.uts.UTSArray

/**
 * sticky-section 元素：作为虚拟节点，记录其下的 sticky-header 子元素
 * */

class UniStickySectionElementImpl : UniElementImpl(), UniStickySectionElement, StickySection {
	override val pushPinnedHeader: Boolean
		get() = true
	/**
	 * 第一个 sticky-header 子元素的原生视图
	 * */
	val firstStickyHeader: StickyViewProvider?
		get() {
			if (this.stickyHeaders.isEmpty()) {
				return null
			}
			val firstHeader = this.stickyHeaders.first() as UniStickyHeaderElementImpl
			return firstHeader.nativeView?.getAndroidView() as StickyViewProvider?
		}
	/**
	 * 最后一个 sticky-header 子元素的原生视图
	 * */
	override val lastStickyHeader: StickyViewProvider?
		get() {
			if (this.stickyHeaders.isEmpty()) {
				return null
			}
			val lastHeader = this.stickyHeaders.last() as UniStickyHeaderElementImpl
			return lastHeader.nativeView?.getAndroidView() as StickyViewProvider?
		}
	val __id: Int
		get() = this.nodeId
	override val index: Int
		get() = 0

	/**
	 * Kept in insertion order, so first and last mean the earliest and latest inserted headers.
	 */
	private val stickyHeaders: UTSArray<UniStickyHeaderElementImpl> = UTSArray()

	init {
		isVirtualNode = true
	}
	override fun insertBefore(newChild: UniElement, refChild: UniElement?): UniElement {
		// Inserting a child before itself when it is already a child returns early, so no header
		// gets listed twice.
		if (newChild === refChild && newChild.parentElement === this) {
			return newChild
		}
		// 如果是 sticky-header，添加到 stickyHeaders 列表
		if (newChild is UniStickyHeaderElementImpl) {
			stickyHeaders.add(newChild)
			// 将 section 传递给 header
			newChild.stickySection = this
		}
		return super.insertBefore(newChild, refChild)
	}
	override fun removeChild(child: UniElement): UniElement {
		// 移除的 sticky-header 不再属于本 section
		if (child is UniStickyHeaderElementImpl && child.parentElement === this && stickyHeaders.remove(child)) {
			child.stickySection = null
		}
		return super.removeChild(child)
	}
}
