/*
 * Text span that applies a stored font style, weight, family, size and flags to the paint through
 * TypefaceManager.
 */
package io.dcloud.uniappxv;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import io.dcloud.uniappxv.utils.TypefaceManager;

public final class TypefaceSpan extends MetricAffectingSpan {
    public final int fontStyle;
    public final int fontWeight;
    public final String fontFamily;
    public final int fontSize;
    public final int fontFlags;

    public TypefaceSpan(int style, int weight, String family, int sizeSp, int flags) {
        fontStyle = style;
        fontWeight = weight;
        fontFamily = family;
        fontSize = sizeSp;
        fontFlags = flags;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        TypefaceManager.INSTANCE.apply(paint, fontStyle, fontWeight, fontFamily, fontSize, fontFlags);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        // Measuring applies the same settings as drawing, so the measured text width matches what
        // is drawn.
        TypefaceManager.INSTANCE.apply(paint, fontStyle, fontWeight, fontFamily, fontSize, fontFlags);
    }
}
