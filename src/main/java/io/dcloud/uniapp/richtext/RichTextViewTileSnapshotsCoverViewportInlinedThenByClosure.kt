/*
 * Orders tile snapshots by a supplied previous comparator, then by ascending tileIndex when that
 * comparator reports a tie.
 */
package io.dcloud.uniapp.richtext

class RichTextViewTileSnapshotsCoverViewportInlinedThenByClosure<T>(
	private val previous: Comparator<RichTextTileSnapshot>,
) : Comparator<RichTextTileSnapshot> {
	override fun compare(o1: RichTextTileSnapshot, o2: RichTextTileSnapshot): Int {
		val previousCompare = previous.compare(o1, o2)
		// tileIndex decides the order only when the previous key returns exactly zero.
		if (previousCompare != 0) {
			return previousCompare
		}
		return compareValues(o1.tileIndex, o2.tileIndex)
	}
}
