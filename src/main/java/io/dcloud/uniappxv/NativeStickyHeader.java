/*
 * Native container node backed by a StickyHeaderView that createNativeView builds; that one
 * instance serves as the Android view, the host view and the child container, so child nodes
 * attach directly to the sticky header view.
 */
package io.dcloud.uniappxv;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.dcloud.uniappxv.runtime.UniNativeStickyHeaderView;

public final class NativeStickyHeader extends NativeContainerView implements UniNativeStickyHeaderView {
    @Nullable
    public StickyHeaderView stickyHeaderView;

    public NativeStickyHeader(int nid, @NonNull UniPageImpl2 page) {
        super(nid, page);
    }

    @Override
    public void createNativeView(@NonNull Context context) {
        // Until this runs, all three accessors below return null.
        stickyHeaderView = new StickyHeaderView(context);
    }

    @Nullable
    @Override
    public View getAndroidView() {
        return stickyHeaderView;
    }

    @Nullable
    @Override
    public NativeViewHost getHostView() {
        return stickyHeaderView;
    }

    @Override
    public ViewContainer getChildContainer() {
        return stickyHeaderView;
    }
}
