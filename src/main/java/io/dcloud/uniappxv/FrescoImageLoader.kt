package io.dcloud.uniappxv

import android.content.Context
import android.net.Uri
import com.facebook.common.executors.CallerThreadExecutor
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.ImageDecodeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder

class FrescoImageLoader(
    context: Context,
    private val urlResolver: ((Uri) -> Uri)?
) : ImageLoader {

    private val appContext = context.applicationContext

    override fun loadImage(url: String, callback: ReflectiveCallback) {
        val uri = parseImageUri(url) ?: run {
            callback.notifyLoadFailed("Invalid image url: $url")
            return
        }
        val request = ImageRequestBuilder.newBuilderWithSource(uri)
            .setImageDecodeOptions(
                ImageDecodeOptions.newBuilder()
                    .setForceStaticImage(true)
                    .build()
            )
            .build()
        val pipeline = Fresco.getImagePipeline()
        val dataSource = pipeline.fetchDecodedImage(request, appContext)
        dataSource.subscribe(ImageLoadSubscriber(callback, url), CallerThreadExecutor.getInstance())
    }

    private fun parseImageUri(url: String): Uri? {
        if (url.isBlank()) return null
        val normalized = if (url.startsWith("//")) "http:$url" else url
        val parsed = runCatching { Uri.parse(normalized) }.getOrNull() ?: return null
        val rewritten = urlResolver?.invoke(parsed) ?: parsed
        if (rewritten.toString().isBlank()) return null
        return rewritten
    }
}
