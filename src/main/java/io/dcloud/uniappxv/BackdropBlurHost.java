package io.dcloud.uniappxv;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.View;

/** A host that draws a blurred copy of what lies behind it (CSS backdrop-filter), through a BackdropBlurDrawer. */
public interface BackdropBlurHost {
    // The view whose drawing is captured as the backdrop.
    View getBackdropCaptureTarget();

    /**
     * Whether the target's drawing is being captured as the backdrop at this moment.
     */
    boolean isCapturing();

    // Asks the host to redraw with the current capture.
    void release();

    // The blurred area in the host's own coordinates; false when it is empty.
    boolean clipToRect(RectF rect);

    // The host-to-capture-target matrix; false when the host is not under the target.
    boolean applyMatrix(Matrix matrix);

    // Fills the eight corner radii; false when the corners are square.
    boolean applyColorValues(float[] values);

    /**
     * Edges in the order left, top, right, bottom, as android.graphics.Rect takes them.
     */
    void setCaptureBounds(int left, int top, int right, int bottom);

    void setBackdropBlurRadius(float radius);

    void invalidateBlur();

    /**
     * Counterpart of post2, which takes an action posted here back off the queue.
     */
    boolean postOnDraw(Runnable action);

    // Takes a pending action back off the host's queue.
    void post2(Runnable action);
}
