/*
 * Cancels an OkHttp call when the image pipeline requests cancellation. Off the main thread it
 * cancels directly; on the main thread it hands the cancel to the config's executor.
 */
package io.dcloud.uniappxv

import android.os.Looper
import com.facebook.imagepipeline.producers.BaseProducerContextCallbacks
import okhttp3.Call

class CallCancellationCallbacks(
    val call: Call,
    val config: ProducerConfig,
) : BaseProducerContextCallbacks() {
    override fun onCancellationRequested() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            call.cancel()
            return
        }
        // On the main thread the cancellation is handed off to the executor.
        config.executor.execute { cancelCall(call) }
    }

    companion object {
        private fun cancelCall(call: Call) {
            call.cancel()
        }
    }
}
