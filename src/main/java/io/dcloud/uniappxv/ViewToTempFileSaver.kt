/*
 * Saves the bitmap as a PNG at filePath, then hands one success payload to the success and then
 * the complete callback, skipping either that is null; if saving throws, neither runs.
 */
package io.dcloud.uniappxv

import android.graphics.Bitmap

import io.dcloud.uniappxv.runtime.ViewToTempFilePathOptions
import io.dcloud.uniappxv.runtime.ViewToTempFilePathSuccess

internal class ViewToTempFileSaver(
    private val bitmap: Bitmap,
    private val filePath: String,
    private val options: ViewToTempFilePathOptions
) {
    fun saveAndNotify() {
        ColorGradientUtils.saveBitmapAsPng(bitmap, filePath)
        val payload = ViewToTempFilePathSuccess(filePath)
        options.success?.invoke(payload)
        options.complete?.invoke(payload)
    }
}
