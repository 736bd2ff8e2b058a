/*
 * Follows the same steps as ViewToTempFileTask: it writes the PNG, then calls success before
 * complete. A throw while saving skips both callbacks.
 */
package io.dcloud.uniappxv

import android.graphics.Bitmap
import io.dcloud.uniappxv.runtime.ViewToTempFilePathOptions
import io.dcloud.uniappxv.runtime.ViewToTempFilePathSuccess

internal class ViewToTempFileTaskSecondary(
  private val bitmap: Bitmap,
  private val filePath: String,
  private val options: ViewToTempFilePathOptions
) {
  fun execute() {
    ColorGradientUtils.saveBitmapAsPng(bitmap, filePath)
    val result = ViewToTempFilePathSuccess(filePath)
    options.success?.invoke(result)
    options.complete?.invoke(result)
  }
}
