/*
 * Resolves image dimensions and loads images through the Fresco pipeline, implementing the
 * ImageLoaderAdapter contract. getImageSize first checks an access-ordered size cache, which only
 * setImageSize fills. It then picks a stream opener by URL scheme (asset, file, content, or
 * Fresco's main disk cache) and hands it to decodeSize, which tries bitmap bounds first and then
 * SVG and AVIF headers. loadBitmap delivers decoded bitmaps to a listener and returns a
 * cancellable handle, while setImage binds a request to a DraweeView. The size cache is shared
 * across threads and guarded by one lock.
 */
package io.dcloud.uniappxv.adapter

import android.content.ContentResolver
import android.graphics.BitmapFactory
import android.net.Uri
import android.text.TextUtils
import android.util.Size
import android.widget.ImageView
import com.caverock.androidsvg.SVG
import com.facebook.binaryresource.BinaryResource
import com.facebook.binaryresource.FileBinaryResource
import com.facebook.cache.common.SimpleCacheKey
import com.facebook.common.executors.CallerThreadExecutor
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.AbstractDraweeController
import com.facebook.drawee.view.DraweeView
import com.facebook.imageformat.ImageFormat
import com.facebook.imageformat.ImageFormatChecker
import com.facebook.imagepipeline.common.ImageDecodeOptions
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.core.DiskCachesStore
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder
import io.dcloud.uniappxv.AvifSizeReader
import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.ImageFormats
import io.dcloud.uniappxv.ImageLoadCallback
import io.dcloud.uniappxv.ImageLoadListener
import io.dcloud.uniappxv.CloseDataSourceSubscriber
import io.dcloud.uniappxv.IntPair
import io.dcloud.uniappxv.SvgCloseableImage
import io.dcloud.uniappxv.runtime.BitmapListener
import io.dcloud.uniappxv.utils.UniLog
import java.io.FileInputStream
import java.io.InputStream
import java.util.Objects
import kotlin.math.max

class FrescoImageLoaderAdapter : ImageLoaderAdapter() {

    /**
     * Guards every access to lruCache. Because the map is in access order, even a lookup reorders
     * it, so reads also take the lock.
     */
    private val lock = Any()
    /**
     * Maps a URL string to its known size. The third constructor argument puts entries in access
     * order, so the head is the least recently read or written entry, and setImageSize evicts it
     * first.
     */
    private val lruCache =
        LinkedHashMap<String, IntPair>(300, 0.75f, true)

    companion object {

        private fun openAssetStream(src: String): InputStream {
            return HostEngine.application.assets.open(src.substring("asset:///".length))
        }

        private fun openFileStream(src: String): InputStream {
            return FileInputStream(src.substring("file://".length))
        }

        private fun openContentStream(src: String): InputStream? {
            val contentResolver: ContentResolver = HostEngine.application.contentResolver
            val uri: Uri = Uri.parse(src)
            return contentResolver.openInputStream(uri)
        }

        private fun openResourceStream(resource: BinaryResource): InputStream {
            // The cast throws ClassCastException for any other resource type; getImageSize calls
            // this only after checking that resource is a FileBinaryResource.
            val fileBinaryResource: FileBinaryResource = resource as FileBinaryResource
            return FileInputStream(fileBinaryResource.file)
        }

        // Returns width and height, or null when no positive size is found. openStream is a
        // factory rather than a stream because each attempt below consumes its own freshly opened
        // stream, up to three in one call.
        private fun decodeSize(path: String?, openStream: (() -> InputStream?)?): IntPair? {
            path?.let {
                val options = BitmapFactory.Options()
                options.inJustDecodeBounds = true
                // With inJustDecodeBounds only the header is read and no bitmap is allocated; a
                // failed decode leaves outWidth and outHeight non-positive, so the check below
                // fails.
                BitmapFactory.decodeFile(it, options)
                if (options.outWidth > 0 && options.outHeight > 0) {
                    return IntPair(options.outWidth, options.outHeight)
                }
            } ?: run {
                // This block runs only when path is null: the let block ends in an if without
                // else, so it yields Unit rather than null, and the elvis never fires for a
                // non-null path.
                if (openStream != null) {
                    val onceStream = openStream()
                    onceStream?.use { stream ->
                        val options = BitmapFactory.Options()
                        options.inJustDecodeBounds = true
                        BitmapFactory.decodeStream(stream, null, options)
                        if (options.outWidth > 0 && options.outHeight > 0) {
                            return IntPair(options.outWidth, options.outHeight)
                        }
                    }
                }
            }
            // Reached when bounds decoding gave no size, for example for SVG, which BitmapFactory
            // cannot decode; a fresh stream is sniffed for its format.
            val format: ImageFormat? = openStream?.invoke()?.use { stream ->
                ImageFormatChecker.getImageFormat(stream)
            }
            val size: Size? = when (format) {
                ImageFormats.svgFormat -> {
                    // openStream is non-null here because a non-null format could only come from
                    // invoking it. Any SVG parse failure yields a null size.
                    openStream!!.invoke()?.let { stream: InputStream ->
                        try {
                            val closeableSvgImage =
                                SvgCloseableImage(Objects.requireNonNull(SVG.getFromInputStream(stream)))

                            Size(closeableSvgImage.width, closeableSvgImage.height)
                        } catch (ignore: Exception) {
                            null
                        }
                    }
                }

                AvifSizeReader.avifFormat -> {
                    AvifSizeReader.readAvifSize(openStream!!.invoke())
                }

                else -> {
                    null
                }
            }
            // A null size from any branch, or a non-positive one, ends in null.
            size ?: return null
            if (size.width > 0 && size.height > 0) {
                return IntPair(size.width, size.height)
            }
            return null
        }
    }

