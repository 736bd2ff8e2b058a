package io.dcloud.uniappxv;

import android.graphics.Canvas;

/** A view that draws its render-node children itself, mixed with its attached child views. */
public interface RenderHost {
    void drawNode(Canvas canvas);
}
