package io.dcloud.uniappxv

import android.graphics.Bitmap
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.BaseDataSubscriber
import com.facebook.datasource.DataSource
import com.facebook.imagepipeline.image.CloseableBitmap
import com.facebook.imagepipeline.image.CloseableImage

/** A copy of the decoded bitmap that [reference] holds, which outlives the pipeline's reference; null for other images. */
internal fun copyBitmapOf(reference: CloseableReference<CloseableImage>?): Bitmap? {
    val bitmap: Bitmap? = when (val image = reference?.get()) {
        is CloseableBitmap -> image.underlyingBitmap
        is BitmapCloseableImage -> image.bitmap
        else -> null
    }
    return bitmap?.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, false)
}

/** Hands the decoded bitmap of a request (a copy that outlives the pipeline's reference) to a rich-text image target. */
class ImageLoadSubscriber(
    private val callback: ReflectiveCallback,
    private val url: String
) : BaseDataSubscriber<CloseableReference<CloseableImage>>() {
    override fun onNewResultImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
        if (!dataSource.isFinished) return
        val reference = dataSource.result
        try {
            val copy = copyBitmapOf(reference)
            if (copy != null) {
                callback.notifyBitmapReady(copy)
            } else {
                callback.notifyLoadFailed("Unsupported image: $url")
            }
        } finally {
            CloseableReference.closeSafely(reference)
        }
    }

    override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
        callback.notifyLoadFailed(dataSource.failureCause?.message ?: "Load image failed: $url")
    }
}
