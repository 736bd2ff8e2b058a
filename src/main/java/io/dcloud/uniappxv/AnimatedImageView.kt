/*
 * Shows one image node by drawing either a bitmap or an SVG drawable into a recorded display list,
 * and decodes animated images frame by frame. setSource, visibility changes, parent changes and
 * child additions call loadImage, which requests a bitmap sized to the inner box; the callback
 * objects share this node's internal request fields. Animated results arrive in
 * onAnimatedImageLoaded, which builds a backend and compositor and drives a ValueAnimator; each
 * frame is composited into one reusable bitmap and handed to setBitmap. Any change of image, size,
 * padding or mode recomputes contentMatrix, and updateContent records a lambda that clips to the
 * inner box and the rounded path before drawing.
 */
package io.dcloud.uniappxv

import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.util.Log
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator

import com.facebook.common.references.CloseableReference
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.imagepipeline.animated.base.AnimatedImageResult
import com.facebook.imagepipeline.animated.impl.AnimatedDrawableBackendImpl
import com.facebook.imagepipeline.animated.impl.AnimatedImageCompositor
import com.facebook.imagepipeline.animated.util.AnimatedDrawableUtil
import com.facebook.imagepipeline.image.CloseableAnimatedImage

import io.dcloud.uniappxv.adapter.DataSourceRequestHandle
import io.dcloud.uniappxv.adapter.ImageLoaderAdapter
import io.dcloud.uniappxv.utils.ThreadManager
import io.dcloud.uniappxv.utils.UniLog

import java.util.concurrent.atomic.AtomicBoolean

