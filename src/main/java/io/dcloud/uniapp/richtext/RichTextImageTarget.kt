/*
 * Receives a loader's outcome, either a ready Bitmap or an error string.
 */
package io.dcloud.uniapp.richtext

import android.graphics.Bitmap

interface RichTextImageTarget {
    fun onBitmapReady(bitmap: Bitmap)
    fun onLoadFailed(error: String)
}
