/*
 * Adapts a scroll container to the native scrollable and layout-listener interfaces by wrapping it
 * in a pull-to-refresh layout, and that layout is the Android view handed out. Scrolling,
 * children, listeners and parent links are forwarded to the inner container, while alpha,
 * visibility, background and invalidate go to the outer refresh layout. setLayoutSize places the
 * outer view and gives the inner container the same size at the origin. setRefreshListener reads
 * refreshOffset, maxDragDistance and primaryColor at the moment a header is installed. Later
 * changes reach the header only through setRefreshOffset, which covers the offset and, for spacer
 * headers, maxDragDistance. Sticky headers are moved into the refresh layout's sticky container
 * and positioned by translation.
 */
package io.dcloud.uniappxv.ui.scrollview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;

import io.dcloud.uniappxv.BaseRefreshLayout;
import io.dcloud.uniappxv.NestedScrollListener;
import io.dcloud.uniappxv.NativeViewHost;
import io.dcloud.uniappxv.OffsetLayoutParams;
import io.dcloud.uniappxv.PullToRefreshLayout;
import io.dcloud.uniappxv.RefreshContainerView;
import io.dcloud.uniappxv.RefreshSpacerView;
import io.dcloud.uniappxv.ScrollListener;
import io.dcloud.uniappxv.NativeScrollableView;
import io.dcloud.uniappxv.LayoutListener;
import io.dcloud.uniappxv.OverflowClipHost;
import io.dcloud.uniappxv.StickyHeaderView;
import io.dcloud.uniappxv.StickyViewProvider;
import io.dcloud.uniappxv.UniNativeLayout;
import io.dcloud.uniappxv.UniNativeScrollViewImpl;
import io.dcloud.uniappxv.ViewContainer;
import io.dcloud.uniappxv.ui.OverflowViewGroup;
import io.dcloud.uniappxv.ui.refresh.RefreshOverflowLayout;
import io.dcloud.uniappxv.utils.ValueHelper;

import java.util.List;

import kotlin.jvm.functions.Function0;

public final class RefreshScrollView implements NativeScrollableView, LayoutListener {
    /**
     * Outer pull-to-refresh layout; getAndroidView returns it, and it receives alpha, visibility,
     * background and invalidate.
     */
    public final RefreshOverflowLayout refreshView;
    /**
     * Inner container that receives the scrolling, child, listener and parent calls.
     */
    public final UniScrollContainer scrollView;
    /**
     * Pull distance at which a refresh triggers. At or below zero, container headers get a trigger
     * offset of -1 and spacer headers fall back to the default height.
     */
    public float refreshOffset;
    /**
     * Last layout passed to setLayoutSize. While it is null, setRefreshListener skips its
     * immediate measure and layout.
     */
    public UniNativeLayout layoutSize;
    /**
     * Applied to the refresh layout only inside setRefreshListener; null leaves the layout's color
     * untouched.
     */
    public Integer primaryColor;
    /**
     * Largest pull distance. At -1, or any value not above zero, the max drag rate defaults to
     * 2.5.
     */
    public float maxDragDistance;

    /**
     * Sets defaults before any header exists: a trigger offset of 45 converted through value2px,
     * no drag limit (-1), refresh enabled, a drag rate of 0.6, and a rebound of 550 with a
     * decelerating curve of factor 1.3.
     */
    public RefreshScrollView(Context context, UniScrollContainer scrollView) {
        super();
        this.refreshView = new RefreshOverflowLayout(context, scrollView);
        this.scrollView = scrollView;
        this.refreshOffset = ValueHelper.INSTANCE.value2px(Float.valueOf(45F));
        this.maxDragDistance = -1f;
        refreshView.setEnableRefresh(true);
        refreshView.setDragRate(0.6f);
        refreshView.setReboundDuration(550);
        refreshView.setReboundInterpolator(new DecelerateInterpolator(1.3f));
    }

    @Override
    public void setScrollTarget(UniNativeScrollViewImpl target) {
        scrollView.setScrollTarget(target);
    }

    @Override
    public void detach() {
        scrollView.detach();
    }

    @Override
    public void destroy() {
        // Only the inner container's parent links are cleared; the refresh layout itself is left
        // as it is.
        NativeViewHost nativeView = scrollView;
        nativeView.setParentView(null);
        nativeView.setRealParentView((ViewGroup) null);
    }

