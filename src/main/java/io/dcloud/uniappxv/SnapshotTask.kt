/*
 * Saves a bitmap as a PNG at the given path, then on the UI thread hands that path to the options'
 * callbacks. notifyResult lives in the companion, needs no task, and passes one success object to
 * success and then complete; a null callback is skipped.
 */
package io.dcloud.uniappxv

import android.graphics.Bitmap
import io.dcloud.uniappxv.runtime.TakeSnapshotOptions
import io.dcloud.uniappxv.runtime.TakeSnapshotSuccess
import io.dcloud.uniappxv.utils.ThreadManager

class SnapshotTask(
    private val bitmap: Bitmap,
    private val filePath: String,
    private val options: TakeSnapshotOptions,
) {

    fun execute() {
        ColorGradientUtils.saveBitmapAsPng(bitmap, filePath)
        ThreadManager.runOnUI { notifyResult(filePath, options) }
    }

    companion object {

        fun notifyResult(tempFilePath: String, options: TakeSnapshotOptions) {
            val successObj = TakeSnapshotSuccess(tempFilePath)
            options.success?.invoke(successObj)
            options.complete?.invoke(successObj)
        }
    }
}
