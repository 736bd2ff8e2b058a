/*
 * Supplies a drawable bitmap for a canvas: a HARDWARE-config bitmap drawn on a software canvas is
 * replaced by an immutable ARGB_8888 copy, and every other combination uses the bitmap as is. The
 * copy, or EmptyResult on failure, is cached against the identity of the last source bitmap.
 * Repeated draws of the same source therefore copy at most once, until release() recycles the copy
 * and clears both fields.
 */
package io.dcloud.uniappxv

import android.graphics.Bitmap
import android.graphics.Canvas
import io.dcloud.uniappxv.utils.UniLog

internal class BitmapRenderNodeCache {

    private var sourceBitmap: Bitmap? = null
    private var cachedNode: BitmapState? = null

    private val hardwareCheck: (Bitmap) -> Boolean = { isHardwareBitmap(it) }

    private val bitmapCopier: (Bitmap) -> Bitmap? = { copySoftwareBitmap(it) }

    fun getRenderNode(canvas: Canvas, bitmap: Bitmap): BitmapState {
        // Hardware-accelerated Canvas can render the Bitmap handle directly.
        if (canvas.isHardwareAccelerated || !hardwareCheck(bitmap)) {
            return BitmapReady(bitmap)
        }

        if (sourceBitmap === bitmap && cachedNode != null) {
            val cached = cachedNode!!
            // An EmptyResult is reused as well, so a failed copy is not retried for the same
            // source; only a recycled copy forces a new one.
            if (cached !is BitmapReady || !cached.bitmap.isRecycled) {
                return cached
            }
        }

        // New source or stale cache, clean old resource
        release()

        // The source is recorded before copying, so a failure result is also tied to it.
        sourceBitmap = bitmap
        val result = try {
            val copy = bitmapCopier(bitmap)
            if (copy != null) {
                BitmapReady(copy)
            } else {
                logCopyFailure(bitmap)
                EmptyResult
            }
        } catch (e: RuntimeException) {
            logCopyFailure(bitmap, e)
            EmptyResult
        } catch (e: OutOfMemoryError) {
            logCopyFailure(bitmap, e)
            EmptyResult
        }
        cachedNode = result
        return result
    }

    /**
     * Only a copy this cache made is recycled, never the caller's source bitmap.
     */
    fun release() {
        (cachedNode as? BitmapReady)?.bitmap
            ?.takeIf { it !== sourceBitmap && !it.isRecycled }
            ?.recycle()
        cachedNode = null
        sourceBitmap = null
    }

    private companion object {
        fun isHardwareBitmap(bitmap: Bitmap): Boolean =
            bitmap.config == Bitmap.Config.HARDWARE

        fun copySoftwareBitmap(bitmap: Bitmap): Bitmap? =
            bitmap.copy(Bitmap.Config.ARGB_8888, false)

        fun logCopyFailure(
            bitmap: Bitmap,
            error: Throwable? = null,
        ) {
            val message =
                "software bitmap copy failed: " +
                    "config=${bitmap.config}, size=${bitmap.width}x${bitmap.height}"
            if (error == null) {
                UniLog.e("UniImageRenderNodeImpl", message)
            } else {
                UniLog.e("UniImageRenderNodeImpl", message, error)
            }
        }
    }
}
