/*
 * Orders tile snapshots by ascending y, the primary key ahead of a tie-breaking comparator.
 */
package io.dcloud.uniapp.richtext

class RichTextViewTileSnapshotsCoverViewportInlinedCompareByClosure<T> : Comparator<RichTextTileSnapshot> {
	override fun compare(o1: RichTextTileSnapshot, o2: RichTextTileSnapshot): Int {
		return compareValues(o1.y, o2.y)
	}
}
