/*
 * A refresh layout kept invisible, transparent and non-clickable, whose only role is to take up
 * refreshHeight pixels; heights below 1 are raised to 1.
 */
package io.dcloud.uniappxv;

import android.content.Context;
import android.view.View;

public final class RefreshSpacerView extends BaseRefreshLayout {
    public int refreshHeight;

    public RefreshSpacerView(Context context, UniNativeScrollViewImpl scrollView, int initialHeight) {
        super(context, scrollView, 0);
        this.refreshHeight = Math.max(initialHeight, 1);
        setVisibility(View.INVISIBLE);
        setAlpha(0.0f);
        setClickable(false);
    }

    public final int getRefreshHeight() {
        return refreshHeight;
    }

    public final void setRefreshHeight(int height) {
        int actualHeight = Math.max(height, 1);
        // Layout is requested only on a real change; e.g. setRefreshHeight(0) when the height is
        // already 1 does nothing.
        if (refreshHeight != actualHeight) {
            refreshHeight = actualHeight;
            requestLayout();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height spec is ignored, and the width is the spec's size.
        setMeasuredDimension(
            MeasureSpec.getSize(widthMeasureSpec),
            refreshHeight
        );
    }
}
