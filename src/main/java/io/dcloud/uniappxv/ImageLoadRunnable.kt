/*
 * Applies a finished image load to an AnimatedImageView, but only if that load is still the view's
 * current request. run() first compares the captured generation and url with the owner's
 * requestIdSeq and currentSrc. If they differ, it closes sourceBitmapRef and stops. Otherwise it
 * branches on the decoded image kind: animated images are handed over as a cloned reference,
 * static bitmaps replace the view's pendingRelease reference, and SVGs clear the bitmap and
 * install a picture drawable. It then dispatches a load event carrying the image size, closes
 * bitmapRef, and lets finishLoad unbind the request from the view.
 */
package io.dcloud.uniappxv

import com.facebook.common.references.CloseableReference
import com.facebook.imagepipeline.image.CloseableAnimatedImage
import com.facebook.imagepipeline.image.CloseableBitmap
import com.facebook.imagepipeline.image.CloseableImage

import io.dcloud.uniappxv.runtime.UniImageLoadEvent
import io.dcloud.uniappxv.utils.UniLog

class ImageLoadRunnable(
    val owner: AnimatedImageView,
    val generation: Long,
    val url: String,
    val sourceBitmapRef: CloseableReference<CloseableImage>?,
    val bitmapRef: CloseableReference<CloseableImage>?,
    val target: AnimatedImageView,
    val eventFactory: BitmapLoadCallback,
    val imageUrl: String,
    val requestKey: String,
    val requestId: Long,
) : Runnable {
    override fun run() {
        // A newer request has bumped requestIdSeq or changed currentSrc, so this result must not
        // overwrite what the view now shows.
        if (generation != owner.requestIdSeq || url != owner.currentSrc) {
            CloseableReference.closeSafely(sourceBitmapRef)
            return
        }
        var event: UniImageLoadEvent? = null
        try {
            if (bitmapRef != null) {
                val result = bitmapRef.get()
                event = when (result) {
                    is CloseableAnimatedImage -> {
                        target.setFallbackDrawable(null)
                        // The view keeps its own clone because bitmapRef itself is closed at the
                        // end of run.
                        val retainedReference = bitmapRef.clone()
                        target.onAnimatedImageLoaded(retainedReference)
                        BitmapLoadCallback.buildImageLoadEvent(
                            eventFactory,
                            imageUrl,
                            requestKey,
                            result.getWidth(),
                            result.getHeight()
                        )
                    }
                    is CloseableBitmap -> {
                        target.stopAnimation()
                        target.setFallbackDrawable(null)
                        val bitmap = result.getUnderlyingBitmap()
                        val retainedReference = bitmapRef.clone()
                        // The view holds one retained reference in pendingRelease. The new clone
                        // is stored before setBitmap, and the previous reference goes to
                        // releaseLater instead of being closed here.
                        val oldReference = target.pendingRelease
                        target.pendingRelease = retainedReference
                        target.setBitmap(bitmap)
                        AnimatedImageView.releaseLater(oldReference)
                        BitmapLoadCallback.buildImageLoadEvent(
                            eventFactory,
                            imageUrl,
                            requestKey,
                            result.getWidth(),
                            result.getHeight()
                        )
                    }
                    is BitmapCloseableImage -> {
                        // Same swap as the CloseableBitmap branch, but the bitmap and its size are
                        // read from the bitmap property.
                        target.stopAnimation()
                        target.setFallbackDrawable(null)
                        val bitmap = result.bitmap
                        val retainedReference = bitmapRef.clone()
                        val oldReference = target.pendingRelease
                        target.pendingRelease = retainedReference
                        target.setBitmap(bitmap)
                        AnimatedImageView.releaseLater(oldReference)
                        BitmapLoadCallback.buildImageLoadEvent(
                            eventFactory,
                            imageUrl,
                            requestKey,
                            result.bitmap.getWidth(),
                            result.bitmap.getHeight()
                        )
                    }
                    is SvgCloseableImage -> {
                        target.stopAnimation()
                        // An SVG has no bitmap to retain, so pendingRelease becomes null and the
                        // previous reference is still released.
                        val oldReference = target.pendingRelease
                        target.pendingRelease = null
                        target.setBitmap(null)
                        AnimatedImageView.releaseLater(oldReference)
                        val width = result.getWidth()
                        val height = result.getHeight()
                        target.setFallbackDrawable(
                            SvgPictureDrawable(result.svg).apply {
                                // Bounds match the SVG's own size; for example, a 24x24 result
                                // gives bounds (0, 0, 24, 24).
                                setBounds(0, 0, width, height)
                            }
                        )
                        BitmapLoadCallback.buildImageLoadEvent(
                            eventFactory,
                            imageUrl,
                            requestKey,
                            width,
                            height
                        )
                    }
                    else -> null
                }
            }
        } catch (e: Exception) {
            // An Exception is only logged. The event stays null, and run still closes bitmapRef
            // and calls finishLoad.
            UniLog.e(target.tag, "load image fail for $e")
        } catch (e: Throwable) {
            UniLog.e(target.tag, "event is null,url = $imageUrl,bitmapRef = $bitmapRef")
            // Any other Throwable closes bitmapRef and is rethrown, so finishLoad is skipped.
            CloseableReference.closeSafely(bitmapRef)
            throw e
        }
        // An unknown image kind or a caught failure leaves event null, so it is logged instead of
        // dispatched.
        if (event != null) {
            target.host.nativeLayoutListener?.dispatchEvent(event)
        } else {
            UniLog.e(target.tag, "event is null,url = $imageUrl,bitmapRef = $bitmapRef")
        }
        CloseableReference.closeSafely(bitmapRef)
        finishLoad()
    }

    private fun finishLoad() {
        // The binding is cleared only if it still names this request id and key, so a newer
        // request bound in the meantime keeps its handle.
        target.paused.set(true)
        if (target.boundRequestId == requestId && target.boundSrc == requestKey) {
            target.requestHandle = null
            target.boundRequestId = null
            target.boundSrc = null
        }
    }
}
