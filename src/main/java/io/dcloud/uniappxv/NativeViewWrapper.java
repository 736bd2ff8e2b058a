/*
 * Wraps an optional Android View as a native view host, keeping alpha, transform, origin, skew,
 * layout and z-index even when no view is attached. Getters prefer values from the live view and
 * fall back to the stored copies. Setters store the value and forward it to the view when one
 * exists. attachView replays the stored layout, alpha, transform and origin onto a newly attached
 * view. destroy drops the view and resets most of that state.
 */
package io.dcloud.uniappxv;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

public final class NativeViewWrapper implements NativeViewHost, Transformable {

    public View androidView = null;
    /**
     * Kept so that alpha survives while no view is attached and can be applied in attachView.
     */
    public float alpha = 1.0f;
    public UniTransformSpec transformSpec = null;
    public float[] transformOrigin = null;
    public Matrix skewMatrix = null;
    public UniNativeLayout layoutSize = null;
    public int zIndex = 0;

    /**
     * isAttached returns this flag, which only setFixed changes.
     */
    public boolean fixed = false;
    public ViewContainer parentView = null;
    public ViewGroup realParentView = null;

    @Override
    public void invalidate() {
        View view = this.androidView;
        if (view != null) {
            view.invalidate();
        }
    }

    /**
     * With a view, the pivot is read live. Otherwise a copy of the stored origin is returned so
     * callers cannot change it. The default is [0, 0].
     */
    @Override
    public float[] getTransformOrigin() {
        View view = this.androidView;
        if (view != null) {
            return new float[]{view.getPivotX(), view.getPivotY()};
        }
        float[] origin = this.transformOrigin;
        if (origin != null) {
            return Arrays.copyOf(origin, origin.length);
        }
        return new float[]{0.0f, 0.0f};
    }

    /**
     * Created on first request and stored, so later calls and getTransform return the same
     * instance.
     */
    @Override
    public final UniTransformSpec getTransformSpec() {
        UniTransformSpec uniTransformSpec = this.transformSpec;
        if (uniTransformSpec != null) {
            return uniTransformSpec;
        }
        UniTransformSpec created = new UniTransformSpec();
        this.transformSpec = created;
        return created;
    }

    @Override
    public UniTransformSpec getTransform() {
        return getTransformSpec();
    }

    @Override
    public View getAndroidView() {
        return this.androidView;
    }

    @Override
    public Matrix getSkewMatrix() {
        return this.skewMatrix;
    }

    @Override
    public UniNativeLayout getLayoutSize() {
        return this.layoutSize;
    }

    @Override
    public ViewContainer getParentView() {
        return this.parentView;
    }

    @Override
    public ViewGroup getRealParentView() {
        return this.realParentView;
    }

    @Override
    public void setBackground(Drawable bg) {
        View view = this.androidView;
        if (view != null) {
            view.setBackground(bg);
        }
    }

    @Override
    public void setFixed(boolean isFixed) {
        this.fixed = isFixed;
    }

    @Override
    public void setParentView(ViewContainer viewContainer) {
        this.parentView = viewContainer;
    }

    @Override
    public void setRealParentView(ViewGroup realParentView) {
        this.realParentView = realParentView;
    }

    @Override
    public void setSkewMatrix(Matrix matrix) {
        this.skewMatrix = matrix;
    }

    @Override
    public boolean isAttached() {
        return this.fixed;
    }

    @Override
    public boolean isRealNativeView() {
        return true;
    }

    @Override
    public void addChildView(View view, int index) {
    }

    /**
     * The touch listener is cleared before the reference is dropped. layoutSize, zIndex and fixed
     * are kept, so a later attachView lays out with the old size.
     */
    @Override
    public void destroy() {
        View view = this.androidView;
        if (view != null) {
            view.setOnTouchListener(null);
        }
        this.androidView = null;
        this.alpha = 1.0f;
        this.transformSpec = null;
        this.transformOrigin = null;
        this.skewMatrix = null;
        setParentView(null);
        setRealParentView(null);
    }

