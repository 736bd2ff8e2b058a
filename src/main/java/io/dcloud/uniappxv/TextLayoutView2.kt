/*
 * Draws a precomputed text Layout inside the view's padding, aligned top, middle or bottom, and
 * can offer a long-press copy menu. An external layout pass pushes position and size through
 * setLayoutSize, which sets the measured size and calls layout directly; onMeasure later reuses
 * the same size. draw reads the text, alignment and skew matrix fields on every pass, so the text
 * and alignment setters invalidate. Parent links, z-index, the fixed flag and the transform spec
 * are stored and returned through the interface accessors, and destroy clears the parents and the
 * text.
 */
package io.dcloud.uniappxv

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.text.Layout
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.PopupMenu

class TextLayoutView2(context: Context) : View(context), TextLayoutView, Transformable {
    companion object {
        // Shows a popup with a single "copy" entry that puts the layout's text on the clipboard.
        fun showCopyMenu(target: TextLayoutView2, view: View): Boolean {
            // Without an activity for the top page no menu can be anchored, so false is returned
            // and the long press is not consumed.
            HostEngine.currentApp?.pageManager?.topPage()?.activity?.let {
                val menu = PopupMenu(it, target)
                // The platform copy string labels the single entry. If the lookup throws, the
                // literal fallback is used, and clicks are matched against whichever title was
                // chosen.
                val s = try {
                    target.context.resources.getString(android.R.string.copy)
                } catch (e: Exception) {
                    "Copy"
                }
                menu.menu.add(s)
                menu.setOnMenuItemClickListener {
                    if (s == it.title) {
                        target.nativeLayout?.text?.let { text ->
                            val content = TextLayouts.stripZeroWidthMarkers(text)
                            // When stripping yields null, nothing is copied and the click reports
                            // unhandled. The stripped text serves as both the clip label and its
                            // content.
                            if (content != null) {
                                val clipboard = target.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                val clip = ClipData.newPlainText(content, content)
                                clipboard.setPrimaryClip(clip)
                                return@setOnMenuItemClickListener true
                            }
                        }
                    }
                    false
                }
                menu.show()
                return true
            }
            return false
        }
    }


    private var textLayout: Layout? = null

    val nativeLayout: Layout?
        get() = textLayout

    /**
     * Invalidates so the next draw pass renders the new layout. With null, text drawing stops but
     * the background still draws.
     */
    override fun setNativeLayout(value: Layout?) {
        textLayout = value
        invalidate()
    }

    private var userSelectEnabled: Boolean = false

    override fun getUserSelectEnabled(): Boolean = userSelectEnabled

    /**
     * Enabling installs a long-click listener that opens the copy menu. Disabling removes it, so
     * long presses fall back to default handling.
     */
    override fun setUserSelect(value: Boolean) {
            userSelectEnabled = value
            if (value) {
                setOnLongClickListener { v ->
                    TextLayoutView2.showCopyMenu(this, v)
                }
            } else {
                setOnLongClickListener(null)
            }
        }
    private var parentViewValue: ViewContainer? = null

    override fun getParentView(): ViewContainer? = parentViewValue

    override fun setParentView(parentView: ViewContainer?) {
        parentViewValue = parentView
    }

    override fun addChildView(v: View, index: Int) {

    }

    /**
     * Drops the parent references and the text layout, so later draws render only the background.
     */
    override fun destroy() {
        parentView = null
        realParentView = null
        textLayout = null
    }

    override fun draw(canvas: Canvas) {
        // The skew is applied before super.draw, so the background and the text are both skewed.
        skewMatrix?.let { canvas.concat(it) }
        super.draw(canvas)
        if (null != nativeLayout) {
            // Only middle and bottom shift the text, and only when it is shorter than the space
            // inside the vertical padding. Example: height 100 with padding 10 and 10 gives 80; a
            // 50 px layout gets 15 for middle and 30 for bottom. Any other value, or a layout 80
            // or taller, gets 0.
            val extra = if (verticalAlignValue == "top") {
                0f
            } else {
                val availableHeight = (height - paddingTop - paddingBottom).coerceAtLeast(0)
                if (availableHeight > 0 && nativeLayout!!.height < availableHeight) {
                    when (verticalAlignValue) {
                        "middle" -> (availableHeight - nativeLayout!!.height) / 2f
                        "bottom" -> (availableHeight - nativeLayout!!.height).toFloat()
                        else -> 0f
                    }
                } else {
                    0f
                }
            }
            // Translation comes after super.draw so the background is not offset; the layout is
            // then drawn at the padded origin.
            canvas.translate(
                paddingLeft.toFloat(),
                paddingTop + extra
            )

            nativeLayout?.draw(
                canvas
            )
        }
    }

