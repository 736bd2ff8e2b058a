/*
 * Lays out a content view with a refresh header above it, and turns vertical nested-scroll
 * overscroll at the content's top into a downward offset that both views share. A touch drag moves
 * the offset through moveSpinner, scaled by the drag rate and clamped between zero and the max
 * drag distance. When the touch ends, release either animates the offset back to zero or to the
 * header height and then calls startRefresh. finishRefresh later animates it back to zero.
 * spinnerOffset is the one piece of state that layout, drawing and the nested-scroll callbacks
 * read and that both the animator and the drag callbacks write.
 */
package io.dcloud.uniappxv;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.core.view.NestedScrollingParent3;
import androidx.core.view.NestedScrollingParentHelper;
import androidx.core.view.ViewCompat;

import io.dcloud.uniappxv.ui.refresh.RefreshOverflowLayout;

/**
 * Pull-to-refresh container: when its content is pulled down past its top (through nested scrolling), the content
 * moves down and uncovers the refresh header; released past the trigger distance it refreshes until
 * {@link #finishRefresh()}. The header and the refresher events (pulling, refresh, restore, abort) follow the drag.
 */
public class PullToRefreshLayout extends ViewGroup implements NestedScrollingParent3 {
    /**
     * The scrolling child that moves with the header. It is measured and laid out only while it is
     * a direct child of this layout, but moveSpinner translates it whatever its parent.
     */
    public View refreshContent;
    public boolean refreshEnabled = true;
    /**
     * Current pull distance in px, 0 when closed. Both the content and the header are translated
     * down by it, and dispatchDraw fills the uncovered strip above the content.
     */
    public int spinnerOffset;

    private final NestedScrollingParentHelper nestedParentHelper = new NestedScrollingParentHelper(this);
    private final Paint primaryPaint = new Paint();
    private BaseRefreshLayout refreshHeader;
    /**
     * Receives the refresh, abort and restore events through dispatchRefresherEvent, each with the
     * current offset.
     */
    private BaseRefreshLayout onRefreshListener;
    /**
     * Null until setPrimaryColor is called; while it is null, dispatchDraw paints no background
     * strip.
     */
    private Integer primaryColor;
    /**
     * Share of the unconsumed scroll that becomes pull: at 0.5, a 40 px overscroll pulls 20 px.
     */
    private float dragRate = 0.5f;
    /**
     * Trigger distance as a share of the header height, used only when the header has no positive
     * trigger offset of its own.
     */
    private float headerTriggerRate = 1.0f;
    /**
     * Max offset as a multiple of the header height; maxDragDistance never lets it fall below the
     * trigger distance.
     */
    private float maxDragRate = 2.5f;
    private int reboundDuration = 300;
    private Interpolator reboundInterpolator = new DecelerateInterpolator();
    /**
     * The running offset animation, or null. Starting a new one cancels it, and a touch drag
     * cancels it unless a refresh is running.
     */
    private ValueAnimator reboundAnimator;
    /**
     * True from startRefresh (or from the start of autoRefresh's opening animation) until
     * finishRefresh. While it is set, touch scrolls neither pull nor close the offset.
     */
    private boolean refreshing;
    /**
     * Set once a touch scroll moves the offset or interrupts a rebound, so that the end of that
     * touch scroll calls release.
     */
    private boolean dragging;

    public PullToRefreshLayout(Context context) {
        super(context);
        // Children are not clipped to this layout's bounds, so the header, laid out above the top
        // edge, can still draw wherever its translation puts it.
        setClipChildren(false);
    }

    public void setEnableRefresh(boolean enabled) {
        this.refreshEnabled = enabled;
    }

    public void setDragRate(float rate) {
        this.dragRate = rate;
    }

    public void setReboundDuration(int duration) {
        this.reboundDuration = duration;
    }

    public void setReboundInterpolator(Interpolator interpolator) {
        this.reboundInterpolator = interpolator;
    }

    public void setHeaderTriggerRate(float rate) {
        this.headerTriggerRate = rate;
    }

    public void setMaxDragRate(float rate) {
        this.maxDragRate = rate;
    }

    public void setOnRefreshListener(BaseRefreshLayout listener) {
        this.onRefreshListener = listener;
    }

    public BaseRefreshLayout getRefreshHeader() {
        return refreshHeader;
    }

