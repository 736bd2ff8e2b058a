/*
 * Loads images through Fresco's image pipeline and reports the outcome to a caller. Both entry
 * points turn the url string into a Uri with parseImageUri, which adds a scheme to
 * protocol-relative urls and then passes the result through the optional urlResolver. They then
 * fetch a decoded image and subscribe on Fresco's caller-thread executor. load reports to an
 * ImageLoader.ImageCallback and closes the Fresco reference itself, while loadImage forces static
 * decoding and hands results to ImageLoadSubscriber.
 */
package io.dcloud.uniappxv

import android.content.Context
import android.net.Uri
import com.facebook.common.executors.CallerThreadExecutor
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.ImageDecodeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.BaseDataSubscriber
import com.facebook.datasource.DataSource
import com.facebook.imagepipeline.image.CloseableImage
import io.dcloud.canvas.ImageLoader

class FrescoImageLoader(
    context: Context,
    private val urlResolver: ((Uri) -> Uri)?
) : ImageLoader {

    /**
     * Application context used as the pipeline caller context whenever load receives a null
     * context; loadImage always uses it.
     */
    private val appContext = context.applicationContext

    override fun load(context: Context?, url: String?, callback: ImageLoader.ImageCallback?) {
        // A null or unparseable url fails at once with a message, and no request is started.
        val uri = url?.let { parseImageUri(it) } ?: run {
            callback?.onFail("Invalid image url: $url")
            return
        }
        val request = ImageRequestBuilder.newBuilderWithSource(uri).build()
        val dataSource = Fresco.getImagePipeline().fetchDecodedImage(request, context ?: appContext)
        dataSource.subscribe(object : BaseDataSubscriber<CloseableReference<CloseableImage>>() {
            override fun onNewResultImpl(source: DataSource<CloseableReference<CloseableImage>>) {
                // Intermediate results are skipped, so only the finished result reaches the
                // callback.
                if (!source.isFinished) return
                val reference = source.result
                try {
                    // Whatever copyBitmapOf returns is handed over before the reference is closed
                    // in finally. The callback must not rely on the Fresco-owned image after it
                    // returns, and the close still runs if the callback throws.
                    callback?.onSuccess(copyBitmapOf(reference))
                } finally {
                    CloseableReference.closeSafely(reference)
                }
            }

            override fun onFailureImpl(source: DataSource<CloseableReference<CloseableImage>>) {
                callback?.onFail(source.failureCause)
            }

            override fun onCancellation(source: DataSource<CloseableReference<CloseableImage>>) {
                callback?.onCancel()
            }
        }, CallerThreadExecutor.getInstance())
    }

    fun loadImage(url: String, callback: ReflectiveCallback) {
        val uri = parseImageUri(url) ?: run {
            callback.notifyLoadFailed("Invalid image url: $url")
            return
        }
        // Animated formats are decoded as a single static image.
        val request = ImageRequestBuilder.newBuilderWithSource(uri)
            .setImageDecodeOptions(
                ImageDecodeOptions.newBuilder()
                    .setForceStaticImage(true)
                    .build()
            )
            .build()
        val pipeline = Fresco.getImagePipeline()
        val dataSource = pipeline.fetchDecodedImage(request, appContext)
        // CallerThreadExecutor runs the subscriber on whichever thread delivers the result, so
        // callbacks need not be on the main thread.
        dataSource.subscribe(ImageLoadSubscriber(callback, url), CallerThreadExecutor.getInstance())
    }

    private fun parseImageUri(url: String): Uri? {
        if (url.isBlank()) return null
        // A url starting with // gets http: prepended so that Uri.parse sees a scheme.
        val normalized = if (url.startsWith("//")) "http:$url" else url
        // Any exception thrown by Uri.parse becomes null, and the caller treats that as an invalid
        // url.
        val parsed = runCatching { Uri.parse(normalized) }.getOrNull() ?: return null
        val rewritten = urlResolver?.invoke(parsed) ?: parsed
        // A resolver that rewrites the Uri to a blank string also makes the url invalid.
        if (rewritten.toString().isBlank()) return null
        return rewritten
    }
}
