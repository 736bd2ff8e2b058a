/*
 * Takes the result of an image request made for a BackgroundDrawable. On success it pulls out the
 * Bitmap, clones the reference and closes the original. On the UI thread it gives the bitmap to
 * the drawable only if that drawable still waits for this request. Failure and cancel just end the
 * request.
 */
package io.dcloud.uniappxv

import android.graphics.Bitmap
import com.facebook.common.references.CloseableReference
import com.facebook.imagepipeline.image.CloseableBitmap
import com.facebook.imagepipeline.image.CloseableImage
import io.dcloud.uniappxv.runtime.BitmapListener
import io.dcloud.uniappxv.utils.ThreadManager

internal class BitmapLoadListener(
  private val owner: BackgroundDrawable,
  private val requestId: Long,
  private val cacheKey: String?
) : BitmapListener {

  override fun onSuccess(reference: CloseableReference<CloseableImage?>) {
    val imageBitmap = when (val source = reference?.get()) {
      is CloseableBitmap -> source.getUnderlyingBitmap()
      is BitmapCloseableImage -> source.bitmap
      else -> null
    }
    // The clone keeps the bitmap alive after the passed-in reference is closed below; with no
    // bitmap, nothing is kept.
    val clonedReference = if (imageBitmap != null && reference != null) {
      reference.clone()
    } else {
      null
    }
    CloseableReference.closeSafely(reference)
    ThreadManager.runOnUI {
      applyBitmapIfCurrent(owner, requestId, cacheKey, clonedReference, imageBitmap)
    }
  }

  override fun onFail(msg: Any?) {
    owner.onImageRequestFinished(requestId, cacheKey)
  }

  override fun onCancel() {
    owner.onImageRequestFinished(requestId, cacheKey)
  }

  companion object {
    private fun applyBitmapIfCurrent(
      owner: BackgroundDrawable,
      requestId: Long,
      cacheKey: String?,
      clonedReference: CloseableReference<*>?,
      imageBitmap: Bitmap?
    ) {
      // A result that is stale, cancelled or for another image is dropped and its clone closed, so
      // only the current request can replace the drawable's bitmap.
      if (owner.cancelled || requestId != owner.requestId || cacheKey != owner.backgroundImage) {
        CloseableReference.closeSafely(clonedReference)
        return
      }
      owner.requestHandle = null
      BackgroundDrawable.releaseLater(owner.bitmapRef)
      owner.bitmapRef = clonedReference
      owner.bitmap = imageBitmap
      owner.rebuildShader()
      owner.invalidateSelf()
    }
  }
}
