/*
 * Implements a node that draws itself straight onto a host view's canvas rather than being a real
 * Android view, holding its own alpha, visibility, padding, transform and background.
 * setLayoutSize positions two display-list holders, one for the background and one for the padded
 * content, and sets their pivots; later size or position changes go through scheduleUpdate, which
 * merges dirty bits and posts one UI-thread pass. draw2 nests transform, alpha and subclass
 * layers, then draws the backdrop blur, background, content node and drawContent in that order.
 * Redraws are requested from realParentView, so most setters do nothing visible until one is set.
 */
package io.dcloud.uniappxv

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.view.View
import android.view.ViewGroup
import io.dcloud.uniappxv.utils.ThreadManager
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.tan

abstract class AbstractViewNode : NativeViewHost, Drawable.Callback, Transformable, BackdropBlurHost {
    val tag: String = javaClass.simpleName

    /**
     * Always kept within 0..1 by setAlpha; draw2 skips drawing entirely at 0.
     */
    private var alpha: Float = 1f

    override fun getAlpha(): Float = alpha

    override fun setAlpha(value: Float) {
            // For example 1.5 is stored as 1 and -0.2 as 0, so setting an out-of-range value twice
            // still returns early the second time.
            val clamped = value.coerceIn(0f, 1f)
            if (alpha == clamped) return
            alpha = clamped
            realParentView?.invalidate()
        }

    var boundsLeft: Int = 0
    var boundsTop: Int = 0
    var boundsRight: Int = 0
    var boundsBottom: Int = 0

    private var zIndex: Int = 0

    var backgroundNode: DisplayListHolder? = null
    private var contentNode: DisplayListHolder? = null
    private var fixed: Boolean = false
    /**
     * Holds the bits scheduleUpdate merges; 8 means a full rebuild and replaces the other bits.
     */
    var dirtyFlags: Int = 0
    private var visibility: Int = View.VISIBLE
    var transformOriginSet: Boolean = false
    private var background: Drawable? = null
    /**
     * Null until a transform is set or getTransformSpec creates a default one.
     */
    @JvmField protected var transformSpec: UniTransformSpec? = null
    var backdropBlur: BackdropBlurDrawer? = null
    @JvmField var skewMatrix: Matrix? = null

    override fun getSkewMatrix(): Matrix? = skewMatrix

    override fun setSkewMatrix(matrix: Matrix?) {
        skewMatrix = matrix
    }

    @JvmField var layoutSize: UniNativeLayout? = null

    override fun getLayoutSize(): UniNativeLayout? = layoutSize

    /**
     * Only the first layout (old == null) positions the holders directly; later layouts defer the
     * work to scheduleUpdate.
     */
    override fun setLayoutSize(value: UniNativeLayout) {
            val old = layoutSize
            layoutSize = value
            if (old == null) {
                val width = value.width
                val height = value.height
                val pivotX: Float
                val pivotY: Float
                // Unless setTransformOrigin ran, the pivot is the centre, e.g. 200x100 gives (100,
                // 50); with 10px padding on each side the content holder then spans (10, 10, 190,
                // 90).
                if (!transformOriginSet) {
                    pivotX = width / 2.0f
                    pivotY = height / 2.0f
                    transformOrigin[0] = pivotX
                    transformOrigin[1] = pivotY
                } else {
                    pivotX = transformOrigin[0]
                    pivotY = transformOrigin[1]
                }
                backgroundNode?.setPosition(0, 0, width, height)
                backgroundNode?.setPivot(pivotX, pivotY)
                contentNode?.setPosition(
                    padding.left,
                    padding.top,
                    width - padding.right,
                    height - padding.bottom,
                )
                contentNode?.setPivot(pivotX, pivotY)
                transformSpec?.let { spec ->
                    if (spec.skewX != 0f || spec.skewY != 0f) {
                        applySkew(spec.skewX, spec.skewY)
                    } else {
                        skewMatrix = null
                    }
                } ?: run { skewMatrix = null }
                if (parentView != null || realParentView != null) {
                    realParentView?.invalidate()
                }
            } else {
                // A size change needs bounds, background and content rebuilt, while a pure move
                // only needs the bounds bit.
                if (old.width != value.width || old.height != value.height) {
                    scheduleUpdate(DirtyFlag.ALL_NODES)
                } else if (old.left != value.left || old.top != value.top) {
                    scheduleUpdate(DirtyFlag.POSITION)
                }
            }
            // Returns only when the new layout equals the old one; a first layout, or any change,
            // reschedules the backdrop blur.
            if (old != null && old == value) return
            backdropBlur?.scheduleUpdate()
        }

