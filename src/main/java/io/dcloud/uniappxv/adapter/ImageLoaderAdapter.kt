/*
 * Defines the image-loading contract that FrescoImageLoaderAdapter implements: size lookup and
 * caching, bitmap loading with a cancellable handle, and binding images to views.
 */
package io.dcloud.uniappxv.adapter

import android.widget.ImageView
import io.dcloud.uniappxv.ImageLoadCallback
import io.dcloud.uniappxv.IntPair
import io.dcloud.uniappxv.runtime.BitmapListener

abstract class ImageLoaderAdapter {

    /**
     * Returned by loadBitmap so callers can cancel a load that is still running.
     */
    interface RequestHandle {
        fun cancel()
    }

    abstract fun destroy()

    abstract fun getImageSize(url: String?): IntPair?

    abstract fun loadBitmap(
        url: String?,
        contentWidth: Int,
        contentHeight: Int,
        listener: BitmapListener
    ): RequestHandle?

    abstract fun setImage(
        url: String?,
        view: ImageView?,
        contentWidth: Int,
        contentHeight: Int,
        listener: ImageLoadCallback?,
        lazyLoad: Boolean = false
    )

    abstract fun setImageSize(url: String, size: IntPair)
}
