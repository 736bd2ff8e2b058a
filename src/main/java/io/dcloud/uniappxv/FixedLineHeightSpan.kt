/*
 * Forces every line a span covers to one fixed pixel height by rewriting that line's font metrics,
 * and spreads any extra room between ascent and descent.
 */
package io.dcloud.uniappxv

import android.graphics.Paint
import android.text.Spanned
import android.text.style.LineHeightSpan
import kotlin.math.ceil
import kotlin.math.roundToInt

class FixedLineHeightSpan(height: Float) : LineHeightSpan {
  private val lineHeight: Int = height.roundToInt()

  override fun chooseHeight(text: CharSequence?, start: Int, end: Int, spanTop: Int, v: Int, fm: Paint.FontMetricsInt?) {
    if (text == null || fm == null) {
      return
    }
    // When spans overlap a line, only the one with the largest lineHeight edits fm, so heights
    // never stack.
    if (
      text is Spanned &&
      text.getSpans(start, end, FixedLineHeightSpan::class.java).maxByOrNull { it.lineHeight } != this
    ) {
      return
    }

    // Fit the font metrics to the fixed line height, splitting extra space between ascent and descent.
    if (lineHeight < fm.descent) {
      // A height below the descent alone lays the line out from 0 to lineHeight.
      fm.ascent = 0
      fm.descent = lineHeight
      fm.top = fm.ascent
      fm.bottom = fm.descent
      return
    }

    // E.g. descent 5 with height 20 keeps descent and moves ascent to -15.
    if (lineHeight < fm.descent - fm.ascent) {
      fm.ascent = fm.descent - lineHeight
      fm.top = fm.ascent
      fm.bottom = fm.descent
      return
    }

    // E.g. ascent -20, descent 5, height 30: extra 5 gives ascent -22 and descent 8, so an odd
    // extra sends its rounded-up half to descent.
    val extraSpace = lineHeight - (fm.descent - fm.ascent)
    fm.ascent -= extraSpace / 2
    fm.descent += extraSpace.toFloat().div(2).let { ceil(it) }.toInt()
    fm.top = fm.ascent
    fm.bottom = fm.descent
  }
}
