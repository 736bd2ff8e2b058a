/*
 * While the view is ready, each animator frame sets scanLinePos from the animated value, logs it,
 * and redraws frameRect widened by 2 px on every side.
 */
package scan.view;

import android.animation.ValueAnimator;
import android.util.Log;

import com.xt.ocr.sdk.view.MaskViewForCustomerVIN;

public final class VinLineListener implements ValueAnimator.AnimatorUpdateListener {
    public VinLineListener(MaskViewForCustomerVIN view) {
        this.view=view;
    }
    public final MaskViewForCustomerVIN view;
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        if (!view.ready) return;
        view.scanLinePos=(int) animation.getAnimatedValue();
        Log.d("linePosition:", ""+view.scanLinePos);
        try {
            // If the area call throws, the full view is invalidated.
            view.postInvalidate(view.frameRect.left-2,view.frameRect.top-2,view.frameRect.right+2,view.frameRect.bottom+2);
        }
        catch(Exception e) {
            view.postInvalidate();
        }
    }
}
