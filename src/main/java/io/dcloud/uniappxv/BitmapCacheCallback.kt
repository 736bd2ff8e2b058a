package io.dcloud.uniappxv

import android.graphics.Bitmap
import com.facebook.common.references.CloseableReference
import com.facebook.imagepipeline.animated.impl.AnimatedImageCompositor

/** Lets the frame compositor of an animated image reuse the frames that the image view keeps. */
internal class BitmapCacheCallback(private val owner: AnimatedImageView) : AnimatedImageCompositor.Callback {
    override fun onIntermediateResult(frameNumber: Int, bitmap: Bitmap) {
    }

    @Suppress("UNCHECKED_CAST")
    override fun getCachedBitmap(frameNumber: Int): CloseableReference<Bitmap>? {
        val reference = owner.frameCache.get(frameNumber) ?: return null
        return CloseableReference.cloneOrNull(reference) as CloseableReference<Bitmap>?
    }
}
