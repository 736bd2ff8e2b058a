package io.dcloud.uniappxv;

import io.dcloud.uniappxv.ui.OverflowViewGroup;

public interface StickyViewProvider {
    OverflowViewGroup getStickyView();
}