class AnimatedImageView(val host: ImageHost) : AbstractViewNode(),
    ImageNativeViewHost {
    private var parentView: ViewContainer? = null
    private var realParentView: ViewGroup? = null

    private var fadeShow: Boolean = false
    private var lazyLoad: Boolean = true

    private var bitmap: Bitmap? = null
    private var fallbackDrawable: SvgPictureDrawable? = null
    private val bitmapDrawer = BitmapRenderNodeCache()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)

    /**
     * Flags 3 has bit 1 set, so mode 0 is used whatever is passed; with no bitmap or drawable yet,
     * this call can only clear a content matrix.
     */
    init {
        updateContentMatrix(this, 0, 3)
    }

    private var contentMatrix: Matrix? = null
    private var currentSrc: String? = null
    /**
     * Incremented by each setSource; loadImage compares it and the source with boundRequestId and
     * boundSrc to skip a request already issued for the same pair.
     */
    internal var requestIdSeq = 0L
    internal var requestHandle: ImageLoaderAdapter.RequestHandle? = null
    /**
     * Cleared whenever the source changes, the node is destroyed, or the loader returned no
     * handle, so the next loadImage is not skipped.
     */
    internal var boundRequestId: Long? = null
    internal var boundSrc: String? = null
    /**
     * Taken, set to null and passed to releaseLater each time renderFrame, reset or destroy
     * replaces the shown bitmap.
     */
    internal var pendingRelease: CloseableReference<*>? = null
    private var mode: Int = 0
    private val clipPath by lazy { Path() }
    private var animatedReference: CloseableReference<*>? = null // 当前持有的动画引用
    private var backend: AnimatedDrawableBackendImpl? = null
    private var compositor: AnimatedImageCompositor? = null
    private var animator: ValueAnimator? = null
    /**
     * Index of the last rendered frame; onFrameUpdate renders only when the animator value differs
     * from it.
     */
    private var currentFrame = 0
    private var isAnimating = false
    /**
     * One ARGB_8888 target reused for every frame, so after the first frame setBitmap receives the
     * same instance.
     */
    private var frameBitmap: Bitmap? = null
    /**
     * Every entry is closed and the array cleared by stopAnimation.
     */
    internal val frameCache = SparseArray<CloseableReference<*>>()
    private val frameListener = BitmapCacheCallback(this)
    /**
     * While set, loadImage issues no request; setSource clears it.
     */
    internal val paused = AtomicBoolean(false)

    companion object {
        private fun closeReference(reference: CloseableReference<*>?) {
            CloseableReference.closeSafely(reference)
        }

        // 延迟 50ms 在主线程关闭引用
        internal fun releaseLater(reference: CloseableReference<*>?) {
            if (reference == null) {
                return
            }
            ThreadManager.runOnUIDelayed({ closeReference(reference) }, 50L)
        }

        private val emptyContent: (Canvas) -> Unit = {

        }

        private fun startAnimator(valueAnimator: ValueAnimator) {
            valueAnimator.start()
        }
    }

    /**
     * The same instance (each animation frame after the first) only recomputes the matrix and
     * redraws; a new instance first drops the recorded commands and the drawer cache.
     */
    fun setBitmap(bitmap: Bitmap?) {
        if (this.bitmap == bitmap) {
            updateContentMatrix(this, mode, 2)
            realParentView?.invalidate()
            return
        }
        // 清空已录制的内容
        getContentNode().clear()
        // 释放绘制缓存
        bitmapDrawer.release()
        this.bitmap = bitmap
        updateContentMatrix(this, mode, 2)
        // Fade runs only for a non-null bitmap with fadeShow on and no animation playing, so
        // animation frames never restart it.
        if (bitmap != null && fadeShow && !isAnimating) {
            ThreadManager.runOnUI {
                startFadeIn()
            }
        } else {
            // 不做淡入则立刻触发重绘。
            realParentView?.invalidate()
        }
    }

    override fun getCurrentSrc(): String? {
        return this.currentSrc
    }

    override fun destroy() {
        // Cancels the request and clears the binding, then stopAnimation closes frame and animated
        // references before the bitmap and drawable are cleared.
        super.destroy()
        requestHandle?.cancel()
        requestHandle = null
        boundRequestId = null
        boundSrc = null
        stopAnimation()
        // Read and cleared before setBitmap(null) so the delayed release gets the reference held
        // on entry.
        val bytes = pendingRelease
        pendingRelease = null
        setBitmap(null)
        releaseLater(bytes)
        setFallbackDrawable(null)
    }

    override fun getFadeShow(): Boolean {
        return fadeShow
    }

    override fun getLazyLoad(): Boolean {
        return lazyLoad
    }

    override fun getMode(): Int {
        return mode
    }

    override fun getParentView(): ViewContainer? {
        return parentView
    }

    override fun getRealParentView(): ViewGroup? {
        return realParentView
    }

    /**
     * Rebuilds clipPath from the radii that getBlurDrawable returns for the inner box, e.g. a
     * 200x100 box gives a rounded rect 0,0,200,100; with a zero size or no drawable the path stays
     * empty and drawContent skips the path clip.
     */
    override fun recycle() {
        val innerWidth = getInnerWidth()
        val innerHeight = getInnerHeight()
        clipPath.reset()
        if (innerWidth > 0 && innerHeight > 0) {
            getBlurDrawable()?.let { outRadii ->
                val radii = outRadii.getRadii(RectF(0f, 0f, innerWidth.toFloat(), innerHeight.toFloat()))
                clipPath.reset()
                clipPath.addRoundRect(
                    0f,
                    0f,
                    getInnerWidth().toFloat(),
                    getInnerHeight().toFloat(),
                    radii,
                    Path.Direction.CW
                )
            }
        }
    }

    override fun setFadeShow(fadeShow: Boolean) {
        this.fadeShow = fadeShow
    }

    override fun setLayoutSize(layoutSize: UniNativeLayout) {
        val old = this.layoutSize
        super.setLayoutSize(layoutSize)
        // Only the first size or a real size change recomputes matrix and clip; 100x50 followed by
        // 100x50 does nothing beyond the super call.
        if (old == null || (old.width != layoutSize.width || old.height != layoutSize.height)) {
            updateContentMatrix(this, mode, 2)
            recycle()
            if (old == null && (bitmap != null || fallbackDrawable != null)) {
                // 首次获得尺寸时清空旧命令并触发重绘，由 updateContent 重新录制。
                getContentNode().clear()
                realParentView?.invalidate()
            }
        }
    }

    override fun setLazyLoad(lazyLoad: Boolean) {
        this.lazyLoad = lazyLoad
    }

    override fun setMode(mode: Int) {
        if (this.mode == mode) {
            return
        }
        this.mode = mode
        updateContentMatrix(this, mode, 2)
    }

    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        val old = padding
        // A redraw is requested only when padding changed and a layout size exists; matrix and
        // clip are recomputed on every call.
        if (old.left != left || old.top != top || old.right != right || old.bottom != bottom) {
            old.set(left, top, right, bottom)
            updateBounds()
            layoutSize?.let {
                realParentView?.invalidate()
            }
        }
        updateContentMatrix(this, mode, 2)
        recycle()
    }

    override fun setParentView(parentView: ViewContainer?) {
        this.parentView = parentView
    }

    override fun setRealParentView(realParentView: ViewGroup?) {
        // Only a new non-null parent starts a load and schedules a full node update; setting null
        // just drops the reference.
        if (this.realParentView != realParentView) {
            this.realParentView = realParentView
            if (realParentView != null) {
                loadImage()
                scheduleUpdate(DirtyFlag.ALL_NODES)
            }
        }
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        // A visibility change can allow a lazy load that was skipped while hidden.
        loadImage()
    }

    /**
     * Stops animation, clears both image kinds, drops the matrix and records empty content, so
     * nothing of the old image is drawn.
     */
    private fun reset() {
        stopAnimation()
        setFallbackDrawable(null)
        val temp = pendingRelease
        pendingRelease = null
        setBitmap(null)
        releaseLater(temp)
        if (contentMatrix != null) {
            contentMatrix = null
            scheduleUpdate(DirtyFlag.CONTENT)
        }
        getContentNode().record(emptyContent)
        realParentView?.invalidate()
    }

    private fun startAnimation() {
        // Needs backend, compositor and frameBitmap from onAnimatedImageLoaded; without a backend
        // it does nothing.
        val engine = backend ?: return
        // A single-frame image is rendered once, then the decoding state is released while the
        // bitmap stays shown.
        if (engine.frameCount <= 1) {
            renderFrame()
            stopAnimation()
            return
        }
        // Linear over the whole durationMs, e.g. 10 frames over 1000 ms map the fraction 0..1 onto
        // indices 0..9.
        val anim = ValueAnimator.ofInt(0, engine.frameCount - 1)
        anim.duration = engine.durationMs.toLong()
        // loopCount 0 loops forever; otherwise repeats are one fewer than plays, e.g. loopCount 3
        // gives repeatCount 2 and three plays.
        anim.repeatCount = if (engine.loopCount == 0) ValueAnimator.INFINITE else engine.loopCount - 1
        anim.interpolator = LinearInterpolator()
        anim.addUpdateListener { onFrameUpdate(anim) }
        // Started on the UI thread, but the field is assigned at once so stopAnimation can still
        // cancel it.
        ThreadManager.runOnUI {
            startAnimator(anim)
        }
        // Shows frame 0 immediately instead of waiting for the first animator update.
        renderFrame()
        this.animator = anim
    }

    /**
     * Animates the content node alpha from 0 to 1 over 300 ms, redrawing at each step.
     */
    private fun startFadeIn() {
        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.duration = 300
        animator.interpolator = LinearInterpolator()
        animator.addUpdateListener {
            getContentNode().setAlpha(it.animatedValue as Float)
            realParentView?.invalidate()
        }
        animator.start()
    }

    internal fun stopAnimation() {
        // Captured before the field is nulled, so the queued cancel hits this animator and not a
        // later one.
        val running = this.animator
        ThreadManager.runOnUI {
            running?.cancel()
        }
        this.animator = null
        isAnimating = false
        // With all decoding fields nulled, renderFrame and startAnimation return early until the
        // next animated load.
        for (i in 0 until frameCache.size()) {
            CloseableReference.closeSafely(frameCache.valueAt(i))
        }
        frameCache.clear()
        compositor = null
        backend = null
        frameBitmap = null
        CloseableReference.closeSafely(animatedReference)
        animatedReference = null
    }

    /**
     * 触发一次图片加载。
     * 已用相同 requestId 与 src 绑定过时跳过，避免重复请求。
     */
    private fun loadImage() {
        // Nothing is loaded until setSource has given a source.
        val src = currentSrc ?: return
        val parent = getRealParentView()
        // 懒加载时仅在节点与父视图均可见时才发起请求
        if (lazyLoad && (this.getVisibility() != View.VISIBLE || parent?.visibility != View.VISIBLE) && !paused.get()) {
            return
        }
        if (paused.get()) {
            return
        }
        // 若已用相同 requestId+src 绑定过，跳过重复请求
        val targetReqId = requestIdSeq
        if (boundRequestId == targetReqId && boundSrc == src) {
            return
        }
        // 加载经 URI 重写后的地址
        val ctx = host.runtimeContext.app
        val url = ctx.uriRewriter.resolveUri(Uri.parse(src)).toString()
        // 记录本次绑定
        boundRequestId = targetReqId
        boundSrc = src
        // Sized to the inner box; the callback carries targetReqId and src so its result can be
        // matched against the binding.
        val handle = ctx.bitmapLoader.loadBitmap(
            url, getInnerWidth(), getInnerHeight(),
            BitmapLoadCallback(this, targetReqId, src, url, ctx)
        )

        // 回调可能已在 loadBitmap 返回前改写绑定标记：
        // 仅当本次绑定仍有效时才采纳 handle，否则直接关闭；
        // handle 为空时清除绑定标记。
        if (this@AnimatedImageView.boundRequestId != targetReqId || this@AnimatedImageView.boundSrc != src) {
            if (handle != null) {
                (handle as DataSourceRequestHandle).dataSource.close()
            }
            return
        }
        if (handle != null) {
            requestHandle = handle
        } else if (this@AnimatedImageView.boundRequestId == targetReqId && this@AnimatedImageView.boundSrc == src) {
            requestHandle = null
            this@AnimatedImageView.boundRequestId = null
            this@AnimatedImageView.boundSrc = null
        }
    }

    internal fun onAnimatedImageLoaded(
        reference: CloseableReference<*>?
    ) {
        // Releases any previous animation first; the new reference is stored even if unusable, so
        // stopAnimation still closes it.
        stopAnimation()
        animatedReference = reference
        // A null reference or null content returns with isAnimating false.
        val animated = reference?.get() as CloseableAnimatedImage? ?: return
        isAnimating = true
        currentFrame = 0
        val animatedImage = animated.image
        if (animatedImage == null) {
            UniLog.e(tag, "animatedImage is null inside CloseableAnimatedImage")
            // This stopAnimation also closes the reference just stored.
            stopAnimation()
            return
        }
        val animatedImageResult = AnimatedImageResult.forAnimatedImage(animatedImage)
        backend = AnimatedDrawableBackendImpl(
            AnimatedDrawableUtil(),
            animatedImageResult,
            android.graphics.Rect(0, 0, animatedImage.width, animatedImage.height),
            false
        )
        compositor = AnimatedImageCompositor(backend!!, true, frameListener)
        // Matches the image size, e.g. a 100x80 image needs 100*80*4 = 32,000 bytes.
        frameBitmap = android.graphics.Bitmap.createBitmap(
            animatedImage.width,
            animatedImage.height,
            android.graphics.Bitmap.Config.ARGB_8888
        )
        startAnimation()
    }

    private fun onFrameUpdate(valueAnimator: ValueAnimator) {
        val frame = valueAnimator.animatedValue as Int
        if (frame != currentFrame) {
            currentFrame = frame
            renderFrame()
        }
    }

    private fun renderFrame() {
        // Composites currentFrame into frameBitmap, shows it, then releases the old pendingRelease
        // with delay.
        val c = compositor ?: return
        val bitmap = frameBitmap ?: return
        val delta = System.currentTimeMillis()
        c.renderFrame(currentFrame, bitmap)
        Log.i("Animation", "renderFrame took ${System.currentTimeMillis() - delta} ms")
        val removeRef = this.pendingRelease
        this.pendingRelease = null
        setBitmap(bitmap)
        releaseLater(removeRef)
    }

    /**
     * 设置 SVG drawable（或 null 清除）。
     *
     * 变化时重算内容矩阵，并按 fadeShow 淡入或直接重绘。
     */
    internal fun setFallbackDrawable(drawable: SvgPictureDrawable?) {
        // Passing the current drawable is a no-op, so the fade is not restarted.
        if (fallbackDrawable == drawable) return
        fallbackDrawable = drawable
        updateContentMatrix(this, mode, 2)
        if (drawable != null && fadeShow && !isAnimating) {
            ThreadManager.runOnUI {
                startFadeIn()
            }
        } else {
            realParentView?.invalidate()
        }
    }

    override fun setSource(source: String) {
        // The new id never matches an older binding, so loadImage issues a fresh request even for
        // an unchanged source.
        requestIdSeq++
        paused.set(false)

        val oldSrc = currentSrc
        val animating = bitmap != null || fallbackDrawable != null || isAnimating
        // True only when the source really changes while something is shown or animating; reset
        // also needs useBitmapRecycle, otherwise the old content is left in place here.
        val forceClear = oldSrc != null && oldSrc != source && animating
        // 换源时自增 requestId，与旧的 boundRequestId 拉开差距。
        currentSrc = source
        requestHandle?.cancel()
        requestHandle = null
        // 立刻解除绑定标记，切断旧请求的匹配。
        boundRequestId = null
        boundSrc = null
        if (forceClear && host.runtimeContext.useBitmapRecycle) {
            reset()
        }
        // An empty source always resets and requests nothing.
        if (source.isEmpty()) {
            reset()
            return
        }
        loadImage()
    }

    override fun addChildView(child: View, index: Int) {
        // Index 0 also schedules a full update; every addition retries the load.
        if (index == 0) {
            scheduleUpdate(DirtyFlag.ALL_NODES)
        }
        loadImage()
    }


    override fun updateContent() {
        // A recycled bitmap counts as absent, so the SVG is drawn if present.
        val bm = (if (bitmap?.isRecycled == true) null else bitmap)
        val drawSVG = fallbackDrawable
        val containerWidth = getInnerWidth()
        val containerHeight = getInnerHeight()

        if ((bm == null) && (drawSVG == null)) {
            getContentNode().record(emptyContent)
            return
        }
        // 尺寸未知时跳过图片录制。
        if (containerWidth <= 0 || containerHeight <= 0) {
            getContentNode().record(emptyContent)
            return
        }
        // clip 变化会在 setPadding / setLayoutSize 里调用 recycle() 刷新，
        // 这里直接使用既有 clipPath。
        val contentNode = getContentNode()
        contentNode.record(
            drawContent(
                containerWidth,
                containerHeight,
                this,
                bm,
                contentNode,
                drawSVG
            )
        )
    }

    /**
     * Captures bitmap, drawable and size at record time but reads contentMatrix and clipPath from
     * the node when drawing; the bitmap wins over the SVG.
     */
    private fun drawContent(
        containerWidth: Int,
        containerHeight: Int,
        node: AnimatedImageView,
        bm: Bitmap?,
        contentNode: DisplayListHolder,
        drawSVG: SvgPictureDrawable?
    ): (Canvas) -> Unit {
        return {
            it.clipRect(0, 0, containerWidth, containerHeight)
            if (!node.clipPath.isEmpty) {
                it.clipPath(node.clipPath)
            }
            if (bm != null) {
                // BitmapReady draws the returned bitmap; EmptyResult draws nothing.
                when (val r = node.bitmapDrawer.getRenderNode(it, bm)) {
                    is BitmapReady -> {
                        val mat = node.contentMatrix
                        if (mat != null) {
                            it.drawBitmap(r.bitmap, mat, node.paint)
                        } else {
                            // Without a matrix the bitmap is drawn unscaled at the origin.
                            it.drawBitmap(r.bitmap, 0f, 0f, node.paint)
                        }
                    }

                    EmptyResult -> {}
                }
            } else if (drawSVG != null) {
                val mat = node.contentMatrix
                if (mat != null) {
                    // The matrix applies only to the SVG draw; restoreToCount in finally restores
                    // the canvas even if draw throws.
                    val saveCount = it.save()
                    it.concat(mat)
                    try {
                        drawSVG.draw(it)
                    } finally {
                        it.restoreToCount(saveCount)
                    }
                } else {
                    drawSVG.draw(it)
                }
            }
        }
    }

    private fun updateContentMatrix(node: AnimatedImageView, mode: Int, flags: Int) {
        // flags 的第 1 位表示使用默认模式 0
        val mode: Int = if ((flags and 1) != 0) {
            0
        } else {
            mode
        }
        val scale = HostEngine.scale
        val cw = node.getInnerWidth()
        val ch = node.getInnerHeight()
        // Bitmap size wins over drawable bounds; if neither gives a positive size, the matrix is
        // cleared.
        val imageWidth = node.bitmap?.width ?: node.fallbackDrawable?.bounds?.width() ?: 0
        val imageHeight = node.bitmap?.height ?: node.fallbackDrawable?.bounds?.height() ?: 0
        if (imageWidth <= 0 || imageHeight <= 0 || cw <= 0 || ch <= 0) {
            // 图片或容器尺寸无效时清除内容矩阵
            if (node.contentMatrix != null) {
                node.contentMatrix = null
                node.scheduleUpdate(DirtyFlag.CONTENT)
            }
            return
        }
        val rect = Rect(0, 0, cw, ch)
        val matrix = Matrix()
        // Modes 0, 3, 4 and unknown values use FIT_XY, 1 FIT_CENTER, 2 CENTER_CROP, and 5 to 13 a
        // FocusScaleType with the listed focus fractions and HostEngine.scale.
        val scaleType = when (mode) {
            0 -> ScalingUtils.ScaleType.FIT_XY
            1 -> ScalingUtils.ScaleType.FIT_CENTER
            2 -> ScalingUtils.ScaleType.CENTER_CROP
            3 -> ScalingUtils.ScaleType.FIT_XY
            4 -> ScalingUtils.ScaleType.FIT_XY
            5 -> FocusScaleType(0.5f, 0.0f, scale)
            6 -> FocusScaleType(0.5f, 1.0f, scale)
            7 -> FocusScaleType(0.5f, 0.5f, scale)
            8 -> FocusScaleType(0.0f, 0.5f, scale)
            9 -> FocusScaleType(1.0f, 0.5f, scale)
            10 -> FocusScaleType(0.0f, 0.0f, scale)
            11 -> FocusScaleType(1.0f, 0.0f, scale)
            12 -> FocusScaleType(0.0f, 1.0f, scale)
            13 -> FocusScaleType(1.0f, 1.0f, scale)
            else -> ScalingUtils.ScaleType.FIT_XY
        }
        // Fills matrix to map the image into the inner rect, e.g. FIT_XY with a 50x50 image in a
        // 200x100 box scales x by 4 and y by 2.
        scaleType.getTransform(matrix, rect, imageWidth, imageHeight, 0.5f, 0.5f)
        // The matrix is stored and CONTENT scheduled only when it differs from the current one.
        if (node.contentMatrix != matrix) {
            node.contentMatrix = matrix
            node.scheduleUpdate(DirtyFlag.CONTENT)
        }
    }
}