    override fun destroy() {
        synchronized(lock) {
            lruCache.clear()
        }
    }

    /**
     * Lookup order is cached size first, then scheme-specific decoding. An empty or null url
     * returns null, and any exception is logged and also gives null. Sizes decoded here are not
     * stored; only setImageSize fills the cache.
     */
    override fun getImageSize(url: String?): IntPair? {
        if (TextUtils.isEmpty(url)) {
            return null
        }
        val path = url.toString()
        try {
            url?.let {
                val size = synchronized(lock) {
                    lruCache[url]
                }
                if (size != null) {
                    return size
                }
                if (path.startsWith("asset:///")) {
                    return decodeSize(
                        null,
                        { openAssetStream(path) })
                } else if (path.startsWith("file://")) {
                    val filePath = path.substring(7)
                    return decodeSize(
                        filePath,
                        { openFileStream(path) })
                } else if (path.startsWith("content://")) {
                    return decodeSize(
                        null,
                        { openContentStream(path) })
                } else {
                    // fresco 内部缓存
                    val factory = Fresco.getImagePipelineFactory()
                    // Other schemes, such as http, are looked up in Fresco's main disk cache under
                    // the raw URL. A miss or a non-file resource falls through to null.
                    val diskCachesStore: DiskCachesStore = factory.diskCachesStoreSupplier.get()
                    val resource =
                        diskCachesStore.mainFileCache.getResource(SimpleCacheKey(path))
                    if (resource is FileBinaryResource) {
                        return decodeSize(
                            resource.file.path,
                            { openResourceStream(resource) })
                    }
                }
            }
        } catch (e: Exception) {
            UniLog.e("UniImageLoaderAdapter", e.message ?: "")
        }
        return null
    }