    public void setRefreshHeader(BaseRefreshLayout header) {
        BaseRefreshLayout old = this.refreshHeader;
        // Setting the same header again does nothing, so its view is not removed and added back.
        if (old == header) {
            return;
        }
        if (old != null) {
            removeView(old.getView());
        }
        this.refreshHeader = header;
        if (header != null) {
            View view = header.getView();
            // A view can have only one parent, so the header view is detached from any earlier one
            // before addView.
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            // With the spinner style enabled, the header is added last and draws over the content;
            // otherwise it goes to index 0 and draws under it.
            if (header.getSpinnerStyle().enabled) {
                addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            } else {
                addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
        }
        // The header's measured height feeds triggerDistance and maxDragDistance, so a new measure
        // pass is needed.
        requestLayout();
    }

    public void setPrimaryColor(int color) {
        this.primaryColor = color;
        invalidate();
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    private int headerHeight() {
        BaseRefreshLayout header = refreshHeader;
        // Uses the measured height, so this is 0 before the first measure or without a header.
        return header == null ? 0 : header.getView().getMeasuredHeight();
    }

    private int triggerDistance() {
        BaseRefreshLayout header = refreshHeader;
        // The header's own positive trigger offset wins. Otherwise it is header height times
        // headerTriggerRate, at least 1 because moveSpinner divides by it: an 80 px header at rate
        // 1.0 gives 80, and no header gives 1.
        if (header != null && header.getTriggerOffset() > 0) {
            return header.getTriggerOffset();
        }
        return Math.max(1, (int) (headerHeight() * headerTriggerRate));
    }

    private int maxDragDistance() {
        // Example: an 80 px header with maxDragRate 2.5 gives 200; with a trigger offset of 300,
        // the max becomes 300.
        return Math.max(triggerDistance(), (int) (headerHeight() * maxDragRate));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        View content = refreshContent;
        if (content != null && content.getParent() == this) {
            // The content is sized exactly to this layout; the header gets the full width and
            // whatever height it wants (unspecified).
            content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        BaseRefreshLayout header = refreshHeader;
        if (header != null) {
            header.getView().measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        // Takes the full size of both specs whatever their mode.
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View content = refreshContent;
        if (content != null && content.getParent() == this) {
            content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
            // The translation is reapplied after each layout, so a relayout during a pull keeps
            // the offset.
            content.setTranslationY(spinnerOffset);
        }
        BaseRefreshLayout header = refreshHeader;
        if (header != null) {
            View view = header.getView();
            int height = view.getMeasuredHeight();
            // The header's bottom sits at y 0, so translating it by spinnerOffset brings its
            // bottom level with the content's moved top.
            view.layout(0, -height, view.getMeasuredWidth(), 0);
            view.setTranslationY(spinnerOffset);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        Integer color = primaryColor;
        // Fills only the strip the content has uncovered, 0 to spinnerOffset, before the children
        // draw over it.
        if (color != null && spinnerOffset > 0) {
            primaryPaint.setColor(color);
            canvas.drawRect(0, 0, getWidth(), spinnerOffset, primaryPaint);
        }
        super.dispatchDraw(canvas);
    }

    private void moveSpinner(int offset, boolean isDragging) {
        // Clamped to 0..maxDragDistance: with a max of 200, 250 becomes 200 and -10 becomes 0.
        int clamped = Math.max(0, Math.min(offset, maxDragDistance()));
        spinnerOffset = clamped;
        View content = refreshContent;
        if (content != null) {
            content.setTranslationY(clamped);
        }
        BaseRefreshLayout header = refreshHeader;
        if (header != null) {
            header.getView().setTranslationY(clamped);
            // Progress is offset over trigger distance: 40 px with a trigger of 80 gives 0.5, and
            // it reaches 1.0 at the trigger.
            header.onMoving(isDragging, clamped / (float) triggerDistance(), clamped, headerHeight(), maxDragDistance());
        }
        invalidate();
    }

    private void animateSpinner(int target, final Runnable onEnd) {
        ValueAnimator running = reboundAnimator;
        if (running != null) {
            // Cancelling sets the old animator's own cancelled flag, so its onEnd is skipped and
            // only the newest target's callback runs.
            running.cancel();
        }
        // When the offset is already at the target, nothing is animated, but onEnd still runs at
        // once so follow-up work such as startRefresh is not lost.
        if (spinnerOffset == target) {
            reboundAnimator = null;
            if (onEnd != null) {
                onEnd.run();
            }
            return;
        }
        ValueAnimator animator = ValueAnimator.ofInt(spinnerOffset, target);
        animator.setDuration(reboundDuration);
        animator.setInterpolator(reboundInterpolator);
        // Each animated frame goes through moveSpinner as a non-drag move, so the header gets the
        // same progress reports it gets during a drag.
        animator.addUpdateListener(animation -> moveSpinner((Integer) animation.getAnimatedValue(), false));
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Clears the field only if it still holds this animator, since a newer one may
                // have replaced it.
                if (reboundAnimator == animation) {
                    reboundAnimator = null;
                }
                // Android calls onAnimationEnd after onAnimationCancel as well, so the flag keeps
                // a cancelled animation from running onEnd.
                if (!cancelled && onEnd != null) {
                    onEnd.run();
                }
            }
        });
        reboundAnimator = animator;
        animator.start();
    }

    private void dispatchRefresherEvent(String type, int eventId) {
        BaseRefreshLayout listener = onRefreshListener;
        if (listener != null) {
            listener.dispatchPullEvent(type, eventId, spinnerOffset);
        }
    }

    /**
     * Reached once the offset has settled at the header height, by release or autoRefresh; it
     * hands this layout to the header and then sends the refresh event.
     */
    private void startRefresh() {
        refreshing = true;
        BaseRefreshLayout header = refreshHeader;
        if (header != null) {
            header.setRefreshLayout(this);
        }
        dispatchRefresherEvent("refresherrefresh", 106);
    }

    /**
     * Example with a trigger of 80: releasing at 90 animates to the header height and then
     * refreshes; releasing at 50 sends abort and closes; at 0 nothing happens. During a refresh,
     * the offset returns to the header height.
     */
    private void release() {
        dragging = false;
        if (refreshing) {
            animateSpinner(headerHeight(), null);
        } else if (spinnerOffset >= triggerDistance()) {
            animateSpinner(headerHeight(), this::startRefresh);
        } else if (spinnerOffset > 0) {
            dispatchRefresherEvent("refresherabort", 105);
            animateSpinner(0, null);
        }
    }

    public void autoRefresh() {
        if (refreshing || !refreshEnabled || refreshHeader == null) {
            return;
        }
        // Set before the animation so that drags and a second call are ignored meanwhile; the end
        // callback clears it only so that startRefresh sets it again and sends the event.
        refreshing = true;
        animateSpinner(headerHeight(), () -> {
            refreshing = false;
            startRefresh();
        });
    }

    public void finishRefresh() {
        if (!refreshing) {
            return;
        }
        // Cleared at once, so drags work again while the content slides back up.
        refreshing = false;
        int delay = 0;
        BaseRefreshLayout header = refreshHeader;
        // The header may ask for a delay in ms before the close starts, but only when this layout
        // is a RefreshOverflowLayout; otherwise the close starts on the next message.
        if (header != null && this instanceof RefreshOverflowLayout) {
            delay = header.setupRefreshKernel((RefreshOverflowLayout) this);
        }
        postDelayed(() -> animateSpinner(0, () -> dispatchRefresherEvent("refresherrestore", 107)), delay);
    }

    // NestedScrollingParent3

    @Override
    public boolean onStartNestedScroll(View child, View target, int axes, int type) {
        // Joins only vertical scrolls, and only when refresh is enabled and a header is set;
        // otherwise none of the other nested callbacks run for that scroll.
        return refreshEnabled && refreshHeader != null && (axes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public void onNestedScrollAccepted(View child, View target, int axes, int type) {
        nestedParentHelper.onNestedScrollAccepted(child, target, axes, type);
        // Only a finger drag may interrupt a rebound, and not during a refresh. The interrupt sets
        // dragging, so the end of the touch calls release again from the current offset.
        if (type == ViewCompat.TYPE_TOUCH) {
            ValueAnimator running = reboundAnimator;
            if (running != null && !refreshing) {
                running.cancel();
                dragging = true;
            }
        }
    }

    @Override
    public void onStopNestedScroll(View target, int type) {
        nestedParentHelper.onStopNestedScroll(target, type);
        // Only the end of a touch scroll that moved or caught the offset releases it; a fling
        // ending does not.
        if (type == ViewCompat.TYPE_TOUCH && dragging) {
            release();
        }
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed, int type) {
        // Scrolling up while the pull is open closes the pull before the child scrolls: with an
        // offset of 30 and dy of 50, this layout takes 30 and the child gets 20.
        if (type == ViewCompat.TYPE_TOUCH && dy > 0 && spinnerOffset > 0 && !refreshing) {
            int used = Math.min(dy, spinnerOffset);
            consumed[1] += used;
            dragging = true;
            moveSpinner(spinnerOffset - used, true);
        }
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
                               int type, int[] consumed) {
        // Downward scroll the child could not use becomes pull, scaled by dragRate: dyUnconsumed
        // of -40 at rate 0.5 adds 20 px. All of it is reported as consumed, so it goes no further
        // up the chain.
        if (type == ViewCompat.TYPE_TOUCH && dyUnconsumed < 0 && !refreshing) {
            dragging = true;
            moveSpinner(spinnerOffset + Math.round(-dyUnconsumed * dragRate), true);
            consumed[1] += dyUnconsumed;
        }
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
                               int type) {
        // The older parent entry point forwards with a scratch array, and its consumed result is
        // dropped.
        onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type, new int[2]);
    }

    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        // Claims the fling while the pull is open and not refreshing, so the content does not
        // fling while release settles the offset.
        return spinnerOffset > 0 && !refreshing;
    }

    @Override
    public int getNestedScrollAxes() {
        return nestedParentHelper.getNestedScrollAxes();
    }
}
