/*
 * Orders rectangles by a supplied previous comparator first, falling back to ascending left edge.
 */
package io.dcloud.uniapp.richtext

import android.graphics.Rect

/**
 * 候选框排序：前一级相同时再按 left 升序。
 */
class RichTextViewFirstSelectionLineLocalRectInlinedThenByClosure<T>(
	private val previous: Comparator<Rect>,
) : Comparator<Rect> {
	override fun compare(o1: Rect, o2: Rect): Int {
		val previousCompare = previous.compare(o1, o2)
		// Any nonzero result from the earlier key wins, so left is only compared on an exact tie.
		if (previousCompare != 0) {
			return previousCompare
		}
		return compareValues(o1.left, o2.left)
	}
}
