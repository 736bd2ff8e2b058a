/*
 * Shows an image through a Fresco drawee view that also acts as a native view host for a node
 * tree. setSource resolves the URL through the app's URI rewriter and hands it to the app's bitmap
 * loader with the content size and a lazy flag; an empty URL clears the image. setLayoutSize
 * places the view from a frame computed outside it, and onMeasure and setPadding reuse that frame.
 * A size change triggers recycle, which copies corner radii from a rounded border background into
 * Fresco's rounding parameters. The display mode maps to a Fresco scale type, and an optional skew
 * matrix is applied before drawing.
 */
package io.dcloud.uniappxv

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.GenericDraweeView

internal class UniImageView(context: Context, nativeView: ImageHost) : GenericDraweeView(
    context, GenericDraweeHierarchyBuilder(context.resources)
        .setFadeDuration(0).build()
), Transformable, ImageNativeViewHost, NativeViewHost {
    /**
     * Bumped on each setSource call; the value at request time goes to the result handler along
     * with the URL.
     */
    var imageVersion = 0L
    override fun setSource(url: String) {
        imageVersion++
        currentSrc?.let {
            // With reloadOnSourceChange set, switching to a different URL first drops the existing
            // controller.
            if (it != url && controller != null) {
                if (mNativeView.runtimeContext.reloadOnSourceChange) {
                    controller = null
                }
            }
        }
        currentSrc = url
        if(url.isEmpty()){
            controller = null
            setImageDrawable(null)
            invalidate()
            return
        }
        val appRuntime = mNativeView.runtimeContext.app
        val resolvedUrl = appRuntime.uriRewriter.resolveUri(Uri.parse(url)).toString()
        // The requested size is the layout frame minus padding, or 0 by 0 when no frame has been
        // set yet.
        var actualWidth = 0
        var actualHeight = 0
        val paddingWidth = paddingRight + paddingLeft
        val paddingHeight = paddingBottom + paddingTop
        layoutSize?.let {
            actualWidth = it.width - paddingWidth
            actualHeight = it.height - paddingHeight
        }
        val version = imageVersion
        // Lazy loading is requested only when lazyLoad is on and the view is not VISIBLE.
        appRuntime.bitmapLoader.setImage(resolvedUrl, this, actualWidth, actualHeight, ImageLoadResultHandler(this, version, url, appRuntime), lazyLoad && visibility != VISIBLE)
    }

    override fun detach() {
    }

    override fun reset2() {
    }

    override fun draw2(canvas: Canvas) {
    }

    companion object {
        /**
         * Modes 0, 3, 4 and any unknown value stretch to fill, 1 fits and 2 crops. Modes 5 to 13
         * build a FocusScaleType from a horizontal and a vertical fraction plus HostEngine.scale;
         * for example, mode 12 uses 0.0 and 1.0.
         */
        private fun toScaleType(mode: Int): ScalingUtils.ScaleType {
            val scale = HostEngine.scale
            return when (mode) {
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
        }
    }
    private var lazyLoad: Boolean = true
    override fun getLazyLoad(): Boolean = lazyLoad
    override fun setLazyLoad(lazy: Boolean) { lazyLoad = lazy }
    private var fadeShow: Boolean = false
    override fun getFadeShow(): Boolean = fadeShow
    override fun setFadeShow(value: Boolean) {
            fadeShow = value
            // When enabled, Fresco fades new images in over 300 ms; otherwise it shows them at
            // once.
            hierarchy.setFadeDuration(if (value) 300 else 0)
        }

    /**
     * Concatenated onto the canvas in draw before anything else is painted.
     */
    @JvmField var skewMatrix: Matrix? = null
    override fun getSkewMatrix(): Matrix? = skewMatrix
    override fun setSkewMatrix(matrix: Matrix?) { skewMatrix = matrix }

    @JvmField var transformSpec: UniTransformSpec = UniTransformSpec()
    override fun getTransformSpec(): UniTransformSpec = transformSpec
    override fun setTransformSpec(spec: UniTransformSpec) { transformSpec = spec }

    override fun getTransform(): UniTransformSpec = transformSpec
    private var currentSrc: String? = null
    override fun getCurrentSrc(): String? = currentSrc
    private var mode: Int = 0
    override fun getMode(): Int = mode
    override fun setMode(value: Int) {
            mode = value
            hierarchy.setActualImageScaleType(toScaleType(mode))
        }

    var mNativeView: NativeNodeBase = nativeView
    private var parentView: ViewContainer? = null
    override fun getParentView(): ViewContainer? = parentView
    override fun setParentView(parentView: ViewContainer?) { this.parentView = parentView }
    private var realParentView: ViewGroup? = null
    override fun getRealParentView(): ViewGroup? = realParentView
    override fun setRealParentView(realParentView: ViewGroup?) { this.realParentView = realParentView }

    /**
     * Reports the fixed flag from setFixed, not window attachment.
     */
    override fun isAttached(): Boolean = fixed

    override fun isRealNativeView(): Boolean = true

    override fun getAndroidView(): View = this

    override fun addChildView(view: View, index: Int) {
    }

    override fun destroy() {
        parentView = null
        realParentView = null
    }

    private var zIndex: Int = 0
    override fun getZIndex(): Int = zIndex
    override fun setZIndex(zIndex: Int) { this.zIndex = zIndex }
    private var fixed: Boolean = false
    override fun setFixed(fixed: Boolean) { this.fixed = fixed }
    override fun setScrollOffset(offset: Int) {
    }

    init {
        // Starts with mode 0's fill scale type and no drawable until setSource runs.
        hierarchy.setActualImageScaleType(toScaleType(mode))
        setImageDrawable(null)
    }
    private var layoutSize: UniNativeLayout? = null
    override fun getLayoutSize(): UniNativeLayout? = layoutSize
    override fun setLayoutSize(value: UniNativeLayout?) {
            // Null only forgets the frame; the view keeps its current position.
            if (value == null) {
                layoutSize = null
                return
            }
            val hasChanged = layoutSize == null || value.height != layoutSize!!.height || value.width != layoutSize!!.width
            layoutSize = value
            if (hasChanged) {
                // resolveSizeAndState with a spec of 0 (UNSPECIFIED) returns the size unchanged,
                // so the frame's size is taken as the measured size.
                val widthMeasureSpec = resolveSizeAndState(value.width, 0, 0)
                val heightMeasureSpec = resolveSizeAndState(value.height, 0, 0)
                setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
            }
            val left = value.left
            val top = value.top
            // Layout runs on every call, so a move that keeps the same size still repositions the
            // view.
            layout(left, top, left + value.width, top + value.height)
            if (hasChanged) {
                // Corner radii depend on content size, so they are recomputed only when the size
                // changes.
                recycle()
            }
        }

    private val contentWidth: Int
        get() {
            val paddingWidth = paddingRight + paddingLeft
            // Example: width 100 with 10px padding on each side gives 80; padding equal to or
            // larger than the width gives 0.
            return if ((layoutSize?.width?: 0) > paddingWidth)
                (layoutSize?.width?: 0) - paddingWidth
            else
                0
        }
    private val contentHeight: Int
        get() {
            val paddingHeight = paddingBottom + paddingTop
            return if ((layoutSize?.height?: 0) > paddingHeight)
                (layoutSize?.height?: 0) - paddingHeight
            else
                0
        }
    override fun draw(canvas: Canvas) {
        // Skew is applied to the whole canvas, so the background and the image are both skewed.
        skewMatrix?.let { canvas.concat(it) }
        super.draw(canvas)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }

    override fun setPadding(
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
        val sizeChanged = left != paddingLeft || top != paddingTop || right != paddingRight || bottom != paddingBottom
        super.setPadding(left, top, right, bottom)
        layoutSize?.let {
            // Padding changes the content area, so the frame is laid out again; it is also laid
            // out if the view has never been laid out.
            if (sizeChanged || !isLaidOut) {
                val left = it.left
                val top = it.top
                layout(left, top, left + it.width, top + it.height)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // With a frame set, its size is measured against the parent's specs; otherwise the drawee
        // view's default measuring is used.
        layoutSize?.let {
            setMeasuredDimension(
                resolveSizeAndState(it.width, widthMeasureSpec, 0),
                resolveSizeAndState(it.height, heightMeasureSpec, 0)
            )
        } ?: super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun recycle() {
        val contentWidth = contentWidth
        val contentHeight = contentHeight
        var borderDrawable: RoundedBorderDrawable? = null
        // The border drawable is taken from the background directly, or from the first matching
        // layer of a LayerDrawable that has more than one layer.
        if (background is RoundedBorderDrawable) {
            borderDrawable = background as RoundedBorderDrawable
        } else if (background is LayerDrawable) {
            val layer = background as LayerDrawable
            if (layer.numberOfLayers > 1) {
                for (index in 0 until layer.numberOfLayers) {
                    val childDrawable = (layer.getDrawable(index) ?: continue) as? RoundedBorderDrawable
                    if (childDrawable != null) {
                        borderDrawable = childDrawable
                        break
                    }
                }
            }
        }
        val rp = RoundingParams()
        rp.setPaintFilterBitmap(true)
        // Fresco takes eight values, an x and a y radius for each corner; without a border
        // drawable every corner is square.
        rp.setCornersRadii(borderDrawable?.getRadii(RectF(0f, 0f, contentWidth.toFloat(), contentHeight.toFloat())) ?: floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f))
        hierarchy.setRoundingParams(rp)
    }
}
