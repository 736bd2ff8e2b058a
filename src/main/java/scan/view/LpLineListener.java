/*
 * While the view's enabled flag is set, each animator frame stores the animated value as laserTop
 * and redraws laserRect grown by 2 px on each side.
 */
package scan.view;

import android.animation.ValueAnimator;

import com.xt.ocr.sdk.view.MaskViewForCustomerLP;

public final class LpLineListener implements ValueAnimator.AnimatorUpdateListener {
    public LpLineListener(MaskViewForCustomerLP view) {
        this.view=view;
    }
    public final MaskViewForCustomerLP view;
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        if (!view.enabled) return;
        // The animator must emit Integer values, since this cast unboxes the Object.
        view.laserTop=(int) animation.getAnimatedValue();
        try {
            view.postInvalidate(view.laserRect.left-2,view.laserRect.top-2,view.laserRect.right+2,view.laserRect.bottom+2);
        }
        catch(Exception e) {
            view.postInvalidate();
        }
    }
}