    protected val padding =  Rect(0, 0, 0, 0)
    private val transformOrigin = FloatArray(2)
    /**
     * Set while a scheduleUpdate runnable is queued, so several updates in a row post only one
     * runnable.
     */
    private val invalidatePending = AtomicBoolean(false)
    /**
     * Reused by every draw2 call instead of allocating a matrix per frame.
     */
    private val tempMatrix = Matrix()

    override fun draw2(canvas: Canvas) {
        // A BitmapCanvas pass draws nothing for a node that has a backdrop blur.
        if (canvas is BitmapCanvas && backdropBlur != null) {
            return
        }
        layoutSize ?: return
        if (layoutSize!!.height <= 0 || layoutSize!!.width <= 0) {
            return
        }
        if (visibility != View.VISIBLE) return
        // When realParentView is null the comparison is with null, so a node with no real parent
        // never draws.
        if (realParentView?.visibility != View.VISIBLE) return
        if (alpha <= 0f) return
        val spec = transformSpec
        // True only if some field differs from its identity value; an untouched spec costs no save
        // or concat.
        val hasTransform = spec?.let {
            it.translateX != 0f || it.translateY != 0f ||
                    it.scaleX != 1f || it.scaleY != 1f ||
                    it.rotation != 0f || it.rotationX != 0f ||
                    it.rotationY != 0f || it.rotationZ != 0f ||
                    it.skewX != 0f || it.skewY != 0f
        } ?: false
        var transformLayer = -1
        if (hasTransform) {
            transformLayer = canvas.save()
            tempMatrix.reset()
            ViewMatrices.applyTransform(tempMatrix, getTransformSpec(), transformOrigin)
            canvas.concat(tempMatrix)
        }
        val a = alpha
        var alphaLayer = -1
        if (a < 1f) {
            // The alpha becomes a 0..255 layer value, e.g. 0.5 gives 127 after truncation.
            alphaLayer = canvas.saveLayerAlpha(null, (a * 255).toInt())
        }
        // Subclasses may open a further layer; -1, the default, means none was opened.
        val layerId = pushLayer(canvas)
        try {
            backdropBlur?.let {
                it.draw(canvas)
            }
            drawBackground(canvas)
            drawContentNode(canvas)
            drawContent(canvas)
        } finally {
            if (layerId != -1) {
                canvas.restoreToCount(layerId)
            }
            if (alphaLayer != -1) {
                canvas.restoreToCount(alphaLayer)
            }
            if (transformLayer != -1) {
                canvas.restoreToCount(transformLayer)
            }
        }
    }

    fun drawBackground(canvas: Canvas) {
        // With no background drawable nothing is drawn and no holder is created.
        background ?: return
        var backgroundNode = backgroundNode
        if (backgroundNode == null) {
            backgroundNode = DisplayListHolder("backgroundNode")
            this.backgroundNode = backgroundNode
            layoutSize?.let {
                backgroundNode.setPosition(0, 0, it.width, it.height)
            }
            backgroundNode.setPivot(transformOrigin[0], transformOrigin[1])
        }
        // The holder is given updateBackground as its lambda, which records the drawable into it.
        backgroundNode.draw(canvas) {
            updateBackground()
        }
    }

    /**
     * Dropping the background callback keeps the drawable from calling back into this node after
     * it is destroyed.
     */
    override fun destroy() {
        invalidateBlur()
        parentView = null
        realParentView = null
        background?.let {
            it.callback = null
        }
        backgroundNode?.clear()
        contentNode?.clear()
        backgroundNode = null
        contentNode = null
        transformSpec = null
    }

