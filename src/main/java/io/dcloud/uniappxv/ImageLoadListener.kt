/*
 * Turns a drawee controller's outcome into one ImageLoadCallback call carrying the request's url:
 * success carries the image size, failure an error message.
 */
package io.dcloud.uniappxv

import android.graphics.drawable.Animatable
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.view.DraweeView
import com.facebook.imagepipeline.image.ImageInfo

/** Reports the final image (or the failure) of a drawee view's request to its ImageLoadCallback. */
class ImageLoadListener(
    view: DraweeView<*>,
    private val callback: ImageLoadCallback?,
    private val url: String
) : BaseControllerListener<ImageInfo>() {
    override fun onFinalImageSet(id: String, imageInfo: ImageInfo?, animatable: Animatable?) {
        val result = HashMap<String, Any?>()
        // A null imageInfo still reports success, with an empty result map.
        if (imageInfo != null) {
            result["width"] = imageInfo.width
            result["height"] = imageInfo.height
            // Encoded sizes are copied only when the pipeline put them in the extras.
            imageInfo.extras["encoded_width"]?.let { result["encoded_width"] = it }
            imageInfo.extras["encoded_height"]?.let { result["encoded_height"] = it }
        }
        callback?.onImageLoaded(url, true, result)
    }

    override fun onFailure(id: String, throwable: Throwable?) {
        val result = HashMap<String, Any?>()
        // A fixed message is used when the failure has no throwable or no message.
        result["errMsg"] = throwable?.message ?: "load image fail"
        callback?.onImageLoaded(url, false, result)
    }
}
