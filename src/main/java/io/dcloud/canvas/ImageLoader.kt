/*
 * Loads an image by URL and reports a bitmap, a failure reason or a cancellation to a callback.
 */
package io.dcloud.canvas

import android.content.Context
import android.graphics.Bitmap

interface ImageLoader {
    fun load(context: Context?, url: String?, callback: ImageCallback?)

    interface ImageCallback {
        fun onSuccess(bitmap: Bitmap?)

        fun onFail(reason: Any?)

        fun onCancel()
    }
}
