/*
 * Wraps the bitmap of a requested image, which is null when omitted.
 */
package io.dcloud.uniapp.richtext

import android.graphics.Bitmap

data class RichTextImageRequestResult(
    val bitmap: Bitmap? = null,
)
