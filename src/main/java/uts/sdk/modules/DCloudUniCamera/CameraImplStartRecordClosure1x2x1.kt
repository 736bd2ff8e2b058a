/*
 * A countdown timer that does nothing on each tick and, when it finishes, calls stopRecord on the
 * CameraImpl it holds.
 */
package uts.sdk.modules.DCloudUniCamera

import android.os.CountDownTimer

class CameraImplStartRecordClosure1x2x1 : CountDownTimer {
    /**
     * The tick interval is fixed at 1000 ms, and millisInFuture sets when onFinish fires.
     */
    internal constructor(cameraImpl: CameraImpl, millisInFuture: Long) : super(millisInFuture, 1000) {
        this.cameraImpl = cameraImpl;
    }

    val cameraImpl: CameraImpl;

    override fun onTick(millisUntilFinished: Long) {

    }

    // Stops the recording once the timeout has elapsed
    override fun onFinish() {
        this.cameraImpl.stopRecord(1, null, null);
    }
}