    override fun getAndroidView(): ViewGroup? {
        return null
    }

    open fun drawContent(canvas: Canvas) {
    }

    open fun drawContentNode(canvas: Canvas) {
        // Same pattern as drawBackground: the content holder is created on demand and given
        // updateContent, which subclasses implement, as its lambda.
        getContentNode().draw(canvas) {
            updateContent()
        }
    }

    abstract fun updateContent()

    override fun isRealNativeView(): Boolean = false

    override fun release() {
        realParentView?.invalidate()
    }

    /**
     * Creates the holder on first use and places it inside the padding so content is drawn in the
     * padded area.
     */
    fun getContentNode(): DisplayListHolder {
        var contentNode = contentNode
        if (contentNode == null) {
            contentNode = DisplayListHolder("contentNode")
            this.contentNode = contentNode
            layoutSize?.let {
                contentNode.setPosition(padding.left, padding.top, it.width - padding.right, it.height - padding.bottom)
            }
            contentNode.setPivot(transformOrigin[0], transformOrigin[1])
        }
        return contentNode
    }

    override fun getBackdropCaptureTarget(): View? {
        return getHostView()?.let {
            ViewHierarchyUtils.findHostView(it)
        }
    }

    override fun getTransformSpec(): UniTransformSpec {
        var spec = transformSpec
        if (spec == null) {
            spec = UniTransformSpec()
            transformSpec = spec
        }
        return spec
    }

    override fun getTransform(): UniTransformSpec {
        return getTransformSpec()
    }

    override fun getTransformOrigin(): FloatArray {
        // Returns a copy, so callers cannot change the pivot without going through
        // setTransformOrigin.
        return transformOrigin.copyOf()
    }

    override fun getVisibility(): Int {
        // Reports GONE when either this node or its real parent is not VISIBLE, or when there is
        // no real parent at all.
        return if (visibility == View.VISIBLE && realParentView?.visibility == View.VISIBLE) View.VISIBLE else View.GONE
    }

    override fun getZIndex(): Int {
        return zIndex
    }

    override fun isAttached(): Boolean {
        return fixed
    }

    override fun invalidate() {
        realParentView?.invalidate()
    }

    override fun invalidateDrawable(drawable: Drawable) {
        // Any change reported by the drawable discards the recorded background so the next draw
        // records it again.
        backgroundNode?.clear()
        layoutSize ?: return
        realParentView?.invalidate()
    }

    fun getInnerWidth(): Int {
        val padWidth = padding.left + padding.right
        val width = layoutSize?.width ?: 0
        // Never negative: width 100 with padding 30 + 80 gives 0, not -10.
        return if (width > padWidth) width - padWidth else 0
    }

    override fun scheduleDrawable(who: Drawable, what: Runnable, `when`: Long) {

    }

    override fun unscheduleDrawable(who: Drawable, what: Runnable) {

    }

    /**
     * Prefers the direct real parent, otherwise walks up the parentView chain until a node is a
     * real native view or has its own real parent.
     */
    fun getHostView(): ViewGroup? {
        realParentView?.let {
            return it
        }
        var parentView = parentView
        while (parentView != null) {
            if (parentView.isRealNativeView()) {
                return parentView.getAndroidView() as? ViewGroup
            }
            val realParent = parentView.realParentView
            if (realParent != null) return realParent
            parentView = parentView.parentView
        }
        return null
    }

    override fun invalidateBlur() {
        backdropBlur?.apply {
            released = true
            blurRadius = 0f
            release()
        }
        backdropBlur = null
    }

    /**
     * A centred origin follows the new size unless one was set explicitly; the skew matrix is
     * rebuilt because it bakes in the pivot.
     */
    fun updateTransformOrigin() {
        layoutSize?.let {
            if (!transformOriginSet) {
                transformOrigin[0] = it.width / 2.0f
                transformOrigin[1] = it.height / 2.0f
            }
        }
        backgroundNode?.setPivot(transformOrigin[0], transformOrigin[1])
        contentNode?.setPivot(transformOrigin[0], transformOrigin[1])
        val spec = transformSpec
        applySkew(spec?.skewX ?: 0f, spec?.skewY ?: 0f)
    }

