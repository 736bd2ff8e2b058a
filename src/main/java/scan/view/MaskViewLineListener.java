/*
 * On each animator frame, while laserEnabled is set, stores the animated value as the view's
 * laserY and redraws the frame area.
 */
package scan.view;

import android.animation.ValueAnimator;

import com.xt.ocr.sdk.view.MaskView;

public final class MaskViewLineListener implements ValueAnimator.AnimatorUpdateListener {
    public MaskViewLineListener(MaskView view) {
        this.view=view;
    }
    public final MaskView view;
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        if (!view.laserEnabled) return;
        view.laserY=(int)animation.getAnimatedValue();
        try {
            // The redrawn area is frameRect grown by 2 px on each side; if this call throws, the
            // whole view is redrawn instead.
            view.postInvalidate(view.frameRect.left-2,view.frameRect.top-2,view.frameRect.right+2,view.frameRect.bottom+2);
        }
        catch(Exception e) { view.postInvalidate(); }
    }
}
