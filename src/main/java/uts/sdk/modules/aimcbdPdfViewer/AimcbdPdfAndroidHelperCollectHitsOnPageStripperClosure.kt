/*
 * A PDFBox text stripper that searches each written text run for a needle and records one padded
 * bounding box per match. Matches are added to a list shared across calls, so the 400-hit cap
 * applies to the whole extraction.
 */
package uts.sdk.modules.aimcbdPdfViewer

import com.tom_roush.pdfbox.text.PDFTextStripper
import com.tom_roush.pdfbox.text.TextPosition

import java.util.Locale

import kotlin.math.max
import kotlin.math.min

/** 按 [TextPosition] 在匹配子串范围内合并包围盒，最多收集 400 个命中。 */
class AimcbdPdfAndroidHelperCollectHitsOnPageStripperClosure internal constructor(
	private val out : MutableList<AimcbdPdfAndroidHelper.FindHit>,
	private val needle : String
) : PDFTextStripper() {

	override fun writeString(text : String?, textPositions : List<TextPosition>?) {
		if (out.size >= 400) {
			return
		}
		if (textPositions == null || textPositions.isEmpty()) {
			return
		}
		val pageIndex = this.getCurrentPageNo()
		val sb = StringBuilder(textPositions.size)
		for (position in textPositions) {
			val u = position.getUnicode()
			sb.append(u ?: "")
		}
		val joined = sb.toString()
		// Only the text is lowercased, so a match is case-insensitive only if the needle is
		// already lowercase.
		val lower = joined.lowercase(Locale.ROOT)
		var searchFrom = 0
		while (out.size < 400) {
			val s = lower.indexOf(needle, searchFrom)
			if (s < 0) {
				break
			}
			// Advancing by one rather than by the needle length lets overlapping matches count;
			// for example, "aa" in "aaa" gives two hits.
			searchFrom = s + 1
			// Assumes character index s lines up with textPositions[s], so the end is clamped to
			// the position count.
			val endEx = min(s + needle.length, textPositions.size)
			if (s >= textPositions.size || endEx <= s) {
				continue
			}
			var minX = Float.MAX_VALUE
			var maxX = Float.MIN_VALUE
			var minTop = Float.MAX_VALUE
			var maxBot = Float.MIN_VALUE
			var pageW = textPositions.get(s).getPageWidth()
			var pageH = textPositions.get(s).getPageHeight()
			for (j in s until endEx) {
				val p = textPositions.get(j)
				val x = p.getXDirAdj()
				val y = p.getYDirAdj()
				val w = p.getWidthDirAdj()
				val h = p.getHeightDir()
				minX = min(minX, x)
				maxX = max(maxX, x + w)
				minTop = min(minTop, y - h)
				maxBot = max(maxBot, y)
				pageW = p.getPageWidth()
				pageH = p.getPageHeight()
			}
			// PDFTextStripper 左上角 y，从上到下递增
			val pad = max(2.6f, (maxBot - minTop) * 0.55f)
			val top = minTop - pad
			val bot = maxBot + pad
			if (minX < maxX && top < bot) {
				out.add(
					AimcbdPdfAndroidHelper.FindHit(
						pageIndex, minX, top, maxX, bot, pageW, pageH
					)
				)
			}
		}
	}
}