    fun updateBackground() {
        val background = background
        if (background == null) {
            backgroundNode?.apply {
                clear()
            }
            return
        }
        val layoutSize = layoutSize ?: return
        val width = layoutSize.width
        val height = layoutSize.height

        var backgroundNode = backgroundNode
        if (backgroundNode == null) {
            backgroundNode = DisplayListHolder("backgroundNode")
            this.backgroundNode = backgroundNode
            this.layoutSize?.let {
                backgroundNode.setPosition(0, 0, it.width, it.height)
            }
            backgroundNode.setPivot(transformOrigin[0], transformOrigin[1])
        }
        // The drawable is sized to the full layout, not the padded area, before it is drawn into
        // the holder.
        backgroundNode.record {
            background.apply {
                setBounds(0, 0, width, height)
                draw(it)
            }
        }
    }

    /**
     * Re-applies padding to the content holder and recomputes the pivot and skew for the current
     * size.
     */
    fun updateBounds() {
        val layoutSize = layoutSize ?: return
        val width = layoutSize.width
        val height = layoutSize.height
        backgroundNode?.setPosition(0, 0, width, height)
        contentNode?.setPosition(padding.left, padding.top, width - padding.right, height - padding.bottom)
        updateTransformOrigin()
    }

    fun getInnerHeight(): Int {
        val padHeight: Int = padding.top + padding.bottom
        var height =  layoutSize?.height ?: 0
        if (height <= padHeight) {
            return 0;
        }
        height -= padHeight
        return height;
    }

    // Dirty bits: 1 = bounds, 2 = background, 4 = content, 8 = everything.
    fun scheduleUpdate(flag: DirtyFlag) {
        // A pending full rebuild already covers every part, and an already-set bit needs no second
        // runnable.
        if ((dirtyFlags and 8) != 0) return
        if ((dirtyFlags and flag.bitMask) != 0) return
        // For example dirtyFlags 1 plus a flag with bit 4 gives 5, and the later pass runs
        // updateBounds and updateContent once each.
        dirtyFlags = if (flag == DirtyFlag.ALL_NODES) {
            8
        } else {
            dirtyFlags or flag.bitMask
        }

        if (invalidatePending.compareAndSet(false, true)) {
            ThreadManager.runOnUI {
                // Cleared before the work runs, so a scheduleUpdate made during the pass posts a
                // fresh runnable rather than being lost.
                invalidatePending.set(false)
                val mask = dirtyFlags
                if (mask == 0) return@runOnUI
                // A full rebuild runs all three updates in order, since background and content
                // depend on the bounds just set.
                if ((mask and 8) != 0) {
                    updateBounds()
                    updateBackground()
                    updateContent()
                    dirtyFlags = 0
                    realParentView?.let {
                        it.invalidate()
                        return@runOnUI
                    }
                } else {
                    var invalidateRequired = false
                    if ((mask and 1) != 0) {
                        updateBounds()
                        invalidateRequired = true
                    }
                    if ((dirtyFlags and 2) != 0) {
                        updateBackground()
                        invalidateRequired = true
                    }
                    if ((dirtyFlags and 4) != 0) {
                        updateContent()
                        invalidateRequired = true
                    }
                    dirtyFlags = 0
                    if (invalidateRequired) {
                        realParentView?.invalidate()
                    }
                }
            }
        }
    }

    override fun reset2() {
        backdropBlur?.refresh()
    }

    override fun addChildView(child: View, index: Int) {
        // Only an insertion at index 0 forces a full rebuild; other indexes are ignored here.
        if (index == 0) {
            scheduleUpdate(DirtyFlag.ALL_NODES)
        }
    }

    override fun setScrollOffset(y: Int) {
        // A scroll back to 0 forces a full rebuild; other offsets change nothing here.
        if (y == 0) {
            scheduleUpdate(DirtyFlag.ALL_NODES)
        }
    }

