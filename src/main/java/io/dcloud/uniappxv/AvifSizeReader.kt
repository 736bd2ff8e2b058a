/*
 * Reads an image's pixel size by running the platform ImageDecoder over the whole stream and
 * keeping the size its header listener reports, and defines a Fresco format descriptor and AVIF
 * brand byte signatures.
 */
package io.dcloud.uniappxv

import android.graphics.ImageDecoder
import android.os.Build
import android.util.Size

import com.facebook.imageformat.ImageFormat
import com.facebook.imageformat.ImageFormatCheckerUtils

import java.io.InputStream

import kotlin.jvm.internal.Ref

internal object AvifSizeReader {

    @JvmField val avifFormat = ImageFormat(
        "AVIF_FORMAT",
        "avif"
    )

    /**
     * ASCII bytes of an ISO BMFF "ftyp" box tag followed by the "avif" or "avis" brand.
     */
    @JvmField val avifBrandSignatures = arrayOf(
        ImageFormatCheckerUtils.asciiBytes("ftypavif"),
        ImageFormatCheckerUtils.asciiBytes("ftypavis")
    )

    /** Returns the image size, or null below API 31, for empty data or when decoding fails. */
    fun readAvifSize(stream: InputStream?): Size? {
        if (stream == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return null
        }

        // use closes the stream on every path, including the early return for empty data and a
        // caught exception.
        return stream.use { input ->
            try {
                val bytes = input.readBytes()
                if (bytes.isEmpty()) {
                    return null
                }

                val size = Ref.ObjectRef<Size?>()
                // The listener sees the full source size before any pixels are decoded; the 1x1
                // software target keeps the decode itself small, and the bitmap is recycled at
                // once.
                val bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(bytes)) { decoder, info, _ ->
                    size.element = info.size
                    decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                    decoder.setTargetSize(1, 1)
                }
                bitmap.recycle()
                size.element
            } catch (exception: Exception) {
                null
            }
        }
    }
}
