/*
 * Receives the outcome of an image request: a Fresco closeable image reference, an untyped error,
 * or a cancellation.
 */
package io.dcloud.uniappxv.runtime

import com.facebook.common.references.CloseableReference
import com.facebook.imagepipeline.image.CloseableImage

interface BitmapListener {
    fun onSuccess(bitmapResult: CloseableReference<CloseableImage?>)
    fun onFail(error: Any?)

    fun onCancel()
}
