/*
 * A pull-to-refresh header that shows a circular spinner inside a 40dp shadowed circle, centered
 * with 10dp top and bottom padding. While the user drags, onMoving grows the spinner's arc, arrow
 * and alpha with the pull distance. setRefreshLayout shows the circle at full size and starts the
 * spin, and setupRefreshKernel stops the spin and fades and shrinks the circle over 200 ms.
 * refreshToken numbers these phases, so the end action of a stale fade cannot hide a circle that
 * was shown again.
 */
package io.dcloud.uniappxv;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;

import io.dcloud.uniappxv.ui.refresh.RefreshOverflowLayout;

public final class MaterialRefreshHeader extends BaseRefreshLayout {
  public final CircleShadowImageView circleView;
  /**
   * True after setPrimaryColor gets a nonzero color; after that, ring color changes leave the
   * background alone.
   */
  public boolean customPrimaryColor;
  public final CircularProgressDrawable spinnerDrawable;
  /**
   * Incremented each time a fade-out starts or is interrupted; the fade's end action acts only if
   * the value is unchanged.
   */
  public int refreshToken;
  /**
   * True while a fade-out started by setupRefreshKernel is pending.
   */
  public boolean refreshing;
  public int ringColor = -328966;

  public MaterialRefreshHeader(Context context, UniNativeScrollViewImpl uniNativeScrollViewImpl) {
    super(context, uniNativeScrollViewImpl);
    // A single-element array becomes the spinner's color list, so the ring never cycles colors.
    int[] ringColors = new int[1];
    float density = getResources().getDisplayMetrics().density;
    this.circleView = new CircleShadowImageView(context);
    this.circleView.setVisibility(View.INVISIBLE);
    this.spinnerDrawable = new CircularProgressDrawable(context);
    SpinnerRingState spinnerRingState = this.spinnerDrawable.spinnerState;
    float ringDensity = this.spinnerDrawable.resources.getDisplayMetrics().density;
    // Spinner geometry is given in dp and scaled by density; for example, density 3 gives a 7.5 px
    // stroke, a 22.5 px ring radius and a 30x15 px arrow.
    float strokeWidth = 2.5f * ringDensity;
    spinnerRingState.strokeWidth = strokeWidth;
    spinnerRingState.arcPaint.setStrokeWidth(strokeWidth);
    spinnerRingState.ringRadius = 7.5f * ringDensity;
    spinnerRingState.colorIndex = 0;
    spinnerRingState.currentColor = spinnerRingState.colors[0];
    spinnerRingState.arrowWidth = 10.0f * ringDensity;
    spinnerRingState.arrowHeight = ringDensity * 5.0f;
    this.spinnerDrawable.invalidateSelf();
    // Replaces the color list and resets the index, so the current color comes from the new list.
    ringColors[0] = this.ringColor;
    spinnerRingState.getClass();
    spinnerRingState.colors = ringColors;
    spinnerRingState.colorIndex = 0;
    spinnerRingState.currentColor = ringColors[0];
    spinnerRingState.colorIndex = 0;
    spinnerRingState.currentColor = spinnerRingState.colors[0];
    this.spinnerDrawable.invalidateSelf();
    this.circleView.setImageDrawable(this.spinnerDrawable);
    // The circle is 40dp square; onMoving uses half of this as its radius.
    FrameLayout.LayoutParams layoutParams =
        new FrameLayout.LayoutParams((int) (40 * density), (int) (40 * density));
    layoutParams.gravity = Gravity.CENTER;
    addView(this.circleView, layoutParams);
    setPadding(0, (int) (10 * density), 0, (int) (10 * density));
    setClipChildren(false);
    setClipToPadding(false);
    setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
  }

  public final int getRingColor() {
    return this.ringColor;
  }

  @Override
  public ToggleFlag getSpinnerStyle() {
    return ToggleFlag.ENABLED_COPY;
  }

  @Override
  public int getTriggerOffset() {
    // 70dp in pixels; onMoving uses the same value as the pull distance for full progress.
    return (int) (70.0f * getResources().getDisplayMetrics().density);
  }

  @Override
  public void setPrimaryColor(int i) {
    // Zero means no custom color, so the background falls back to the one chosen from the ring
    // color, the same choice setRingColor makes.
    if (i == 0) {
      this.customPrimaryColor = false;
      if (this.ringColor == -1) {
        this.circleView.setBackgroundColor(-13421773);
        return;
      } else if (this.ringColor == -16777216) {
        this.circleView.setBackgroundColor(-1);
        return;
      } else {
        this.circleView.setBackgroundColor(-328966);
        return;
      }
    }
    this.customPrimaryColor = true;
    this.circleView.setBackgroundColor(i);
  }

  public final void setRingColor(int i) {
    this.ringColor = i;
    CircularProgressDrawable circularProgressDrawable = this.spinnerDrawable;
    int[] ringColors = {i};
    SpinnerRingState spinnerRingState = circularProgressDrawable.spinnerState;
    spinnerRingState.getClass();
    spinnerRingState.colors = ringColors;
    spinnerRingState.colorIndex = 0;
    spinnerRingState.currentColor = ringColors[0];
    spinnerRingState.colorIndex = 0;
    spinnerRingState.currentColor = spinnerRingState.colors[0];
    circularProgressDrawable.invalidateSelf();
    // A custom primary color set earlier takes precedence over the ring-derived background.
    if (this.customPrimaryColor) {
      return;
    }
    if (this.ringColor == -1) {
      this.circleView.setBackgroundColor(-13421773);
    } else if (this.ringColor == -16777216) {
      this.circleView.setBackgroundColor(-1);
    } else {
      this.circleView.setBackgroundColor(-328966);
    }
  }

