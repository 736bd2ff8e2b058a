package io.dcloud.uniappxv

import android.graphics.Bitmap
import com.facebook.common.references.CloseableReference
import com.facebook.imagepipeline.bitmaps.SimpleBitmapReleaser
import com.facebook.imagepipeline.animated.impl.AnimatedImageCompositor

/** Lets the frame compositor of an animated image reuse the frames that the image view keeps. */
internal class BitmapCacheCallback(private val owner: AnimatedImageView) : AnimatedImageCompositor.Callback {
    // keeps a copy of each frame the compositor renders, for the frames that build on it
    override fun onIntermediateResult(frameNumber: Int, bitmap: Bitmap) {
        if (owner.frameCache.get(frameNumber) != null) return
        val copy = bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, false) ?: return
        owner.frameCache.put(frameNumber, CloseableReference.of(copy, SimpleBitmapReleaser.getInstance()))
    }

    @Suppress("UNCHECKED_CAST")
    override fun getCachedBitmap(frameNumber: Int): CloseableReference<Bitmap>? {
        val reference = owner.frameCache.get(frameNumber) ?: return null
        return CloseableReference.cloneOrNull(reference) as CloseableReference<Bitmap>?
    }
}
