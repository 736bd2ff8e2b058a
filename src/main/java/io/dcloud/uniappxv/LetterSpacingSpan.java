/*
 * Text span that applies a letter spacing given as an absolute size. Paint expects spacing in ems,
 * so the value is divided by the paint's text size.
 */
package io.dcloud.uniappxv;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public final class LetterSpacingSpan extends MetricAffectingSpan {
    public final float letterSpacing;

    public LetterSpacingSpan(float letterSpacing) {
        this.letterSpacing = letterSpacing;
    }

    @Override // android.text.style.CharacterStyle
    public final void updateDrawState(TextPaint textPaint) {
        if (textPaint == null) {
            return;
        }
        // For example, a spacing of 4 at text size 16 becomes 0.25 em.
        textPaint.setLetterSpacing(this.letterSpacing / textPaint.getTextSize());
    }

    @Override // android.text.style.MetricAffectingSpan
    public final void updateMeasureState(TextPaint textPaint) {
        // Measuring applies the same spacing as drawing, so measured width matches drawn width.
        // Unlike updateDrawState, there is no null check here.
        textPaint.setLetterSpacing(this.letterSpacing / textPaint.getTextSize());
    }
}
