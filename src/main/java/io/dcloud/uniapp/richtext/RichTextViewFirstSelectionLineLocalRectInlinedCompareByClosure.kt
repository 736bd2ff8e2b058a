/*
 * Orders candidate rectangles by ascending top edge, the primary key that a then-by comparator can
 * extend.
 */
package io.dcloud.uniapp.richtext

import android.graphics.Rect

/**
 * 候选框排序：第一级按 top 升序。
 */
class RichTextViewFirstSelectionLineLocalRectInlinedCompareByClosure<T> : Comparator<Rect> {
	override fun compare(o1: Rect, o2: Rect): Int {
		return compareValues(o1.top, o2.top)
	}
}