    override fun isAttached(): Boolean {
        return fixedValue;
    }

    override fun isRealNativeView(): Boolean {
        return true;
    }

    override fun getAndroidView(): View = this

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }

    private var layoutSizeValue: UniNativeLayout? = null

    override fun getLayoutSize(): UniNativeLayout? = layoutSizeValue

    override fun setLayoutSize(value: UniNativeLayout?) {
            // A null argument throws here. The measured size is reset only on the first call or
            // when the width or height changes.
            val newLayout = value!!
            val oldLayout = layoutSizeValue
            val needRequestLayout =
                oldLayout == null || (newLayout.height != oldLayout.height || newLayout.width != oldLayout.width);
            layoutSizeValue = newLayout
            if (needRequestLayout) {
                // A spec of 0 is unspecified mode, so resolveSizeAndState returns the requested
                // size unchanged.
                setMeasuredDimension(
                    View.resolveSizeAndState(
                        newLayout.width,
                        0,
                        0
                    ),
                    View.resolveSizeAndState(
                        newLayout.height,
                        0,
                        0
                    )
                )
            };
            // Positions the view from the given box, even when the size is unchanged. Example:
            // left 5, top 10, width 100 and height 20 call layout(5, 10, 105, 30).
            var l = newLayout.left;
            var t = newLayout.top;
            var w = l + newLayout.width;
            var h = t + newLayout.height;
            layout(l, t, w, h);
        }

    private var fixedValue: Boolean = false

    override fun setFixed(fixed: Boolean) {
        fixedValue = fixed
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // After setLayoutSize, measurement reports that size clamped by the parent's specs. Before
        // it, the default View measurement is used.
        layoutSize?.let {
            setMeasuredDimension(
                View.resolveSizeAndState(
                    it.width,
                    widthMeasureSpec,
                    0
                ),
                View.resolveSizeAndState(
                    it.height,
                    heightMeasureSpec,
                    0
                )
            );
        } ?: super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    private var zIndexValue: Int = 0

    override fun getZIndex(): Int = zIndexValue

    override fun setZIndex(zIndex: Int) {
        zIndexValue = zIndex
    }
    override fun setScrollOffset(y: Int) {
        // no-op
    }

    override fun reset2() {

    }

    override fun draw2(canvas: Canvas) {
    }

    private var realParentViewValue: ViewGroup? = null

    override fun getRealParentView(): ViewGroup? = realParentViewValue

    override fun setRealParentView(parentView: ViewGroup?) {
        realParentViewValue = parentView
    }

    override fun detach() {
    }

    override fun getTransformSpec(): UniTransformSpec {
            // Lazily creates and keeps a spec, so getTransform never returns null. After
            // setTransformSpec(null), a fresh spec is created on the next read.
            var t = transformSpecValue;
            if (t == null) {
                t = UniTransformSpec();
                transformSpecValue = t;
            }
            return t!!;
        }

    override fun setTransformSpec(value: UniTransformSpec?) {
            transformSpecValue = value
        }

    override fun getTransform(): UniTransformSpec = transformSpec

    override fun setTransform(value: UniTransformSpec?) {
            super.setTransform(value)
        }

    override fun getTransformOrigin(): FloatArray? = super.getTransformOrigin()

    override fun setTransformOrigin(value: FloatArray?) {
                 super.setTransformOrigin(value)
             }

    private var skewMatrixValue: Matrix? = null

    override fun getSkewMatrix(): Matrix? = skewMatrixValue

    override fun setSkewMatrix(value: Matrix?) {
        skewMatrixValue = value
    }

    private var transformSpecValue: UniTransformSpec? = null
    private var verticalAlignValue: String = "top"

    override fun getVerticalAlignValue(): String = verticalAlignValue

    /**
     * Skips invalidate when the value is unchanged. Values other than middle and bottom render as
     * top.
     */
    override fun setVerticalAlign(value: String) {
            if (verticalAlignValue == value) {
                return
            }
            verticalAlignValue = value
            invalidate()
        }
}
