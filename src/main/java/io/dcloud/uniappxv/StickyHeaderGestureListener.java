package io.dcloud.uniappxv;

import android.view.GestureDetector;
import android.view.MotionEvent;

/** Keeps the touches on a stuck sticky header from falling through to the content under it. */
public final class StickyHeaderGestureListener extends GestureDetector.SimpleOnGestureListener {
    private final StickyHeaderView header;

    public StickyHeaderGestureListener(StickyHeaderView header) {
        this.header = header;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return header.attachSticky;
    }
}