    /**
     * An empty url returns null without calling the listener. The returned handle wraps the data
     * source so the caller can cancel the fetch.
     */
    override fun loadBitmap(
        url: String?,
        contentWidth: Int,
        contentHeight: Int,
        listener: BitmapListener
    ): RequestHandle? {
        if (TextUtils.isEmpty(url)) {
            return null
        }
        val uri = url?.let { Uri.parse(it) }
        val options =
            ImageDecodeOptions.newBuilder().build()
        val builder = ImageRequestBuilder.newBuilderWithSource(uri)
            .setImageDecodeOptions(options)
            .setAutoRotateEnabled(true)
            .setLocalThumbnailPreviewsEnabled(true)
            .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
            .setProgressiveRenderingEnabled(false) //防止闪烁
        if (contentWidth > 0 && contentHeight > 0) {
            // Caps the longest side at 2024. For 3000x1000 content the max is 3000, so
            // ResizeOptions gets 3000, 1000 and a max bitmap size of 2024.
            val maxBitmapSize = max(contentWidth, contentHeight).toFloat()
                .coerceAtMost(2024f)
            builder.setResizeOptions(
                ResizeOptions(
                    contentWidth, contentHeight,
                    maxBitmapSize
                )
            )
        }
        val imageRequest = builder.build()
        val dataSource: DataSource<CloseableReference<CloseableImage>>
        // A memory-cache hit is served by fetchImageFromBitmapCache, which skips disk and network;
        // otherwise the full decode pipeline runs. this is passed as the caller context.
        if (Fresco.getImagePipeline().isInBitmapMemoryCache(imageRequest)) {
            dataSource =
                Fresco.getImagePipeline().fetchImageFromBitmapCache(imageRequest, this)
        } else {
            dataSource =
                Fresco.getImagePipeline().fetchDecodedImage(imageRequest, this)
        }
        // CallerThreadExecutor runs the subscriber on whichever thread delivers the result, so the
        // listener must not assume the main thread.
        dataSource.subscribe(BitmapDataSubscriber(listener), CallerThreadExecutor.getInstance())
        return DataSourceRequestHandle(dataSource)
    }

    /**
     * A null view does nothing, and an empty url clears the view's bitmap. Only DraweeView
     * instances are loaded; any other ImageView with a non-empty url is left unchanged.
     */
    override fun setImage(
        url: String?,
        view: ImageView?,
        contentWidth: Int,
        contentHeight: Int,
        listener: ImageLoadCallback?,
        lazyLoad: Boolean
    ) {
        view ?: return
        if (TextUtils.isEmpty(url)) {
            (view as ImageView).setImageBitmap(null)
            return
        }
        val fullUrl = if (url!!.startsWith("//")) "http:$url" else url

        if (view is DraweeView<*>) {
            val uri = Uri.parse(fullUrl)
            val imageDecodeOptions =
                ImageDecodeOptions.newBuilder().build()
            val builder = ImageRequestBuilder.newBuilderWithSource(uri)
                .setImageDecodeOptions(imageDecodeOptions)
                .setAutoRotateEnabled(true)
                .setLocalThumbnailPreviewsEnabled(true)
                .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                .setProgressiveRenderingEnabled(false) //防止闪烁

            if (contentWidth > 0 && contentHeight > 0) {
                val maxBitmapSize = max(contentWidth, contentHeight).toFloat()
                    .coerceAtMost(2024f)
                builder.setResizeOptions(
                    ResizeOptions(
                        contentWidth, contentHeight,
                        maxBitmapSize
                    )
                )
            }
            val imageRequest = builder.build()

            val uniImageLoadListener = ImageLoadListener(
                view,
                listener,
                url
            )

            // Without lazy loading, the decode starts at once through the pipeline instead of
            // waiting for the controller attached below.
            if (!lazyLoad) {
                Fresco.getImagePipeline().fetchDecodedImage(imageRequest, this)
                    .subscribe(CloseDataSourceSubscriber(), CallerThreadExecutor.getInstance())
            }

            // The controller drives display and reports load events to uniImageLoadListener;
            // animated images start playing automatically.
            val draweeController: AbstractDraweeController<*, *> =
                Fresco.newDraweeControllerBuilder()
                    .setAutoPlayAnimations(true)
                    .setControllerListener(uniImageLoadListener)
                    .setImageRequest(imageRequest)
                    .build()

            view.setController(draweeController)
        }
    }

    /**
     * Inserts or refreshes the entry, then evicts from the iterator head, the least recently
     * accessed entry, until at most 300 remain. A single insert removes at most one entry.
     */
    override fun setImageSize(url: String, size: IntPair) {
        synchronized(lock) {
            lruCache[url] = size
            val maxLruCacheSize = 300
            while (lruCache.size > maxLruCacheSize) {
                val it = lruCache.entries.iterator()
                if (it.hasNext()) {
                    it.next()
                    it.remove()
                } else {
                    break
                }
            }
        }
    }
}