    @Override
    public float getAlpha() {
        return refreshView.getAlpha();
    }

    @Override
    public UniNativeLayout getLayoutSize() {
        return layoutSize;
    }

    @Override
    public ViewContainer getParentView() {
        return scrollView.getParentView();
    }

    @Override
    public int getVisibility() {
        return refreshView.getVisibility();
    }

    @Override
    public boolean isAttached() {
        return scrollView.isAttached();
    }

    @Override
    public void clearRenderState() {
        // Invalidates the inner container, whereas invalidate() targets the outer refresh layout.
        scrollView.invalidate();
    }

    @Override
    public void invalidate() {
        refreshView.invalidate();
    }

    public boolean isScrollLocked() {
        // Reads the container's scrollLocked field directly rather than through a getter.
        return scrollView.scrollLocked;
    }

    @Override
    public void onFinished() {
        // Nothing to do.
    }

    @Override
    public void setAlpha(float alpha) {
        refreshView.setAlpha(alpha);
    }

    @Override
    public void setBackground(Drawable drawable) {
        refreshView.setBackground(drawable);
    }

    @Override
    public void setLayoutSize(UniNativeLayout layout) {
        // Stored so that setRefreshListener can measure again with the same bounds later.
        layoutSize = layout;

        ViewGroup.LayoutParams existing = refreshView.getLayoutParams();
        // Params of any other type are discarded and replaced, so the offset fields are always
        // available below.
        OffsetLayoutParams params = existing instanceof OffsetLayoutParams ? (OffsetLayoutParams) existing : null;
        if (params == null) {
            params = new OffsetLayoutParams(layout.left, layout.top, layout.width, layout.height);
        }
        params.left = layout.left;
        params.top = layout.top;
        // Pinned only when the refresh view already has a parent
        boolean alreadyAttached = (refreshView.getParent() != null);
        params.pinned = alreadyAttached;
        params.width = layout.width;
        params.height = layout.height;
        // A newly created params object must be installed with setLayoutParams; when the existing
        // one was changed in place, requestLayout is enough.
        if (existing != params) {
            refreshView.setLayoutParams(params);
        } else {
            refreshView.requestLayout();
        }
        // The container gets the same size but sits at (0, 0); only the outer view carries the
        // left and top offset. For left 10, top 20, width 300 and height 600, the outer view spans
        // 10..310 by 20..620 and the container 0..300 by 0..600.
        scrollView.setLayoutSize(new UniNativeLayout(0, 0, layout.width, layout.height));
        // Measure and lay out immediately
        int widthSpec = View.MeasureSpec.makeMeasureSpec(layout.width, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(layout.height, View.MeasureSpec.EXACTLY);
        // The EXACTLY specs force the refresh layout to the given width and height whatever its
        // content asks for.
        refreshView.measure(widthSpec, heightSpec);
        refreshView.layout(layout.left, layout.top, layout.left + layout.width, layout.top + layout.height);
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        scrollView.setPadding(left, top, right, bottom);
    }

    @Override
    public void setParentNestedScrollListener(NestedScrollListener l) {
        scrollView.setParentNestedScrollListener(l);
    }

    @Override
    public void setParentView(ViewContainer unionPtr) {
        scrollView.setParentView(unionPtr);
    }

    @Override
    public void setScrollContentSize(UniNativeLayout size) {
        scrollView.setScrollContentSize(size);
    }

    @Override
    public void setVisibility(int visible) {
        refreshView.setVisibility(visible);
    }

    @Override
    public void addChild(NativeViewHost son, NativeViewHost nativeView) {
        scrollView.insertChildAt(son, nativeView);
    }

    @Override
    public void removeScrollListener(ScrollListener l) {
        scrollView.removeScrollListener(l);
    }

    @Override
    public ViewGroup getAndroidView() {
        return refreshView;
    }

    /**
     * Scrolls the container back to the origin (0, 0).
     */
    public void resetScroll() {
        scrollView.scrollTo(0, 0);
    }

    @Override
    public void scrollToPosition(int x, int y, boolean animated) {
        scrollView.scrollToPosition(x, y, animated);
    }

    @Override
    public void addChildView(View view, int index) {
        scrollView.addChildView(view, index);
    }

    @Override
    public void scrollToPositionX(float pos, boolean animated) {
        scrollView.scrollToPositionX(pos, animated);
    }

    @Override
    public void setScrollOffset(int offset) {
        scrollView.setScrollOffset(offset);
    }

    /**
     * Installs a refresh header, tunes the refresh layout to the header's kind, then measures
     * again and applies the primary color. A null listener does nothing and does not clear an
     * installed header; resetRefreshListener does that.
     */
    public final void setRefreshListener(BaseRefreshLayout refreshListener){
        if (refreshListener != null) {
            refreshView.setOnRefreshListener(refreshListener);

            if (refreshListener instanceof RefreshContainerView) {
                RefreshContainerView refreshContainerView = (RefreshContainerView)refreshListener;
                // A non-positive offset passes -1 as the trigger offset, and a fractional one is
                // truncated, so 45.7 becomes 45.
                refreshContainerView.setTriggerOffset(this.refreshOffset > 0f ? (int) this.refreshOffset : -1);
                float refreshHeight = (float) refreshContainerView.getRefreshHeight();
                // Rates are ratios of the header height, so heights of 1 or less are skipped to
                // avoid dividing by zero. With refreshOffset 90 and a header 60 tall, the trigger
                // rate is 1.5; maxDragDistance 120 gives a max drag rate of 2.0, while -1 keeps
                // 2.5.
                if (refreshHeight > 1f) {
                    float triggerRate = this.refreshOffset / refreshHeight;
                    float maxDragRate = this.maxDragDistance > 0f ? this.maxDragDistance / refreshHeight : 2.5f;
                    refreshView.setHeaderTriggerRate(triggerRate);
                    refreshView.setMaxDragRate(maxDragRate);
                }
                // Container headers decide for themselves whether refresh is enabled; every other
                // kind of header turns it on.
                refreshView.setEnableRefresh(refreshContainerView.getEnableRefresh());
            } else if (refreshListener instanceof RefreshSpacerView) {
                RefreshSpacerView spacerView = (RefreshSpacerView)refreshListener;
                // The spacer takes its height from refreshOffset, or from the 45 default when the
                // offset is not positive. A trigger rate of 1 then means a refresh fires once the
                // full spacer height has been pulled.
                spacerView.setRefreshHeight((int)(this.refreshOffset > 0f ? this.refreshOffset : ValueHelper.INSTANCE.value2px(Float.valueOf(45F))));
                refreshView.setHeaderTriggerRate(1f);
                if (this.maxDragDistance > 0f) {
                    // If the spacer reports the height just set, say 45, then maxDragDistance 135
                    // gives a max drag rate of 3.
                    refreshView.setMaxDragRate(this.maxDragDistance / (float) spacerView.getRefreshHeight());
                } else {
                    refreshView.setMaxDragRate(2.5f);
                }
                refreshView.setEnableRefresh(true);
            } else {
                refreshView.setEnableRefresh(true);
            }
            refreshView.setRefreshHeader(refreshListener);
            // Measured and laid out again right away, but only once setLayoutSize has supplied
            // bounds; before that the header waits for a normal layout pass.
            UniNativeLayout layout = layoutSize;
            if (layout != null) {
                int widthSpec = View.MeasureSpec.makeMeasureSpec(layout.width, View.MeasureSpec.EXACTLY);
                int heightSpec = View.MeasureSpec.makeMeasureSpec(layout.height, View.MeasureSpec.EXACTLY);
                refreshView.measure(widthSpec, heightSpec);
                refreshView.layout(layout.left, layout.top, layout.left + layout.width, layout.top + layout.height);
            }
            // primaryColor is applied only here, so a color set after the header is installed does
            // not reach the refresh layout until setRefreshListener is called again.
            Integer color = primaryColor;
            if (color != null) {
                refreshView.setPrimaryColor(color);
            }
        }
    }

    @Override
    public void removeChild(NativeViewHost index) {
        scrollView.removeChild(index);
    }

    @Override
    public void animateScrollTo(int x, int y, boolean animated, long duration, Function0 callback) {
        scrollView.animateScrollTo(x, y, animated, duration, callback);
    }

    @Override
    public void animateScrollTo(int x, int y, boolean animated) {
        // The short form passes -1 as the duration and no callback.
        scrollView.animateScrollTo(x, y, animated, -1L, null);
    }

    @Override
    public void animateUpperLength(float pos, boolean animated) {
        scrollView.animateUpperLength(pos, animated);
    }

    public void setBouncesEnabled(boolean enabled) {
        // Same effect as setBounces; both forward to the container's setBounces.
        scrollView.setBounces(enabled);
    }

    @Override
    public void addScrollListener(ScrollListener l) {
        scrollView.addScrollListener(l);
    }

    /**
     * Updates the stored offset and reapplies it to whatever header is installed, so it works both
     * before and after setRefreshListener.
     */
    public final void setRefreshOffset(float offset){
        this.refreshOffset = offset;
        BaseRefreshLayout header = refreshView.getRefreshHeader();
        // A null header fails both instanceof checks and reaches the last branch, which only sets
        // the threshold.
        if (header instanceof RefreshContainerView) {
            RefreshContainerView container = (RefreshContainerView)header;
            // Container headers get a trigger offset (-1 when not positive) and a layout
            // threshold. The trigger and drag rates set by setRefreshListener stay as they were.
            container.setTriggerOffset(offset > 0f ? (int)offset : -1);
            refreshView.setRefresherThreshold(offset);
        } else if (header instanceof RefreshSpacerView) {
            RefreshSpacerView spacerView = (RefreshSpacerView)header;
            // Spacer headers are resized just as in setRefreshListener, reading the field assigned
            // above, so an offset of 0 falls back to the 45 default.
            spacerView.setRefreshHeight((int)(this.refreshOffset > 0f ? this.refreshOffset : ValueHelper.INSTANCE.value2px(Float.valueOf(45F))));
            refreshView.setHeaderTriggerRate(1f);
            if (this.maxDragDistance > 0f) {
                refreshView.setMaxDragRate(this.maxDragDistance / (float) spacerView.getRefreshHeight());
            } else {
                refreshView.setMaxDragRate(2.5f);
            }
        } else {
            refreshView.setRefresherThreshold(offset);
        }
    }

    public final void resetRefreshListener(BaseRefreshLayout oldId) {
        // Clears both the refresh listener and the header; a null argument leaves everything
        // installed.
        if (oldId != null) {
            refreshView.setOnRefreshListener(null);
            refreshView.setRefreshHeader(null);
        }
    }

    @Override
    public void onLayoutChanged(int top, int left, int right, int bottom) {
        scrollView.onLayoutChanged(top, left, right, bottom);
    }
    public final void postStickyHeader(
            final OverflowViewGroup view,
            final int width,
            final int height,
            final int top
    ) {
        // Posts the sticky move to the refresh layout's message queue, so it runs on the UI thread
        // after the current work. The horizontal offset is always 0 on this path.
        refreshView.post(() -> layoutStickyView(view, this, width, height, top, 0));
    }

    
    /**
     * Moves a view into the refresh layout's sticky container at the given size and shifts it by
     * translation to top and left. A view may have only one parent, so it is first detached from
     * its overflow host and removed from its current parent. When no sticky container exists, the
     * view is left without a parent but still receives its translation.
     */
    public static void layoutStickyView(View view, RefreshScrollView scrollView, int width, int height, int top, int left) {
        if (view instanceof OverflowClipHost) {
            ((OverflowClipHost) view).detachOverflowChild(view.getParent() instanceof ViewGroup ? (ViewGroup) view.getParent() : null);
        }
        
        // 然后将view添加到粘性容器
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }

        ViewGroup header = scrollView.refreshView.getStickyHeaderLayout();
        if (header != null) {
            // The params give the sticky container the width and height; the view's own left and
            // top stay at 0.
            header.addView(view, new ViewGroup.LayoutParams(width, height));
            view.layout(0, 0, width, height); // the layer's parent lays out only on new frames
        }
        
        // Placement is done by translation, so the bounds set above stay at the origin; a top of
        // 120 shows the view 120 px down within the sticky container.
        view.setTranslationY((float) top);
        view.setTranslationX((float) left);

        if (view instanceof StickyViewProvider) {
            // Copies the translation just applied into the sticky state, reading it back from the
            // view so both hold the same values.
            float translationY = view.getTranslationY();
            StickyHeaderView stickyView = (StickyHeaderView) view;
            stickyView.setStickyTranslationY(translationY);
            stickyView.setStickyTranslationX(view.getTranslationX());
        }
    }

