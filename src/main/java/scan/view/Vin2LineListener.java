/*
 * While the view is initialized, each animator frame is copied into gradientStart, logged, and
 * followed by a redraw of frameRect grown by 2 px on each side.
 */
package scan.view;

import android.animation.ValueAnimator;
import android.util.Log;

import com.xt.ocr.sdk.view.MaskViewForCustomerVIN2;

public final class Vin2LineListener implements ValueAnimator.AnimatorUpdateListener {
    public Vin2LineListener(MaskViewForCustomerVIN2 view) {
        this.view=view;
    }
    public final MaskViewForCustomerVIN2 view;
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        if (!view.initialized) return;
        view.gradientStart=(int) animation.getAnimatedValue();
        Log.d("linePosition:", ""+view.gradientStart);
        // If invalidating that area throws, the whole view is invalidated instead.
        try {
            view.postInvalidate(view.frameRect.left-2,view.frameRect.top-2,view.frameRect.right+2,view.frameRect.bottom+2);
        }
        catch(Exception e) {
            view.postInvalidate();
        }
    }
}