    /**
     * The result is the node's own matrix when the host is the found view, otherwise the
     * host-to-ancestor transform followed by the node's matrix; false means at least one view is
     * missing or detached.
     */
    override fun applyMatrix(matrix: Matrix): Boolean {
        val targetView = getHostView() ?: return false
        if (!targetView.isAttachedToWindow) return false
        val svgView = ViewHierarchyUtils.findHostView(targetView) ?: return false
        if (!svgView.isAttachedToWindow) return false
        val viewMatrix = ViewMatrices.buildViewMatrix(this)
        if (svgView === targetView) {
            matrix.set(viewMatrix)
            return true
        }
        val tmp = Matrix()
        tmp.reset()
        if (!ViewMatrixUtils.transformToAncestor(targetView, svgView, tmp)) return false
        matrix.setConcat(tmp, viewMatrix)
        return true
    }

    fun getBlurDrawable(): RoundedBorderDrawable? {
        // A LayerDrawable is searched only when it has more than one layer, and its first
        // RoundedBorderDrawable wins; a single-layer LayerDrawable yields null.
        when (background) {
            is RoundedBorderDrawable -> return background as RoundedBorderDrawable;
            is LayerDrawable -> {
                val layerDrawable = background as LayerDrawable
                if (layerDrawable.numberOfLayers > 1) {
                    val count = layerDrawable.numberOfLayers
                    for (i in 0..< count) {
                        val drawable = layerDrawable.getDrawable(i)
                        if (drawable is RoundedBorderDrawable) {
                            return drawable
                        }
                    }
                }
            }
        }
        return null;
    }

    override fun applyColorValues(values: FloatArray): Boolean {
        val drawable = getBlurDrawable()
        if (drawable == null) {
            // With no matching drawable the array is zero-filled, so callers still get defined
            // values alongside false.
            values.fill(0f)
            return false
        }
        return drawable.fillRadii(values)
    }

    /**
     * boundsRight and boundsBottom are insets from the right and bottom edges: width 300 with left
     * 20 and right 50 gives a rect from 20 to 250.
     */
    override fun clipToRect(rect: RectF): Boolean {
        val layout = layoutSize ?: return false
        val right = layout.width - boundsRight
        val bottom = layout.height - boundsBottom
        rect.set(boundsLeft.toFloat(), boundsTop.toFloat(), right.toFloat(), bottom.toFloat())
        return right > boundsLeft && bottom > boundsTop
    }

    override fun detach() {
        backdropBlur?.let {
            it.release()
        }
    }

    override fun post2(action: Runnable) {
        getHostView()?.removeCallbacks(action)
    }

    override fun setVisibility(visibility: Int) {
        if (this.visibility == visibility) return
        this.visibility = visibility
        realParentView?.invalidate();
    }

    override fun setPadding(padLeft: Int, padTop: Int, padRight: Int, padBottom: Int) {
        // Rebuilding and invalidating only on an actual change keeps repeated identical calls
        // cheap.
        if (padding.left != padLeft || padding.top != padTop || padding.right != padRight || padding.bottom != padBottom) {
            padding.set(padLeft, padTop, padRight, padBottom)
            updateBounds()
            layoutSize?.let {
                realParentView?.invalidate()
            }
        }
    }

    override fun setTransformOrigin(value: FloatArray) {
        // Missing entries become 0, so an empty array moves the pivot to the top-left corner, and
        // the origin stays marked as explicit from then on.
        this.transformOrigin[0] = if (value.size > 0) value[0] else 0f
        this.transformOrigin[1] = if (1 < value.size) value[1] else 0f
        transformOriginSet = true
        updateTransformOrigin()
        backdropBlur?.scheduleUpdate()
        realParentView?.invalidate();
    }

    override fun setTransform(transform: UniTransformSpec) {
        transformSpec = transform
        applySkew(transform.skewX, transform.skewY)
        backdropBlur?.scheduleUpdate()
        realParentView?.invalidate();
    }

    /**
     * Unlike setTransform, this neither rebuilds the skew matrix nor requests a redraw.
     */
    override fun setTransformSpec(spec: UniTransformSpec) {
        transformSpec = spec
    }

