/*
 * Turns touches on the preview into tap-to-focus and, when the scan config allows zoom, pinch
 * zoom. Tap state lives in the CameraScanner's public fields, and pinch events go to the scale
 * detector built there.
 */
package app.camera;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.MeteringPointFactory;

/**
 * 相机触摸事件处理
 * 处理点击对焦和缩放
 */
public final class CameraTouchListener implements View.OnTouchListener {

    private final CameraScanner scanner;
    private final ScaleGestureDetector scaleDetector;

    public CameraTouchListener(CameraScanner scanner, ScaleGestureDetector scaleDetector) {
        this.scanner = scanner;
        this.scaleDetector = scaleDetector;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Tap detection only looks at single-finger events; multi-finger events skip it and go
        // straight to zoom handling.
        if (event.getPointerCount() == 1) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    scanner.tapPending = true;
                    scanner.touchDownX = event.getX();
                    scanner.touchDownY = event.getY();
                    scanner.lastTouchTime = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float disX = scanner.touchDownX - event.getX();
                    float disY = scanner.touchDownY - event.getY();
                    float distance = (float) Math.sqrt(disX * disX + disY * disY);
                    // Recomputed on every move from the down point, so drifting 20 px or more
                    // cancels the tap, while coming back within 20 px re-arms it.
                    scanner.tapPending = distance < 20;
                    break;
                case MotionEvent.ACTION_UP:
                    // A tap must also end within 150 ms of the down event; the touch point in view
                    // coordinates becomes a metering point through the PreviewView's factory.
                    if (scanner.tapPending && scanner.lastTouchTime + 150 > System.currentTimeMillis()) {
                        float x = event.getX();
                        float y = event.getY();
                        if (scanner.camera != null && scanner.previewView != null) {
                            MeteringPointFactory mpf = scanner.previewView.getMeteringPointFactory();
                            MeteringPoint p = mpf.createPoint(x, y);
                            scanner.camera.getCameraControl().startFocusAndMetering(
                                    new FocusMeteringAction.Builder(p).build());
                        }
                    }
                    break;
            }
        }
        // Returning false when zoom is off leaves the event unconsumed.
        if (scanner.scanConfig != null && scanner.scanConfig.isSupportZoom()) {
            return scaleDetector.onTouchEvent(event);
        }
        return false;
    }
}
