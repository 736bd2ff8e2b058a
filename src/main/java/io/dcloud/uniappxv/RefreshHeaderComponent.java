/*
 * Contract that a custom refresh header implements for PullToRefreshLayout. It reports its spinner
 * style and trigger offset, binds to the layout and the kernel, and receives drag progress.
 */
package io.dcloud.uniappxv;

import io.dcloud.uniappxv.ui.refresh.RefreshOverflowLayout;

/**
 * 刷新控制器的自定义控件适配。
 */
public interface RefreshHeaderComponent {
    public ToggleFlag getSpinnerStyle();

    public void setRefreshLayout(PullToRefreshLayout refreshLayout);

    public int setupRefreshKernel(RefreshOverflowLayout kernel);
    public int getTriggerOffset();
    public void onMoving(boolean isDragging, float percent, int offset, int headerHeight, int maxDragHeight);
}
