/*
 * Captures whatever lies behind a host view into a downscaled bitmap, blurs it, and paints the
 * result clipped to the host's bounds. Capture happens in onPreDraw of the capture target's view
 * tree, but only when the target is dirty or a scroll or queued update has set scrollPending.
 * refresh and scheduleUpdate queue that work, and a generation counter turns queued actions into
 * no-ops after release. On API 31 and later the sharp snapshot is recorded into a RenderNode with
 * a blur RenderEffect, plus a CPU blur built on demand for software canvases; older APIs blur the
 * snapshot in place. draw paints nothing until a capture has set blurReady.
 */
package io.dcloud.uniappxv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.RenderEffect
import android.graphics.RenderNode
import android.graphics.Shader
import android.os.Build
import android.view.View
import android.view.ViewTreeObserver
import androidx.annotation.RequiresApi
import io.dcloud.uniappxv.ui.backdrop.NativeBackdropBlur
import io.dcloud.uniappxv.utils.ThreadManager
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * BackdropBlur 的具体采样与绘制逻辑。
 */
class BackdropBlurDrawer(val host: BackdropBlurHost) :
    ViewTreeObserver.OnPreDrawListener, ViewTreeObserver.OnScrollChangedListener {

    /**
     * Radius in the host's units before downscaling; zero or less disables capture, scheduling and
     * drawing.
     */
    var blurRadius: Float = 0f

    /**
     * View whose tree is observed and captured; refresh and onPreDraw replace it with
     * host.backdropCaptureTarget and move the listeners along.
     */
    var targetView: View? = null
    /**
     * Filled by host.clipToRect in the coordinates draw paints into; the snapshot covers this area
     * at one sixth resolution.
     */
    private val targetBounds = RectF()
    private val clipBounds = RectF()
    private val clipPath = Path()
    /**
     * Eight values, an x and y radius per corner as Path.addRoundRect expects, filled by
     * host.applyColorValues.
     */
    private val cornerRadii = FloatArray(8)

    /**
     * Downscaled capture: blurred in place on older APIs, kept sharp on API 31+ where it feeds
     * renderNode.
     */
    private var snapshot: Bitmap? = null
    private var snapshotCanvas: BitmapCanvas? = null
    private val screenMatrix = Matrix()
    private val inverseScreenMatrix = Matrix()
    private val translateMatrix = Matrix()
    private val scaleMatrix = Matrix()
    private val concatMatrix = Matrix()
    private val snapshotMatrix = Matrix()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    private var blurHelper: BackdropBlur? = null
    private var renderNode: RenderNode? = null
    private var blurredBitmap: Bitmap? = null
    private var blurredCanvas: Canvas? = null
    /**
     * Rounded radius, at least 1, for the CPU blur; set on each API 31+ capture.
     */
    private var blurRadiusPx: Int = 1
    /**
     * True when the latest capture has not yet been blurred for software canvases; cleared after
     * one attempt.
     */
    private var needsSoftwareBlur = false
    private var softBlurValid = false
    /**
     * Marks that the snapshot was drawn into renderNode, so recycling it must be delayed.
     */
    private var hasRenderEffect = false

    /**
     * An update action is queued; onPreDraw skips capture until it runs or posting fails.
     */
    private var updatePending = false
    /**
     * Forces the next onPreDraw to capture even when the target view is not dirty.
     */
    var scrollPending = false
    private var pendingTask: Runnable? = null
    /**
     * Bumped by release so actions queued earlier see a mismatch and do nothing.
     */
    private var generation = 0
    var released = false
    private var listenersAttached = false
    /**
     * Gate for draw; cleared whenever a capture step fails or a new snapshot is allocated.
     */
    private var blurReady = false

    /**
     * Re-resolves the capture target, moving listeners if it changed, then queues an update;
     * ignored while disabled or released.
     */
    fun refresh() {
        if (blurRadius <= 0f || released) return
        val captureTarget = host.backdropCaptureTarget
        if (targetView == captureTarget) {
            attachListeners()
        } else {
            detachListeners()
            targetView = captureTarget
            attachListeners()
        }
        scheduleUpdate()
    }

    fun attachListeners() {
        val target = targetView
        // The flag prevents double registration, and nothing is registered while the host is not
        // capturing.
        if (target != null && !listenersAttached && host.isCapturing()) {
            target.viewTreeObserver.addOnPreDrawListener(this)
            target.viewTreeObserver.addOnScrollChangedListener(this)
            if (target is ZOrderedContainerView) {
                target.backdropCaptureCoordinator.items.add(this)
            }
            listenersAttached = true
        }
    }

    fun release() {
        // Bumping generation first turns any queued update action into a no-op before the rest is
        // torn down.
        generation++
        pendingTask?.let { host.post2(it) }
        pendingTask = null
        detachListeners()
        targetView = null
        snapshotCanvas = null

        blurHelper?.release()
        blurHelper = null

        releaseBlurBitmap()
        releaseSnapshot()
        updatePending = false
        scrollPending = false
        blurReady = false
    }

    fun detachListeners() {
        val target = targetView
        // Observer removal is skipped once the tree observer is dead, but coordinator removal and
        // the flag reset still run so a later attach can register again.
        if (listenersAttached && target != null && target.viewTreeObserver.isAlive) {
            target.viewTreeObserver.removeOnPreDrawListener(this)
            target.viewTreeObserver.removeOnScrollChangedListener(this)
        }
        if (target is ZOrderedContainerView) {
            target.backdropCaptureCoordinator.items.remove(this)
        }
        listenersAttached = false
    }

    private fun releaseSnapshot() {
        // Old values are read before the fields are cleared so recycling uses the matching
        // deferral.
        val currentSnapshot = snapshot
        val hadRenderEffect = hasRenderEffect
        snapshot = null
        renderNode?.discardDisplayList()
        renderNode = null
        hasRenderEffect = false
        recycleSnapshot(currentSnapshot, hadRenderEffect)
    }

    private fun releaseBlurBitmap() {
        blurredCanvas = null
        blurredBitmap?.takeIf { !it.isRecycled }?.recycle()
        blurredBitmap = null
        needsSoftwareBlur = false
        softBlurValid = false
    }

    /**
     * Keeps one action outstanding; it acts only if it is still pendingTask and generation is
     * unchanged, then sets scrollPending and calls host.release so the next onPreDraw captures. A
     * false from host.postOnDraw rolls the pending state back so a later call can retry.
     */
    fun scheduleUpdate() {
        if (updatePending || released || blurRadius <= 0f) return
        updatePending = true
        val expectedGeneration = generation
        lateinit var action: Runnable
        action = Runnable {
            if (pendingTask === action && expectedGeneration == generation) {
                pendingTask = null
                updatePending = false
                if (!released && blurRadius > 0f && host.isCapturing()) {
                    scrollPending = true
                    host.release()
                }
            }
        }
        pendingTask = action
        if (!host.postOnDraw(action)) {
            pendingTask = null
            updatePending = false
        }
    }

    /**
     * Always returns true so the frame is drawn; capturing is a side effect.
     */
    override fun onPreDraw(): Boolean {
        val target = targetView
        // The dirty state is reported to the coordinator before any early return.
        if (target?.isDirty == true && target is ZOrderedContainerView) {
            target.backdropCaptureCoordinator.markDirty()
        }
        if (updatePending || target == null || (!scrollPending && !target.isDirty)) return true
        // Cleared before the checks below, so a capture that bails out is not retried until the
        // next scroll or dirty frame.
        scrollPending = false
        if (released || blurRadius <= 0f || !host.isCapturing()) return true
        val captureTarget = host.backdropCaptureTarget
        if (targetView == captureTarget) {
            attachListeners()
        } else {
            detachListeners()
            targetView = captureTarget
            attachListeners()
        }
        val renderTarget = targetView ?: return true
        // These bail-outs keep the previous snapshot and blurReady unchanged.
        if (!host.clipToRect(targetBounds)) return true
        if (!host.applyMatrix(screenMatrix)) return true
        if (!screenMatrix.invert(inverseScreenMatrix)) return true
        val width = targetBounds.width()
        val height = targetBounds.height()
        if (width <= 0f || height <= 0f) return true
        // 以 1/SCALE_FACTOR 的分辨率采样
        val sampledWidth = ceil(width / SCALE_FACTOR).toInt().coerceAtLeast(1)
        val sampledHeight = ceil(height / SCALE_FACTOR).toInt().coerceAtLeast(1)
        // Long math avoids Int overflow; a square sampled 1024 by 1024, about 6144 by 6144 at full
        // size, is the largest allowed, and beyond it nothing is drawn.
        if (sampledWidth.toLong() * sampledHeight.toLong() > MAX_SNAPSHOT_AREA) {
            blurReady = false
            renderNode?.discardDisplayList()
            return true
        }
        val currentSnapshot = snapshot
        if (currentSnapshot == null ||
            currentSnapshot.width != sampledWidth ||
            currentSnapshot.height != sampledHeight ||
            currentSnapshot.isRecycled
        ) {
            // On a size change the old snapshot, display list and CPU blur bitmap all go, since
            // they match the old size.
            val hadRenderEffect = hasRenderEffect
            renderNode?.discardDisplayList()
            hasRenderEffect = false
            recycleSnapshot(currentSnapshot, hadRenderEffect)
            releaseBlurBitmap()
            snapshot = try {
                Bitmap.createBitmap(sampledWidth, sampledHeight, Bitmap.Config.ARGB_8888)
            } catch (_: OutOfMemoryError) {
                null
            }
            // Allocation failure keeps drawing off until a later capture succeeds.
            if (snapshot == null) {
                blurReady = false
                renderNode?.discardDisplayList()
                return true
            }
            snapshotCanvas = BitmapCanvas(snapshot!!)
            blurReady = false
        }
        val snapshotBitmap = snapshot ?: return true
        // Points are mapped by inverseScreenMatrix, shifted so the top-left of targetBounds
        // becomes the origin, then scaled by 1/6, landing the target's drawing on the sampled
        // bitmap.
        translateMatrix.setTranslate(-targetBounds.left, -targetBounds.top)
        concatMatrix.setConcat(translateMatrix, inverseScreenMatrix)
        scaleMatrix.setScale(1f / SCALE_FACTOR, 1f / SCALE_FACTOR)
        snapshotMatrix.setConcat(scaleMatrix, concatMatrix)

        val canvas = snapshotCanvas
        if (canvas == null) {
            blurReady = false
            renderNode?.discardDisplayList()
            return true
        }
        // 向上查找所在页面的背景色作为底色
        val capturedScrim = run {
            // Falls back to transparent when no ZOrderedContainerView is above; erasing with it
            // also wipes the previous capture.
            var current: View? = renderTarget
            while (current != null) {
                if (current is ZOrderedContainerView) return@run current.page.backgroundColor
                current = current.parent as? View
            }
            Color.TRANSPARENT
        }
        snapshotBitmap.eraseColor(capturedScrim)
        val saveCount = canvas.save()
        // restoreToCount in finally keeps this frame's matrix off the reused snapshotCanvas; a
        // RuntimeException while drawing turns the blur off.
        val renderSucceeded = try {
            canvas.concat(snapshotMatrix)
            renderTarget.draw(canvas)
            true
        } catch (_: RuntimeException) {
            false
        } finally {
            canvas.restoreToCount(saveCount)
        }
        if (!renderSucceeded) {
            blurReady = false
            renderNode?.discardDisplayList()
            return true
        }
        // Radius in sampled pixels: blurRadius 30 gives 5, while blurRadius 1 gives 0.17 and is
        // raised to 0.5.
        val normalizedBlurRadius = normalizeBlurRadiusForSnapshot().coerceIn(0.5f, 256f)
        blurReady = try {
            // The blur is left to the RenderNode; the flags make the next software-canvas draw
            // build a CPU blur with blurRadiusPx.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                applyRenderEffect(snapshotBitmap, normalizedBlurRadius)
                blurRadiusPx = normalizedBlurRadius.roundToInt().coerceAtLeast(1)
                needsSoftwareBlur = true
                softBlurValid = false
                true
            } else {
                blurSnapshot(renderTarget, snapshotBitmap, normalizedBlurRadius)
            }
        } catch (_: RuntimeException) {
            false
        } catch (_: LinkageError) {
            false
        }
        return true
    }

    override fun onScrollChanged() {
        // Only marks the need to capture and calls host.release; the capture itself happens in
        // onPreDraw.
        if (released || blurRadius <= 0f || !host.isCapturing()) return
        scrollPending = true
        host.release()
    }

    /**
     * Paints the last capture, clipped to targetBounds with optional rounded corners, inside save
     * and restoreToCount so the clip and transform stay local.
     */
    fun draw(canvas: Canvas) {
        val currentSnapshot = snapshot ?: return
        if (!blurReady || blurRadius <= 0f || currentSnapshot.isRecycled) return
        if (!host.clipToRect(targetBounds)) return
        val width = targetBounds.width()
        val height = targetBounds.height()
        if (width <= 0f || height <= 0f) return

        val saveCount = canvas.save()
        clipBounds.set(targetBounds)
        if (host.applyColorValues(cornerRadii)) {
            clipPath.reset()
            clipPath.addRoundRect(clipBounds, cornerRadii, Path.Direction.CW)
            canvas.clipPath(clipPath)
        } else {
            canvas.clipRect(clipBounds)
        }
        canvas.translate(targetBounds.left, targetBounds.top)
        // Scales the sampled bitmap back up, e.g. 1080 / 180 = 6 horizontally, so it covers the
        // whole area.
        canvas.scale(width / currentSnapshot.width, height / currentSnapshot.height)

        val node = renderNode
        // Hardware canvases draw the node with its blur effect; software canvases use the CPU blur
        // and draw nothing if it failed. Without a display list the snapshot is drawn directly,
        // which on older APIs is already blurred.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && node != null && node.hasDisplayList()) {
            if (canvas.isHardwareAccelerated) {
                canvas.drawRenderNode(node)
            } else {
                val softwareBitmap = getSoftwareBlurSnapshot(currentSnapshot)
                if (softwareBitmap != null) {
                    canvas.drawBitmap(softwareBitmap, 0f, 0f, paint)
                }
            }
        } else {
            canvas.drawBitmap(currentSnapshot, 0f, 0f, paint)
        }
        canvas.restoreToCount(saveCount)
    }

    private fun normalizeBlurRadiusForSnapshot(): Float {
        return blurRadius / SCALE_FACTOR
    }

    @RequiresApi(Build.VERSION_CODES.S)
    private fun applyRenderEffect(bitmap: Bitmap, radius: Float) {
        // Reuses one node and re-records the sharp snapshot on each capture; CLAMP extends the
        // edge pixels past the bitmap bounds for the blur.
        val node = renderNode ?: RenderNode("BackdropBlur").also { renderNode = it }
        node.setPosition(0, 0, bitmap.width, bitmap.height)
        node.setRenderEffect(RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.CLAMP))
        val recordingCanvas = node.beginRecording()
        recordingCanvas.drawBitmap(bitmap, 0f, 0f, paint)
        node.endRecording()
        hasRenderEffect = true
    }

    /**
     * Runs the CPU blur at most once per capture: while needsSoftwareBlur is false it returns the
     * cached bitmap if the last attempt succeeded, else null. Otherwise it copies the snapshot
     * into a same-sized blurredBitmap and blurs that natively.
     */
    private fun getSoftwareBlurSnapshot(sourceSnapshot: Bitmap): Bitmap? {
        if (!needsSoftwareBlur) {
            return if (blurredBitmap != null && softBlurValid) blurredBitmap else null
        }
        val width = sourceSnapshot.width
        val height = sourceSnapshot.height
        var target = blurredBitmap
        if (target == null ||
            target.width != width ||
            target.height != height ||
            target.isRecycled ||
            blurredCanvas == null
        ) {
            releaseBlurBitmap()
            target = try {
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            } catch (_: OutOfMemoryError) {
                needsSoftwareBlur = false
                softBlurValid = false
                return null
            }
            blurredBitmap = target
            blurredCanvas = Canvas(target)
        }
        val outputBitmap = blurredBitmap ?: return null
        val softwareCanvas = blurredCanvas ?: return null
        // The copy is blurred, so the snapshot itself stays sharp.
        outputBitmap.eraseColor(Color.TRANSPARENT)
        softwareCanvas.drawBitmap(sourceSnapshot, 0f, 0f, paint)
        softBlurValid = try {
            NativeBackdropBlur.blur(outputBitmap, 3, blurRadiusPx)
        } catch (_: RuntimeException) {
            false
        } catch (_: LinkageError) {
            false
        }
        needsSoftwareBlur = false
        return if (softBlurValid) outputBitmap else null
    }

    /**
     * Radii up to 25 go first to BackdropBlur, created once with a callback that calls
     * scheduleUpdate, with the native blur as fallback; larger radii go straight to native, e.g.
     * 33.3 rounds to 33.
     */
    private fun blurSnapshot(
        view: View,
        bitmap: Bitmap,
        radius: Float
    ): Boolean {
        return if (radius > 0f && radius <= 25f) {
            val blur = blurHelper ?: BackdropBlur(view.context) { scheduleUpdate() }
                .also { blurHelper = it }
            val blurred = blur.blurBitmap(bitmap, radius)
            if (blurred) {
                true
            } else {
                NativeBackdropBlur.blur(bitmap, 3, radius.roundToInt().coerceAtLeast(1))
            }
        } else {
            NativeBackdropBlur.blur(bitmap, 3, radius.roundToInt().coerceAtLeast(1))
        }
    }

    companion object {
        /**
         * Snapshots use one sixth of the target size per dimension, and blur radii are divided by
         * the same factor.
         */
        private const val SCALE_FACTOR = 6f
        /**
         * Cap on sampled pixels, 1,048,576, checked before a snapshot is allocated.
         */
        private const val MAX_SNAPSHOT_AREA: Long = 1024L * 1024

        // 用过 RenderEffect 的位图延迟 50ms 回收
        private fun recycleSnapshot(bitmap: Bitmap?, deferred: Boolean) {
            if (bitmap != null && !bitmap.isRecycled) {
                if (deferred) {
                    ThreadManager.runOnUIDelayed({
                        // Checked again when the delayed task runs, since the bitmap may have been
                        // recycled in the meantime.
                        if (!bitmap.isRecycled) {
                            bitmap.recycle()
                        }
                    }, 50L)
                } else {
                    bitmap.recycle()
                }
            }
        }
    }
}
