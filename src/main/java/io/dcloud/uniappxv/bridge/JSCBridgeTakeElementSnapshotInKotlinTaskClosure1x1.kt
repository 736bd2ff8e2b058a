/*
 * Runs as a coroutine task that saves a bitmap as a PNG and reports the outcome to a waiting
 * thread. On success the result is "S:" followed by the name, and otherwise it is "F:Snapshot
 * failed". A thrown error is stored in error, and the latch is counted down in every case so the
 * waiter is released.
 */
package io.dcloud.uniappxv.bridge

import android.graphics.Bitmap
import io.dcloud.uniappxv.ColorGradientUtils
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

internal class JSCBridgeTakeElementSnapshotInKotlinTaskClosure1x1(
    val result: AtomicReference<String?>,
    val bitmap: Bitmap,
    val snapshotName: String,
    val error: AtomicReference<Throwable?>,
    val done: CountDownLatch,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            result.set(
                if (ColorGradientUtils.saveBitmapAsPng(bitmap, snapshotName)) {
                    "S:$snapshotName"
                } else {
                    "F:Snapshot failed"
                }
            )
        } catch (th: Throwable) {
            error.set(th)
            result.set("F:Snapshot failed")
        } finally {
            done.countDown()
        }
    }
}