    public void drawContent(Canvas c) {
        // Draws the inner container onto the given canvas, apart from the refresh layout's own
        // drawing.
        scrollView.draw(c);
    }

    @Override
    public void insertChildAt(NativeViewHost child, int offset) {
        scrollView.insertChildAt(child, offset);
    }

    @Override
    public boolean hasChild(NativeViewHost v) {
        return scrollView.hasChild(v);
    }

    @Override
    public boolean getAndroidOverscroll() {
        return scrollView.getAndroidOverscroll();
    }

    @Override
    public List getChildren() {
        return scrollView.getChildren();

    }

    @Override
    public float getLowerLengthPx() {
        return scrollView.getLowerLengthPx();

    }

    @Override
    public ViewGroup getRealParentView() {
        return scrollView.getRealParentView();

    }

    @Override
    public int getRenderNodeCount() {
        return scrollView.getRenderNodeCount();

    }

    @Override
    public int getScrollAssociativeContainer() {
        return scrollView.getScrollAssociativeContainer();

    }

    @Override
    public int getScrollDirectionValue() {
        return scrollView.getScrollDirectionValue();

    }

    @Override
    public int getScrollHeight() {
        return scrollView.getScrollHeight();

    }

    @Override
    public int getScrollWidth() {
        return scrollView.getScrollWidth();

    }

