/*
 * Hosts a native canvas renderer inside a TextureView and lets native code reach each view and its
 * images through static calls keyed by string ids. Each view registers itself by canvas id in a
 * companion map of weak references, forwards surface lifecycle callbacks to native functions, and
 * merges flush requests into at most one per animation frame. Static helpers load images through
 * the app's bitmap loader, keep software copies keyed by image id, and report each outcome to
 * native code on a queue. bindImageTexture finds a bitmap only after preloadImage's load has
 * succeeded, and releaseImage recycles it.
 */
package io.dcloud.canvas

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.opengl.GLES20
import android.os.Looper
import android.util.AttributeSet
import android.view.Surface
import android.view.TextureView
import android.view.TextureView.SurfaceTextureListener

import com.facebook.common.references.CloseableReference
import com.facebook.imagepipeline.image.CloseableBitmap
import com.facebook.imagepipeline.image.CloseableImage
import com.taobao.gcanvas.GCanvasJNI
import com.taobao.gcanvas.util.GLog

import io.dcloud.uniappxv.runtime.BitmapListener
import io.dcloud.uniappxv.runtime.UniApp
import io.dcloud.uniappxv.runtime.UniAppUtil
import io.dcloud.uniappxv.runtime.UniNativeViewElementImpl
import io.dcloud.uniappxv.runtime.UniNativeViewEvent
import io.dcloud.uniappxv.BitmapCloseableImage
import io.dcloud.uniappxv.utils.ThreadManager
import io.dcloud.uniappxv.utils.ValueHelper

import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

import kotlin.jvm.JvmStatic

/**
 * canvasId defaults to the element's node id as text and is the key used for the registry and for
 * every GCanvasJNI and native call made by this view.
 */
