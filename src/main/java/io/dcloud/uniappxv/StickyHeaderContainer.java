package io.dcloud.uniappxv;

import android.content.Context;

import io.dcloud.uniappxv.ui.OverflowViewGroup;

/** Keeps the place (and size) of a sticky header in the scroll content while the header is stuck elsewhere. */
public final class StickyHeaderContainer extends OverflowViewGroup {
    public StickyViewProvider stickyHeaderView;
    public int realViewIndex;

    public StickyHeaderContainer(Context context) {
        super(context);
    }

    public StickyViewProvider getStickyHeaderView() {
        return stickyHeaderView;
    }

    public void setStickyHeaderView(StickyViewProvider stickyHeaderView) {
        this.stickyHeaderView = stickyHeaderView;
    }

    public int getRealViewIndex() {
        return realViewIndex;
    }

    public void setRealViewIndex(int realViewIndex) {
        this.realViewIndex = realViewIndex;
    }
}