  // Hides the circle once the fade-out started by this token has not been superseded.
  public static final void onHideAnimationEnd(MaterialRefreshHeader header, int token) {
    // A drag or a new refresh increments refreshToken, so the end action of an older fade does
    // nothing.
    if (header.refreshToken == token) {
      header.refreshing = false;
      header.circleView.setVisibility(View.INVISIBLE);
      // Alpha is restored while hidden so the next show starts opaque; the show paths reset the
      // scale.
      header.circleView.setAlpha(1.0f);
    }
  }

  @Override
  public final void onMoving(
      boolean isDragging, float percent, int offset, int headerHeight, int maxDragHeight) {
    super.onMoving(isDragging, percent, offset, headerHeight, maxDragHeight);
    // Only drags update the spinner; other movement goes only to the base class.
    if (isDragging) {
      // Dragging during a fade-out cancels it and bumps the token so its end action is ignored.
      if (this.refreshing) {
        this.refreshToken++;
        this.refreshing = false;
        this.circleView.animate().cancel();
      }
      this.circleView.setVisibility(View.VISIBLE);
      this.circleView.setAlpha(1.0f);
      this.circleView.setScaleX(1.0f);
      this.circleView.setScaleY(1.0f);
      float density = getResources().getDisplayMetrics().density;
      float triggerOffset = 70.0f * density;
      float pullDistance = percent * headerHeight;
      float circleRadius = (40 * density) * 0.5f;
      float fMax = Math.max(1.0f, triggerOffset - circleRadius);
      // Progress runs from 0 to 1. It starts once the pull passes the circle radius and reaches 1
      // at the trigger offset. For example, with density 1 (radius 20, trigger 70), a 45 px pull
      // gives (45-20)/50 = 0.5: the arc trims to 0.4, the arrow scale to 0.5 and the alpha to 127.
      float fMin = Math.min(1.0f, Math.max(0.0f, pullDistance - circleRadius) / fMax);
      CircularProgressDrawable circularProgressDrawable = this.spinnerDrawable;
      circularProgressDrawable.spinnerState.arrowEnabled = true;
      circularProgressDrawable.invalidateSelf();
      circularProgressDrawable.spinnerState.trimStart = 0.0f;
      circularProgressDrawable.spinnerState.trimEnd = fMin * 0.8f;
      circularProgressDrawable.invalidateSelf();
      circularProgressDrawable.spinnerState.arrowScale = fMin;
      circularProgressDrawable.invalidateSelf();
      // Rotation keeps growing past the trigger because it uses the unclamped pull; 45 px with a
      // trigger of 70 gives 0.32 + 0.6, about 0.92.
      circularProgressDrawable.spinnerState.rotationOffset = ((pullDistance / triggerOffset) * 0.5f) + 0.6f;
      circularProgressDrawable.invalidateSelf();
      circularProgressDrawable.spinnerState.alpha = (int) (255 * fMin);
      circularProgressDrawable.invalidateSelf();
      this.spinnerDrawable.invalidateSelf();
    }
  }

  @Override
  public final void setRefreshLayout(PullToRefreshLayout pullToRefreshLayout) {
    // Interrupts a running fade-out the same way a drag does, then shows the circle at full size.
    if (this.refreshing) {
      this.refreshToken++;
      this.refreshing = false;
      this.circleView.animate().cancel();
    }
    this.circleView.setVisibility(View.VISIBLE);
    this.circleView.setAlpha(1.0f);
    this.circleView.setScaleX(1.0f);
    this.circleView.setScaleY(1.0f);
    CircularProgressDrawable circularProgressDrawable = this.spinnerDrawable;
    circularProgressDrawable.spinnerState.alpha = 255;
    circularProgressDrawable.invalidateSelf();
    // The arrow is hidden while the spinner animates.
    circularProgressDrawable.spinnerState.arrowEnabled = false;
    circularProgressDrawable.invalidateSelf();
    circularProgressDrawable.start();
  }

  @Override
  public final int setupRefreshKernel(RefreshOverflowLayout refreshOverflowLayout) {
    this.spinnerDrawable.stop();
    // Captures the new token so the end action can tell whether a later phase has replaced this
    // fade.
    int i = this.refreshToken + 1;
    this.refreshToken = i;
    this.refreshing = true;
    // Cancels any earlier animation on the circle before the 200 ms fade and shrink starts.
    this.circleView.animate().cancel();
    ViewPropertyAnimator viewPropertyAnimatorSetDuration =
        this.circleView
            .animate()
            .alpha(0.0f)
            .scaleX(0.0f)
            .scaleY(0.0f)
            .setDuration(200L);
    viewPropertyAnimatorSetDuration
        .withEndAction(
            () -> onHideAnimationEnd(this, i))
        .start();
    // The returned 200 matches the fade duration set above.
    return 200;
  }
}
