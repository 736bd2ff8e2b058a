/*
 * Loads rich-text images off the calling thread and passes each result to a RichTextImageTarget
 * callback. load queues work on a shared two-thread pool. decodeBitmap picks a network or local
 * source through resolveSource. It then decodes in two passes: the first reads only the bounds,
 * and the second decodes pixels with a power-of-two sample size from calculateInSampleSize. Both
 * onBitmapReady and onLoadFailed run on a pool thread, not on the thread that called load.
 */
package io.dcloud.uniapp.richtext

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class DefaultRichTextImageLoader(
    private val appContext: Context,
) : RichTextImageLoader {
    override fun load(
        url: String,
        target: RichTextImageTarget,
    ) {
        // runCatching catches exceptions from decoding or network I/O and reports them through
        // onLoadFailed. A null bitmap instead means the decoder could not read the data.
        executor.execute {
            runCatching { decodeBitmap(url) }
                .onSuccess { bitmap ->
                    if (bitmap == null) {
                        target.onLoadFailed("Unable to decode image: $url")
                    } else {
                        target.onBitmapReady(bitmap)
                    }
                }.onFailure { error ->
                    target.onLoadFailed(
                        error = error.message ?: "Image load failed: $url",
                    )
                }
        }
    }

    private fun decodeBitmap(url: String): Bitmap? {
        val source = resolveSource(url)
        return when (source) {
            is RichTextImageSource.Local -> decodeSampledLocal(source)
            is RichTextImageSource.Network -> {
                val connection =
                    URL(source.url).openConnection() as HttpURLConnection
                // The connect and read timeouts are both ten seconds. A timeout throws, and the
                // error reaches the target through onLoadFailed.
                connection.connectTimeout = 10_000
                connection.readTimeout = 10_000
                connection.doInput = true
                try {
                    connection.connect()
                    // The whole body is read into memory so the same bytes can be decoded twice,
                    // once for bounds and once for pixels.
                    val bytes = connection.inputStream.use { it.readBytes() }
                    decodeSampledByteArray(bytes)
                } finally {
                    // The finally block releases the connection whether decoding returns or
                    // throws.
                    connection.disconnect()
                }
            }
        }
    }

    private fun decodeSampledByteArray(bytes: ByteArray): Bitmap? {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        // Zero or negative bounds mean BitmapFactory did not recognise the data, so null is
        // returned without a second decode.
        if (options.outWidth <= 0 || options.outHeight <= 0) return null
        val decodeOptions =
            BitmapFactory.Options().apply {
                inPreferredConfig = Bitmap.Config.ARGB_8888
                inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight)
            }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decodeOptions)
    }

    private fun decodeSampledLocal(source: RichTextImageSource.Local): Bitmap? {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // The bounds pass consumes its stream, so openStream is called again for the pixel pass.
        // Each lambda built in resolveSource opens a new stream per call.
        source.openStream().use { BitmapFactory.decodeStream(it, null, options) }
        if (options.outWidth <= 0 || options.outHeight <= 0) return null
        val decodeOptions =
            BitmapFactory.Options().apply {
                inPreferredConfig = Bitmap.Config.ARGB_8888
                inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight)
            }
        return source.openStream().use { BitmapFactory.decodeStream(it, null, decodeOptions) }
    }

    private fun calculateInSampleSize(
        width: Int,
        height: Int,
    ): Int {
        val metrics = appContext.resources.displayMetrics
        // The limits are twice the screen size in each dimension. They are kept at least 1 so the
        // loop below ends: once width/(sampleSize*2) reaches 0, the test fails.
        val maxWidth = (metrics.widthPixels * 2).coerceAtLeast(1)
        val maxHeight = (metrics.heightPixels * 2).coerceAtLeast(1)
        var sampleSize = 1
        // Example: a 1080x1920 screen gives limits of 2160x3840. For a 5000x3000 image, 5000/2 =
        // 2500 is at least 2160, so sampleSize becomes 2. Then 5000/4 = 1250 and 3000/4 = 750 are
        // both under the limits, so 2 is returned.
        while (width / (sampleSize * 2) >= maxWidth || height / (sampleSize * 2) >= maxHeight) {
            sampleSize *= 2
        }
        return sampleSize
    }

    private fun resolveSource(url: String): RichTextImageSource {
        val uri = Uri.parse(url)
        // The scheme is lowercased so that upper-case variants such as HTTP match. A URL with no
        // scheme is treated as a plain file path. Any other scheme is tried through the content
        // resolver and fails with an error if it cannot be opened.
        return when (uri.scheme?.lowercase(Locale.US)) {
            "http", "https" -> RichTextImageSource.Network(url)
            "file", "content", "android.resource" ->
                RichTextImageSource.Local {
                    appContext.contentResolver.openInputStream(uri)
                        ?: throw IllegalStateException("Unable to open image uri: $url")
                }
            null ->
                RichTextImageSource.Local {
                    FileInputStream(url)
                }
            else ->
                RichTextImageSource.Local {
                    appContext.contentResolver.openInputStream(uri)
                        ?: throw IllegalStateException("Unsupported image uri: $url")
                }
        }
    }

    companion object {
        /**
         * The pool is held in the companion object, so every loader instance shares it, and at
         * most two loads run at once.
         */
        private val executor: ExecutorService = Executors.newFixedThreadPool(2)
    }
}