    override fun setZIndex(zIndex: Int) {
        if (this.zIndex == zIndex) return
        this.zIndex = zIndex
        // The parent is asked to clear its render state because drawing order depends on z-index.
        parentView?.clearRenderState()
        realParentView?.invalidate()
    }

    override fun setBackground(drawable: Drawable?) {
        val oldDrawable = this.background
        if (drawable === oldDrawable) return
        oldDrawable?.let {
            it.callback = null
        }
        this.background = drawable
        // This node becomes the callback of the new drawable and stops being the callback of the
        // old one, so invalidateDrawable only hears from the current background.
        drawable?.callback = this
        backgroundNode?.clear()
        layoutSize?.let {
            realParentView?.invalidate()
        }
    }

    override fun setBackdropBlurRadius(radius: Float) {
        // Zero or a negative radius discards the blur drawer entirely rather than keeping one with
        // radius 0.
        if (radius <= 0f) {
            invalidateBlur()
            realParentView?.invalidate()
        } else {
            var blur = backdropBlur
            if (blur == null) {
                blur = BackdropBlurDrawer(this)
                backdropBlur = blur
            }
            val nextRadius = radius.coerceAtLeast(0f)
            // Work is done only when the radius changes or the drawer was released, which also
            // revives a drawer after release.
            if (blur.blurRadius != nextRadius || blur.released) {
                blur.blurRadius = nextRadius
                if (nextRadius == 0f) {
                    blur.release()
                    (blur.host as BackdropBlurHost).release()
                } else {
                    blur.released = false
                    val target = (blur.host as BackdropBlurHost).getBackdropCaptureTarget()
                    // Listeners move to the current capture target when it differs from the stored
                    // one; otherwise they are attached again to the same view.
                    if (blur.targetView === target) {
                        blur.attachListeners()
                    } else {
                        blur.detachListeners()
                        blur.targetView = target
                        blur.attachListeners()
                    }
                    blur.scheduleUpdate()
                }
            }
            // When the host is attached to a window the blur is refreshed immediately as well.
            if (isCapturing()) {
                blur.refresh()
            }
        }
    }

    override fun setCaptureBounds(left: Int, top: Int, right: Int, bottom: Int) {
        // Changing any of the four values reschedules the blur; identical values do nothing.
        if (boundsLeft != left || boundsTop != top || boundsRight != right || boundsBottom != bottom) {
            boundsLeft = left
            boundsTop = top
            boundsRight = right
            boundsBottom = bottom
            backdropBlur?.scheduleUpdate()
        }
    }

    override fun isCapturing(): Boolean {
        return getHostView()?.let {
            it.isAttachedToWindow
        } ?: false
    }

    override fun setFixed(fixed: Boolean) {
        this.fixed = fixed
    }

    /**
     * Angles are in degrees and become tangents, e.g. 45 gives 1, so a point 10px below the pivot
     * moves 10px along x.
     */
    fun applySkew(skewX: Float, skewY: Float) {
        if (skewX == 0f && skewY == 0f) {
            skewMatrix = null
            return
        }
        if (skewMatrix == null) {
            skewMatrix = Matrix()
        }
        val pivotX = transformOrigin[0]
        val pivotY = transformOrigin[1]
        // Translate to the pivot, skew, then translate back, so the pivot point itself stays
        // fixed.
        skewMatrix?.apply {
            reset()
            preTranslate(-pivotX, -pivotY)
            val skewXVal = tan(Math.toRadians(skewX.toDouble())).toFloat()
            val skewYVal = tan(Math.toRadians(skewY.toDouble())).toFloat()
            postSkew(skewXVal, skewYVal)
            postTranslate(pivotX, pivotY)
        }
    }

    override fun postOnDraw(action: Runnable): Boolean {
        // Returns false when no host view is found; otherwise the result of View.post.
        val view = getHostView() ?: return false
        return view.post(action)
    }

    /**
     * Subclasses override this to open an extra canvas layer and return its save count for draw2
     * to restore.
     */
    open fun pushLayer(canvas: Canvas): Int {
        return -1
    }
}