    @Override
    public int getScrollX() {
        return scrollView.getScrollX();

    }

    @Override
    public int getScrollY() {
        return scrollView.getScrollY();

    }

    @Override
    public ViewGroup getScrollerView() {
        return scrollView.getScrollerView();

    }

    @Override
    public float getUpperLengthPx() {
        return scrollView.getUpperLengthPx();

    }

    @Override
    public int getZIndex() {
        return scrollView.getZIndex();

    }

    @Override
    public boolean isRealNativeView() {
        // Always reports true, whatever the container's state.
        return true;

    }

    public boolean isScrollAnimating() {
        // Counts as animating for as long as the container holds a non-null animator.
        return scrollView.getAnimator() != null;

    }

    @Override
    public void setAndroidOverscroll(boolean flags) {
        scrollView.setAndroidOverscroll(flags);
    }

    @Override
    public void setAndroidScrollbarDraggable(boolean draggable) {
        scrollView.setAndroidScrollbarDraggable(draggable);
    }

    @Override
    public boolean isScrollbarDraggable() {
        return scrollView.isScrollbarDraggable();
    }

    @Override
    public boolean isScrollbarShown() {
        return scrollView.isScrollbarShown();
    }

    @Override
    public void setScrollbarVisible(boolean visible) {
        scrollView.setScrollbarVisible(visible);
    }

    @Override
    public void animateScrollBy(int x, int y, boolean animated) {
        scrollView.animateScrollBy(x, y, animated);
    }

    @Override
    public void setBounces(boolean isBounces) {
        scrollView.setBounces(isBounces);
    }

    @Override
    public void setFixed(boolean set) {
        scrollView.setFixed(set);
    }

    @Override
    public void setLowerLength(float newLength) {
        scrollView.setLowerLength(newLength);
    }

    @Override
    public void setRealParentView(ViewGroup parentView) {
        scrollView.setRealParentView(parentView);
    }

    @Override
    public void setRenderNodeCount(int count) {
        scrollView.setRenderNodeCount(count);
    }

    @Override
    public void setScrollAssociativeContainer(int leftContainerId) {
        scrollView.setScrollAssociativeContainer(leftContainerId);
    }

    @Override
    public void setScrollControlLocked(boolean locked) {
        scrollView.setScrollControlLocked(locked);
    }

    @Override
    public void setScrollDirection(int value) {
        scrollView.setScrollDirection(value);
    }

    @Override
    public void setUpperLength(float newLength) {
        scrollView.setUpperLength(newLength);
    }

    @Override
    public void setZIndex(int zIndex) {
        scrollView.setZIndex(zIndex);
    }
}
