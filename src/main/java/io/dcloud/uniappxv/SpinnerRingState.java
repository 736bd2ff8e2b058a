/*
 * Holds the mutable state of one spinner ring, which the drawable and its animator listener read
 * and write through public fields. The trim and rotation fields move during a turn, the Base
 * fields keep where the turn began, and colorIndex picks currentColor out of colors.
 */
package io.dcloud.uniappxv;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/** The ring that CircularProgressDrawable draws: its colours, trim, rotation, stroke and arrow. */
public final class SpinnerRingState {
    public final RectF arcBounds = new RectF();
    public final Paint arcPaint = new Paint();
    public final Paint arrowPaint = new Paint();
    public final Paint circlePaint = new Paint();

    /**
     * Must be non-empty by the first repeat, since the listener takes the index modulo its length.
     */
    public int[] colors;
    public int colorIndex;
    public int currentColor;
    public int alpha = 255;
    public float strokeWidth = 5.0f;
    public float ringRadius;

    public float trimStart;
    public float trimEnd;
    public float rotationOffset;
    public float trimStartBase;
    public float trimEndBase;
    public float rotationBase;

    public boolean arrowEnabled;
    public Path arrowPath;
    public float arrowWidth;
    public float arrowHeight;
    public float arrowScale = 1.0f;

    public SpinnerRingState() {
        // The arc is a square-capped, anti-aliased stroke; the arrow is an anti-aliased fill.
        arcPaint.setStrokeCap(Paint.Cap.SQUARE);
        arcPaint.setAntiAlias(true);
        arcPaint.setStyle(Paint.Style.STROKE);
        arrowPaint.setStyle(Paint.Style.FILL);
        arrowPaint.setAntiAlias(true);
        // The circle paint starts fully transparent (colour 0).
        circlePaint.setColor(0);
    }
}
