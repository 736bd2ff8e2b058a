/*
 * Character style that draws text with a shadow layer of the given blur radius, offset and color.
 * It changes drawing only, not measured text size.
 */
package io.dcloud.uniappxv;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

public final class ShadowSpan extends CharacterStyle {
    public final float blurRadius;
    public final float offsetX;
    public final float offsetY;
    public final int shadowColor;

    public ShadowSpan(float offsetX, float offsetY, float blurRadius, int shadowColor) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.blurRadius = blurRadius;
        this.shadowColor = shadowColor;
    }

    @Override
    public void updateDrawState(TextPaint textPaint) {
        // A null paint is ignored. A blur radius of 0 makes Paint remove the shadow layer instead
        // of drawing one.
        if (textPaint != null) {
           textPaint.setShadowLayer(blurRadius, offsetX, offsetY, shadowColor);
        }
    }
}