class UniCanvasView @JvmOverloads constructor(
    private val nativeElement: UniNativeViewElementImpl,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    val canvasId: String = nativeElement.nodeId.toString()
) : TextureView(nativeElement.getNativeContext(), attrs, defStyleAttr), SurfaceTextureListener {

    companion object {
        /**
         * Holds weak references so the registry does not keep a view alive; entries whose view has
         * been collected are removed when a lookup returns null.
         */
        private val canvasViews = ConcurrentHashMap<String, WeakReference<UniCanvasView>>()
        /**
         * This map owns its bitmaps: any entry that is replaced or removed is recycled, so a
         * caller must not keep using a bitmap taken from it.
         */
        private val imageBitmaps = ConcurrentHashMap<String, Bitmap>()
        /**
         * Maps each image id to the path of its newest outstanding load. Callbacks remove entries
         * with remove(key, value), so an older load that finishes cannot clear the entry of a
         * newer load for the same id.
         */
        private val pendingImageSources = ConcurrentHashMap<String, String>()

        /**
         * Loads the native library when the companion is first initialised, before any static JNI
         * call here runs.
         */
        init {
            GCanvasJNI.load()
        }

        /**
         * Returns false on a null or empty id, a texture id of zero or below, a missing dimension,
         * an unregistered or collected view, or an image that has not finished loading. Any
         * throwable also yields false. On success the dimension holds the pixel size of the stored
         * copy, not the natural size.
         */
        @JvmStatic
        fun bindImageTexture(
            canvasId: String?,
            imageId: String?,
            textureId: Int,
            dimension: TextureDimension?
        ): Boolean {
            return try {
                if (canvasId.isNullOrEmpty() || imageId.isNullOrEmpty() || textureId <= 0 || dimension == null) {
                    return false
                }
                val canvasView = canvasViews[canvasId]?.get()
                if (canvasView == null) {
                    this.canvasViews.remove(canvasId)
                    return false
                }
                val bitmap = this.imageBitmaps[imageId] ?: return false
                dimension.width = bitmap.width
                dimension.height = bitmap.height
                // Uploads to level 0 of a 2D texture as RGBA with unsigned byte texels.
                GCanvasJNI.bindTexture(
                    canvasId,
                    bitmap,
                    textureId,
                    GLES20.GL_TEXTURE_2D,
                    0,
                    GLES20.GL_RGBA,
                    GLES20.GL_RGBA,
                    GLES20.GL_UNSIGNED_BYTE
                )
                true
            } catch (_: Throwable) {
                false
            }
        }

        /**
         * Returns true once the load has started, not when it finishes; the outcome arrives later
         * through nativeOnImageLoadResult. The previous bitmap for the id is released first, so
         * bindImageTexture returns false for that id until the new load succeeds.
         */
        @JvmStatic
        fun preloadImage(appId: Int, imageId: String?, path: String?): Boolean {
            return try {
                if (imageId.isNullOrEmpty() || path.isNullOrEmpty()) {
                    return false
                }
                val app = UniAppUtil.findAppById(appId) ?: return false
                releaseImage(imageId)
                // The path is recorded before the load starts so callbacks can tell whether they
                // are still current. If the same id and path are preloaded twice, the first load
                // to finish is stored and reported. The later one then finds no pending entry, so
                // it recycles its copy and reports nothing.
                pendingImageSources[imageId] = path
                loadBitmap(app, appId, imageId, path)
                true
            } catch (_: Throwable) {
                false
            }
        }

        /**
         * Removing the pending entry also causes any load still running for this id to discard its
         * result when it arrives.
         */
        @JvmStatic
        fun releaseImage(imageId: String?) {
            if (imageId.isNullOrEmpty()) {
                return
            }
            pendingImageSources.remove(imageId)
            imageBitmaps.remove(imageId)?.let {
                if (!it.isRecycled) {
                    it.recycle()
                }
            }
        }

        /**
         * Every failure path clears this path's pending entry and reports failure with all sizes
         * zero. These paths are a null data source, a throwable, onFail, onCancel and a failed
         * copy.
         */
        private fun loadBitmap(app: UniApp, appId: Int, imageId: String, path: String) {
            try {
                val dataSource = app.loadBitmap(path, 0, 0, object : BitmapListener {
                    // Only a private copy is kept. The loader's reference is closed in finally
                    // whether or not the copy succeeds.
                    override fun onSuccess(bitmapRef: CloseableReference<CloseableImage?>) {
                        // The natural size is read before the reference is closed because it needs
                        // the live image's extras.
                        val naturalSize = getNaturalSizeFromCloseableReference(bitmapRef)
                        val bitmap = try {
                            copyBitmapFromCloseableReference(bitmapRef)
                        } catch (_: Throwable) {
                            null
                        } finally {
                            CloseableReference.closeSafely(bitmapRef)
                        }
                        if (bitmap == null) {
                            pendingImageSources.remove(imageId, path)
                            notifyImageLoadResult(appId, imageId, path, false, 0, 0, 0, 0)
                            return
                        }
                        // A newer request for this image id replaced this one; drop the stale copy.
                        if (pendingImageSources[imageId] != path) {
                            if (!bitmap.isRecycled) {
                                bitmap.recycle()
                            }
                            return
                        }
                        // Normally no previous bitmap exists because preloadImage released the id,
                        // but one is still recycled if present.
                        val previous = imageBitmaps.put(imageId, bitmap)
                        if (previous != null && !previous.isRecycled) {
                            previous.recycle()
                        }
                        // When no natural size is available, the copy's own size is reported as
                        // the natural size.
                        val naturalWidth = naturalSize?.first ?: bitmap.width
                        val naturalHeight = naturalSize?.second ?: bitmap.height
                        pendingImageSources.remove(imageId, path)
                        notifyImageLoadResult(
                            appId,
                            imageId,
                            path,
                            true,
                            bitmap.width,
                            bitmap.height,
                            naturalWidth,
                            naturalHeight
                        )
                    }

                    override fun onFail(cause: Any?) {
                        pendingImageSources.remove(imageId, path)
                        notifyImageLoadResult(appId, imageId, path, false, 0, 0, 0, 0)
                    }

                    override fun onCancel() {
                        pendingImageSources.remove(imageId, path)
                        notifyImageLoadResult(appId, imageId, path, false, 0, 0, 0, 0)
                    }
                })
                if (dataSource == null) {
                    pendingImageSources.remove(imageId, path)
                    notifyImageLoadResult(appId, imageId, path, false, 0, 0, 0, 0)
                }
            } catch (_: Throwable) {
                pendingImageSources.remove(imageId, path)
                notifyImageLoadResult(appId, imageId, path, false, 0, 0, 0, 0)
            }
        }

        /**
         * Prefers the encoded_width and encoded_height extras when both are positive, then the
         * image's own size when both are positive, else null. For example, extras of 4000 by 3000
         * on a 1000 by 750 image yield (4000, 3000).
         */
        private fun getNaturalSizeFromCloseableReference(bitmapRef: CloseableReference<CloseableImage?>?): Pair<Int, Int>? {
            return try {
                if (!CloseableReference.isValid(bitmapRef)) {
                    return null
                }
                val image = bitmapRef?.get() ?: return null
                val encodedWidth = ValueHelper.getInt(image.extras["encoded_width"], -1)
                val encodedHeight = ValueHelper.getInt(image.extras["encoded_height"], -1)
                when {
                    encodedWidth > 0 && encodedHeight > 0 -> encodedWidth to encodedHeight
                    image.width > 0 && image.height > 0 -> image.width to image.height
                    else -> null
                }
            } catch (_: Throwable) {
                null
            }
        }

        /**
         * The native callback is posted to the native main queue, and to the UI thread if posting
         * there throws. Throwables from the native call itself are swallowed.
         */
        private fun notifyImageLoadResult(
            appId: Int,
            imageId: String,
            path: String,
            success: Boolean,
            width: Int,
            height: Int,
            naturalWidth: Int,
            naturalHeight: Int
        ) {
            val callback = Runnable {
                try {
                    nativeOnImageLoadResult(
                        appId,
                        imageId,
                        path,
                        success,
                        width,
                        height,
                        naturalWidth,
                        naturalHeight
                    )
                } catch (_: Throwable) {
                }
            }
            try {
                ThreadManager.runOnNativeMainQueue(callback)
            } catch (_: Throwable) {
                ThreadManager.runOnUI(callback)
            }
        }

        /**
         * Only CloseableBitmap and BitmapCloseableImage are handled; any other image type yields
         * null and is reported as a failure. The result is an immutable copy.
         */
        private fun copyBitmapFromCloseableReference(bitmapRef: CloseableReference<CloseableImage?>?): Bitmap? {
            return try {
                if (!CloseableReference.isValid(bitmapRef)) {
                    return null
                }
                val image = bitmapRef?.get() ?: return null
                val source = when (image) {
                    is CloseableBitmap -> image.underlyingBitmap
                    is BitmapCloseableImage -> image.bitmap
                    else -> null
                } ?: return null
                // Hardware bitmaps keep their pixels out of CPU memory, so they and bitmaps
                // without a config are copied as ARGB_8888, which the RGBA texture upload can
                // read.
                val config = if (source.config == Bitmap.Config.HARDWARE) {
                    Bitmap.Config.ARGB_8888
                } else {
                    source.config ?: Bitmap.Config.ARGB_8888
                }
                source.copy(config, false)
            } catch (_: Throwable) {
                null
            }
        }

        @JvmStatic
        private external fun nativeOnImageLoadResult(
            appId: Int,
            imageId: String,
            path: String,
            success: Boolean,
            width: Int,
            height: Int,
            naturalWidth: Int,
            naturalHeight: Int
        )

        /**
         * Can be called from any thread. True only means a registered view was found and a flush
         * was scheduled, not that the flush has run.
         */
        @JvmStatic
        fun requestAutoFlush(canvasId: String?): Boolean {
            if (canvasId.isNullOrEmpty()) {
                return false
            }
            val canvasView = canvasViews[canvasId]?.get()
            if (canvasView == null) {
                canvasViews.remove(canvasId)
                return false
            }
            canvasView.requestRenderFlush()
            return true
        }
    }

    /**
     * Clear colour passed to native code on every surface availability and size change;
     * updateBackground and ColorDrawable backgrounds change it.
     */
    private var backgroundColor = 0
    private var surface: Surface? = null
    /**
     * Created on first add; receives each forwarded TextureView callback after this view's own
     * native handling.
     */
    private var delegateListeners: ArrayList<SurfaceTextureListener>? = null
    /**
     * Becomes true at the first surface loss and is only reset by destroy, so every later surface
     * availability dispatches contextrestored.
     */
    private var shouldDispatchContextRestoredEvent = false
    /**
     * Touched only on the main thread. It is set when a frame callback is posted and cleared when
     * that callback runs or when detach, destroy, surface loss or exit cancels it.
     */
    private var autoFlushPending = false

    init {
        initCanvasView(canvasId)
    }

    /**
     * The view stays transparent and hardware-layered so the native output shows through; the
     * registry entry is removed on detach and added again on attach.
     */
    private fun initCanvasView(id: String) {
        GCanvasJNI.load()
        setSurfaceTextureListener(this)
        setOpaque(false)
        setBackgroundColor(Color.TRANSPARENT)
        setLayerType(LAYER_TYPE_HARDWARE, null)
        canvasViews[id] = WeakReference(this)
    }

    /**
     * Unregisters first, so static calls for this canvas return false, then releases the surface
     * and tells native code to exit.
     */
    fun destroy() {
        canvasViews.remove(canvasId)
        autoFlushPending = false
        shouldDispatchContextRestoredEvent = false
        onDestroy()
    }

    fun pause() {

    }

    fun resume() {

    }

    /**
     * An unparsable colour string is ignored and the previous colour is kept.
     */
    fun updateBackground(color: String) {
        val newColor = try {
            ValueHelper.valueToColor(color)
        } catch (_: Throwable) {
            return
        }
        backgroundColor = newColor
        GCanvasJNI.setClearColor(canvasId, newColor)
    }

    /**
     * A ColorDrawable is turned into the native clear colour rather than a view background. Any
     * other drawable goes to super, which ends in the empty setBackgroundDrawable override.
     */
    override fun setBackground(background: Drawable?) {
        if (background is ColorDrawable) {
            backgroundColor = background.color
            GCanvasJNI.setClearColor(canvasId, backgroundColor)
        } else {
            super.setBackground(background)
        }
    }

    @Deprecated("TextureView background drawable is intentionally ignored for canvas rendering.")
    override fun setBackgroundDrawable(background: Drawable?) {

    }

    /**
     * Requests from other threads are posted to the main thread so autoFlushPending is only used
     * there.
     */
    internal fun requestRenderFlush() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            requestRenderFlushOnMainThread()
        } else {
            post { requestRenderFlushOnMainThread() }
        }
    }

    /**
     * Requests made before the next frame are merged; for example, three requests in one frame
     * cause one flushCmd.
     */
    private fun requestRenderFlushOnMainThread() {
        if (autoFlushPending) {
            return
        }
        autoFlushPending = true
        postOnAnimation { flushPendingRenderCommands() }
    }

    /**
     * A posted flush does nothing if the flag was cleared in the meantime by detach, destroy,
     * surface loss or exit.
     */
    private fun flushPendingRenderCommands() {
        if (!autoFlushPending) {
            return
        }
        autoFlushPending = false
        GCanvasJNI.flushCmd(canvasId, true)
    }

    /**
     * Throws a NullPointerException when the element has no native app.
     */
    private val app: UniApp
        get() = nativeElement.getNativeApp()!!

    /**
     * -1 when the element has no page or the page has no app.
     */
    internal val appId: Int
        get() = nativeElement.getNativePage()?.app?.id ?: -1

    fun setContextType(contextType: Spec.ContextType) {
        GCanvasJNI.setWrapperContextType(canvasId, contextType.value())
    }

    /**
     * Null and duplicate listeners are ignored; listeners are notified in the order they were
     * added.
     */
    fun addSurfaceTextureListener(listener: SurfaceTextureListener?) {
        if (listener != null) {
            val listeners = delegateListeners ?: ArrayList<SurfaceTextureListener>(1).also { delegateListeners = it }
            if (!listeners.contains(listener)) {
                listeners.add(listener)
            }
        }
    }

    fun removeSurfaceTextureListener(listener: SurfaceTextureListener?) {
        if (listener != null) {
            delegateListeners?.remove(listener)
        }
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        GLog.d("on window visibility changed.visibility=$visibility")
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        canvasViews[canvasId] = WeakReference(this)
    }

    /**
     * While the view is detached, requestAutoFlush and bindImageTexture for this canvas return
     * false, and any pending flush is dropped.
     */
    override fun onDetachedFromWindow() {
        autoFlushPending = false
        canvasViews.remove(canvasId)
        super.onDetachedFromWindow()
    }

    fun requestExit() {
        GLog.d("on request Exit in GSurfaceView.")
        GLog.d("start to request Exit.")
        onRequestExit()
    }

    fun getCanvasKey(): String {
        return canvasId
    }

    /**
     * Destroy and exit share one teardown: release the surface, cancel flushes, end native
     * rendering and drop delegates.
     */
    fun onDestroy() {
        onRequestExit()
    }

    /**
     * Reuses the existing Surface wrapper if there is one. Native code receives the surface and
     * clear colour, then the queued commands are flushed synchronously. contextrestored is
     * dispatched only after native setup is done, and delegates are notified last.
     */
    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        GLog.d("on surfaceTexture Available.")
        val currentSurface = surface ?: Surface(surfaceTexture).also { surface = it }
        nativeOnSurfaceTextureAvailable(canvasId, currentSurface, 0, width, height, backgroundColor)
        GCanvasJNI.refreshArguments(canvasId)
        GCanvasJNI.setWrapperHiQuality(canvasId, true)
        GCanvasJNI.flushCmd(canvasId, true)
        if (shouldDispatchContextRestoredEvent) {
            dispatchCanvasContextEvent("contextrestored")
        }
        delegateListeners?.forEach {
            it.onSurfaceTextureAvailable(surfaceTexture, width, height)
        }
    }

    override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        GLog.d("on surfaceTexture changed.")
        val currentSurface = surface ?: Surface(surfaceTexture).also { surface = it }
        nativeOnSurfaceChanged(canvasId, currentSurface, 0, width, height, backgroundColor)
        delegateListeners?.forEach {
            it.onSurfaceTextureSizeChanged(surfaceTexture, width, height)
        }
    }

    override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {

    }

    /**
     * Delegates are notified first, then contextlost is dispatched, then native code gives up the
     * surface. Returning true lets TextureView release the SurfaceTexture.
     */
    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        GLog.d("on surfaceTexture destroyed.")
        delegateListeners?.forEach {
            it.onSurfaceTextureDestroyed(surfaceTexture)
        }
        shouldDispatchContextRestoredEvent = true
        dispatchCanvasContextEvent("contextlost")
        autoFlushPending = false
        nativeOnSurfaceDestroyed(canvasId, surface)
        if (surface?.isValid == true) {
            surface?.release()
            surface = null
        }
        return true
    }

    /**
     * Clearing the delegates means no further callbacks are forwarded after exit.
     */
    private fun onRequestExit() {
        GLog.d("on RequestExit")
        surface?.release()
        surface = null
        autoFlushPending = false
        nativeOnRenderExit(canvasId)
        delegateListeners?.clear()
    }

    /**
     * Events are only built and dispatched when the element has a listener for that type.
     */
    private fun dispatchCanvasContextEvent(type: String) {
        if (nativeElement.containsEvent(type)) {
            nativeElement.dispatchEvent(UniNativeViewEvent(type))
        }
    }

    private external fun nativeOnSurfaceCreated(key: String, surface: Surface)

    private external fun nativeOnSurfaceChanged(key: String, surface: Surface, format: Int, width: Int, height: Int, color: Int)

    private external fun nativeOnSurfaceTextureAvailable(key: String, surface: Surface, format: Int, width: Int, height: Int, color: Int)

    private external fun nativeOnSurfaceDestroyed(key: String, surface: Surface?)

    private external fun nativeOnRenderExit(key: String)

    /**
     * Out-parameter that bindImageTexture fills with the bound bitmap's width and height.
     */
    class TextureDimension {
        @JvmField
        var height: Int = 0

        @JvmField
        var width: Int = 0
    }
}
