/*
 * An ImageView drawn over an oval ShapeDrawable background with a 4dp elevation shadow. It
 * forwards its own animation start and end callbacks to an optional listener. Background color
 * changes recolor the oval's paint instead of replacing the drawable, so the shape and shadow
 * stay.
 */
package io.dcloud.uniappxv;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.animation.Animation;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;

public final class CircleShadowImageView extends ImageView {
  public Animation.AnimationListener animationListener;

  public CircleShadowImageView(Context context) {
    super(context);
    float f = context.getResources().getDisplayMetrics().density * 4.0f; // 4.0dp
    ShapeDrawable shapeDrawable = new ShapeDrawable(new OvalShape());
    ViewCompat.setElevation(this, f);
    // Initial fill color; MaterialRefreshHeader uses the same constant as its default ring color.
    shapeDrawable.getPaint().setColor(-328966);
    ViewCompat.setBackground(this, shapeDrawable);
  }

  @Override
  public void onAnimationEnd() {
    super.onAnimationEnd();
    Animation.AnimationListener animationListener = this.animationListener;
    // Called by the View framework; the listener is notified only when one has been set.
    if (animationListener != null) {
      animationListener.onAnimationEnd(getAnimation());
    }
  }

  @Override
  public void onAnimationStart() {
    super.onAnimationStart();
    Animation.AnimationListener animationListener = this.animationListener;
    if (animationListener != null) {
      animationListener.onAnimationStart(getAnimation());
    }
  }

  public final void setAnimationListener(Animation.AnimationListener animationListener) {
    this.animationListener = animationListener;
  }

  @Override
  public void setBackgroundColor(int i) {
    // If the background is not a ShapeDrawable, the call does nothing, because super is never
    // called.
    if (getBackground() instanceof ShapeDrawable) {
      Drawable background = getBackground();
      background.getClass();
      ((ShapeDrawable) background)
          .getPaint()
          .setColor(
              i);
    }
  }
}
