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
            HostEngine.currentApp?.pageManager?.topPage()?.activity?.let {
                val menu = PopupMenu(it, target)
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

    override var nativeLayout: Layout?
        get() = textLayout
        set(value) {
            textLayout = value
            invalidate()
        }
    override var userSelectEnabled: Boolean = false
        set(value) {
            field = value
            if (value) {
                setOnLongClickListener { v ->
                    TextLayoutView2.showCopyMenu(this, v)
                }
            } else {
                setOnLongClickListener(null)
            }
        }
    override var parentView: ViewContainer? = null
    override fun addChildView(v: View, index: Int) {

    }

    override fun destroy() {
        parentView = null
        realParentView = null
        textLayout = null
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        if (null != nativeLayout) {
            val extra = if (verticalAlign == "top") {
                0f
            } else {
                val availableHeight = (height - paddingTop - paddingBottom).coerceAtLeast(0)
                if (availableHeight > 0 && nativeLayout!!.height < availableHeight) {
                    when (verticalAlign) {
                        "middle" -> (availableHeight - nativeLayout!!.height) / 2f
                        "bottom" -> (availableHeight - nativeLayout!!.height).toFloat()
                        else -> 0f
                    }
                } else {
                    0f
                }
            }
            canvas.translate(
                paddingLeft.toFloat(),
                paddingTop + extra
            )

            nativeLayout?.draw(
                canvas
            )
            val m = skewMatrix
            if (null != m) {
                canvas.concat(m)
            }
        }
    }

    override fun isAttached(): Boolean {
        return fixed;
    }

    override fun isRealNativeView(): Boolean {
        return true;
    }

    override val androidView: View
        get() = this

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }

    override var layoutSize: UniNativeLayout? = null
        get() = field
        set(value) {
            val newLayout = value!!
            val oldLayout = field
            val needRequestLayout =
                oldLayout == null || (newLayout.height != oldLayout.height || newLayout.width != oldLayout.width);
            field = newLayout
            if (needRequestLayout) {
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
            var l = newLayout.left;
            var t = newLayout.top;
            var w = l + newLayout.width;
            var h = t + newLayout.height;
            layout(l, t, w, h);
        }

    override var fixed: Boolean = false

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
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
        }
    }

    override var zIndex: Int = 0
    override fun setScrollOffset(y: Int) {
        // no-op
    }

    override fun reset2() {

    }

    override fun draw2(canvas: Canvas) {
    }

    override var realParentView: ViewGroup? = null

    override fun detach() {
    }

    override var transformSpec: UniTransformSpec
        get() {
            var t = transformSpecValue;
            if (t == null) {
                t = UniTransformSpec();
                transformSpecValue = t;
            }
            return t!!;
        }
        set(value) {
            transformSpecValue = value
        }
    override var transform: UniTransformSpec
        get() = transformSpec
        set(value) {
            super.transform = value
        }
    override var transformOrigin: FloatArray?
             get() = super.transformOrigin
             set(value) {
                 super.transformOrigin = value
             }
    override var skewMatrix: Matrix? = null

    private var transformSpecValue: UniTransformSpec? = null
    override var verticalAlign: String = "top"
        set(value) {
            if (field == value) {
                return
            }
            field = value
            invalidate()
        }
}
