/*
 * While scanEnabled is set, copies each animator value into the view's scanLinePos, logs it, and
 * redraws frameRect grown by 2 px per side.
 */
package scan.view;

import android.animation.ValueAnimator;
import android.util.Log;

import com.xt.ocr.sdk.view.MaskViewForCustomerVIN3;

public final class Vin3LineListener implements ValueAnimator.AnimatorUpdateListener {
    public Vin3LineListener(MaskViewForCustomerVIN3 view) {
        this.view=view;
    }
    public final MaskViewForCustomerVIN3 view;
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        if (!view.scanEnabled) return;
        // The animator must emit Integer values; any other type fails this cast.
        view.scanLinePos=(int) animation.getAnimatedValue();
        Log.d("linePosition:", ""+view.scanLinePos);
        try {
            view.postInvalidate(view.frameRect.left-2,view.frameRect.top-2,view.frameRect.right+2,view.frameRect.bottom+2);
        }
        catch(Exception e) {
            view.postInvalidate();
        }
    }
}