    @Override
    public float getAlpha() {
        View view = this.androidView;
        // Without a view, this returns the cached alpha last passed to setAlpha, or 1.
        return view != null ? view.getAlpha() : this.alpha;
    }

    @Override
    public int getVisibility() {
        View view = this.androidView;
        // 0 is View.VISIBLE, so a wrapper without a view reports itself visible.
        return view != null ? view.getVisibility() : 0;
    }

    @Override
    public int getZIndex() {
        return this.zIndex;
    }

    @Override
    public void setAlpha(float alpha) {
        this.alpha = alpha;
        View view = this.androidView;
        if (view != null) {
            view.setAlpha(alpha);
        }
    }

    @Override
    public void setLayoutSize(UniNativeLayout uniNativeLayout) {
        // The layout must be non-null while a view is attached, because its fields are read below.
        // sizeLocked marks the params, and the view is measured EXACTLY and then placed. For
        // example, left 10, top 20, width 100 and height 50 give layout(10, 20, 110, 70).
        this.layoutSize = uniNativeLayout;
        View view = this.androidView;
        if (view != null) {
            OffsetLayoutParams layoutParams = new OffsetLayoutParams(uniNativeLayout.left, uniNativeLayout.top, uniNativeLayout.width, uniNativeLayout.height);
            layoutParams.sizeLocked = true;
            view.setLayoutParams(layoutParams);
            view.measure(
                    View.MeasureSpec.makeMeasureSpec(uniNativeLayout.width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(uniNativeLayout.height, View.MeasureSpec.EXACTLY)
            );
            int left = uniNativeLayout.left;
            int top = uniNativeLayout.top;
            view.layout(left, top, uniNativeLayout.width + left, uniNativeLayout.height + top);
        }
    }

    public void setOffset(float x, float y) {
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        View view = this.androidView;
        if (view != null) {
            view.setPadding(left, top, right, bottom);
        }
    }

    @Override
    public void setScrollOffset(int offset) {
    }

    @Override
    public void setTransformOrigin(float[] origin) {
        // origin must be non-null, since Arrays.copyOf reads its length. The private copy lets the
        // origin be replayed onto a view attached later.
        this.transformOrigin = Arrays.copyOf(origin, origin.length);
        Transformable.super.setTransformOrigin(origin);
    }

    @Override
    public void setTransformSpec(UniTransformSpec spec) {
        this.transformSpec = spec;
    }

    @Override
    public void setVisibility(int visibility) {
        View view = this.androidView;
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    @Override
    public void setZIndex(int zIndex) {
        this.zIndex = zIndex;
    }

    /**
     * Stored state is applied in order: layout first, so the view has its size, then alpha, then
     * transform and origin. A null view only clears the reference.
     */
    public void attachView(View view) {
        this.androidView = view;
        UniNativeLayout uniNativeLayout = this.layoutSize;
        if (uniNativeLayout != null && view != null) {
            OffsetLayoutParams layoutParams = new OffsetLayoutParams(uniNativeLayout.left, uniNativeLayout.top, uniNativeLayout.width, uniNativeLayout.height);
            layoutParams.sizeLocked = true;
            view.setLayoutParams(layoutParams);
            view.measure(
                    View.MeasureSpec.makeMeasureSpec(uniNativeLayout.width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(uniNativeLayout.height, View.MeasureSpec.EXACTLY)
            );
            int left = uniNativeLayout.left;
            int top = uniNativeLayout.top;
            view.layout(left, top, uniNativeLayout.width + left, uniNativeLayout.height + top);
        }
        if (view != null) {
            view.setAlpha(this.alpha);
        }
        if (view != null) {
            UniTransformSpec uniTransformSpec = this.transformSpec;
            if (uniTransformSpec != null) {
                Transformable.super.setTransform(uniTransformSpec);
            }
            float[] origin = this.transformOrigin;
            if (origin != null) {
                this.transformOrigin = Arrays.copyOf(origin, origin.length);
                Transformable.super.setTransformOrigin(origin);
            }
        }
    }

    @Override
    public void detach() {
    }

    @Override
    public void draw2(Canvas canvas) {
    }

    @Override
    public void reset2() {
    }
}
