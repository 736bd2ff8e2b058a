/*
 * Turns an image load result into a load or error event for the image node that asked for it,
 * always on the UI thread. Results whose request id or url no longer match the node's imageVersion
 * and currentSrc are dropped, so a late result for an older source is never reported. A successful
 * load with a known size also stores that size in the bitmapLoader and through Bridge. For modes 3
 * and 4 it also adds the node's element id to dirtyElementIds.
 */
package io.dcloud.uniappxv

import io.dcloud.uniappxv.bridge.Bridge
import io.dcloud.uniappxv.runtime.UniEvent
import io.dcloud.uniappxv.runtime.UniImageErrorEvent
import io.dcloud.uniappxv.runtime.UniImageErrorEventDetail
import io.dcloud.uniappxv.runtime.UniImageLoadEvent
import io.dcloud.uniappxv.runtime.UniImageLoadEventDetail
import io.dcloud.uniappxv.utils.ThreadManager
import io.dcloud.uniappxv.utils.UniLog

internal class ImageLoadResultHandler(
    private val imageNode: UniImageView,
    private val requestId: Long,
    val url: String,
    private val imageRegistry: AppRuntime
) : ImageLoadCallback {

    companion object {
        private fun dispatchImageEvent(
            imageNode: UniImageView,
            requestId: Long,
            url: String,
            loadResult: Map<String, Any?>?,
            listener: ImageLoadResultHandler,
            success: Boolean,
            image: String?,
            imageRegistry: AppRuntime
        ) {
            if (requestId != imageNode.imageVersion || url != imageNode.currentSrc) return

            // A null loadResult yields no event, only a log line.
            val event: UniEvent? = loadResult?.let {
                if (success) {
                    // Encoded dimensions win only when both are positive, e.g. encoded 0 by 300
                    // with width 200 by 150 gives 200 by 150.
                    val decodedWidth = it["encoded_width"] as? Int ?: 0
                    val decodedHeight = it["encoded_height"] as? Int ?: 0
                    val width: Int
                    val height: Int
                    if (decodedWidth > 0 && decodedHeight > 0) {
                        width = decodedWidth
                        height = decodedHeight
                    } else {
                        width = it["width"] as? Int ?: 0
                        height = it["height"] as? Int ?: 0
                    }
                    // Sizes are stored only when image is non-null and both are positive, but the
                    // load event is still dispatched with the values found, zeros included.
                    if (image != null && width > 0 && height > 0) {
                        imageRegistry.bitmapLoader.setImageSize(image, IntPair(width, height))
                        Bridge.updateImageOriginalSize(url, width, height)
                        if (imageNode.mode == 3 || imageNode.mode == 4) {
                            imageNode.mNativeView.nativeLayoutListener?.let { listener ->
                                val runtimeContext = imageNode.mNativeView.runtimeContext
                                runtimeContext.dirtyElementIds.add(listener.elementId)
                            }
                        }
                    }
                    val eventDetail = UniImageLoadEventDetail(width, height)
                    UniImageLoadEvent(eventDetail)
                } else {
                    val errMsg = it["errMsg"] as? String ?: "unknown"
                    val eventDetail = UniImageErrorEventDetail(errMsg)
                    UniLog.e("UniImageImpl", "loadImage error,url = $image,errMsg = $errMsg")
                    UniImageErrorEvent(eventDetail)
                }
            }

            if (event != null) {
                imageNode.mNativeView.nativeLayoutListener?.dispatchEvent(event)
            } else {
                UniLog.e("UniImageImpl", "event is null,url = $image,result = $success")
            }
        }
    }

    override fun onImageLoaded(image: String?, success: Boolean, loadResult: HashMap<String, Any?>?) {
        // The staleness check and the dispatch run on the UI thread whatever thread delivered the
        // result.
        ThreadManager.runOnUI {
            dispatchImageEvent(imageNode, requestId, url, loadResult, this, success, image, imageRegistry)
        }
    }
}
