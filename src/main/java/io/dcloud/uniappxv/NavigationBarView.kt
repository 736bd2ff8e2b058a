/*
 * Draws a navigation bar by hand on a LinearLayout: onDraw paints an ellipsized, centred title
 * and, when autoBackButton is on, a back chevron, and onTouchEvent turns a press and release on
 * the chevron into onBackClick. applyNavigationBarStyle maps a style map onto the background, text
 * colour, title, back-button flag and status bar style. The title, colour and size setters each
 * call invalidate. onDraw also records the chevron's touch rectangle that onTouchEvent tests, so a
 * chevron press is only recognised after a frame has been drawn with the button on.
 */
package io.dcloud.uniappxv

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.text.TextPaint
import android.text.TextUtils
import android.util.TypedValue
import android.view.MotionEvent
import android.view.Window
import android.widget.LinearLayout

import io.dcloud.uniappxv.utils.ValueHelper

/**
 * Notified when a touch that went down inside the chevron's touch area also comes up inside it.
 */
fun interface OnBackClickListener {
    fun onBackClick()
}

class NavigationBarView(context: Context) : LinearLayout(context) {

    // ── Back-button click listener ─────────────────────────────────────────────
    var onBackClickListener: OnBackClickListener? = null

    // ── State ──────────────────────────────────────────────────────────────────
    var autoBackButton: Boolean = false

    var title: String = ""
        set(value) { field = value; invalidate() }

    /** Same value as [title]. */
    val navigationBarTitleText: String
        get() = title

    var titleColor: Int = Color.BLACK
        set(value) { field = value; invalidate() }

    /** Colour of the auto-back chevron. */
    var arrowColor: Int = Color.BLACK
        set(value) { field = value; invalidate() }

    /** Title text size in pixels. Defaults to 18sp. */
    var titleSize: Float = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP, 18f, resources.displayMetrics
    )
        set(value) { field = value; invalidate() }

    // ── Drawing tools (single instance, reused across draws) ──────────────────
    private val titlePaint = TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply {
        // Centre alignment makes the x given to drawText the middle of the text, which is why
        // onDraw passes width / 2.
        textAlign = Paint.Align.CENTER
    }

    private val arrowPath   = Path()
    private val textBounds  = Rect()

    // ── Lifecycle ──────────────────────────────────────────────────────────────
    // A LinearLayout skips onDraw by default; the title and arrow are drawn there.
    init {
        setWillNotDraw(false)
    }

    private val arrowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style      = Paint.Style.STROKE
        strokeCap  = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    /**
     * Chevron touch rectangle, rewritten by each onDraw and emptied while autoBackButton is off;
     * before the first draw it is empty, so no press can hit it.
     */
    private val arrowBounds = RectF()

    // ── Helpers ────────────────────────────────────────────────────────────────
    private fun getTitleMaxWidth(): Float {
        // Reserves the same margin on both sides of the padded width; a 1080 px view with no
        // padding and a 210 px margin leaves 660 px, and negative results clamp to 0.
        val safeMargin = ValueHelper.value2px(70f)
        return (width - paddingLeft - paddingRight - safeMargin * 2).coerceAtLeast(0f)
    }

    // ── Public API ─────────────────────────────────────────────────────────────
    fun applyNavigationBarStyle(style: Map<String, Any?>?, window: Window?) {
        if (style == null) return

        // background
        val backgroundColorValue = style["navigationBarBackgroundColor"] as? String
        // A missing or non-String value takes the else branch, resetting both the stored string
        // and the painted colour to #F8F8F8; defaultBackgroundColor is also passed to parseColor.
        if (backgroundColorValue != null) {
            this.navigationBarBackgroundColor = backgroundColorValue
            setBackgroundColor(
                ColorGradientUtils.parseColor(backgroundColorValue, defaultBackgroundColor)
            )
        } else {
            this.navigationBarBackgroundColor = "#F8F8F8"
            setBackgroundColor(defaultBackgroundColor)
        }

        // style
        this.navigationBarTextStyle = style["navigationBarTextStyle"] as? String ?: "black"
        // Only the exact string "white" gives white; any other or missing value gives black, and
        // the chevron always takes the title's colour.
        titleColor = if (navigationBarTextStyle == "white") Color.WHITE else Color.BLACK
        arrowColor = titleColor

        // title
        title = style["navigationBarTitleText"] as? String ?: ""

        // auto back button
        autoBackButton = style["navigationBarAutoBackButton"] as? Boolean ?: false

        // status bar
        StatusBarStyler.setStatusBarStyle(window, navigationBarTextStyle)

        // autoBackButton has no invalidating setter, so this call is what redraws a changed
        // back-button flag.
        invalidate()
    }

    // ── Style ──────────────────────────────────────────────────────────────────
    private val defaultBackgroundColor = Color.parseColor("#F8F8F8")

    /**
     * Last applied background string; only applyNavigationBarStyle can change it, and it holds
     * "#F8F8F8" when the style map gives no string.
     */
    var navigationBarBackgroundColor: String = "#F8F8F8"
        private set

    var navigationBarTextStyle: String = "black"
        private set


    // ── Drawing ────────────────────────────────────────────────────────────────
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        titlePaint.color = titleColor
        titlePaint.textSize = titleSize

        arrowPaint.color = arrowColor
        arrowPaint.strokeWidth = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 2f, resources.displayMetrics
        )

        val contentTop = paddingTop.toFloat()
        val contentHeight = (height - paddingTop).toFloat()
        // The content area starts below the top padding and runs to the bottom edge, ignoring
        // bottom padding; with height 200 and paddingTop 80 the centre line is 80 + 120 / 2 = 140.
        val vCenter = contentTop + contentHeight / 2f

        // ── Auto back button ───────────────────────────────────────────────────
        if (autoBackButton) {
            // Highlight on press
            arrowPaint.alpha = if (pressed) 128 else 255

            val arrowX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, resources.displayMetrics)    // tip x
            val wingX  = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28f, resources.displayMetrics)    // wing x
            val wingY  = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics)     // half-height

            // Upper wing, tip, lower wing: a left-pointing chevron 8dp wide and 16dp tall, its tip
            // 20dp from the left edge and not shifted by paddingLeft.
            arrowPath.reset()
            arrowPath.moveTo(wingX, vCenter - wingY)
            arrowPath.lineTo(arrowX, vCenter)
            arrowPath.lineTo(wingX, vCenter + wingY)
            canvas.drawPath(arrowPath, arrowPaint)

            // Reset alpha for the rest of the draw
            arrowPaint.alpha = 255

            // Update touch target bounds (with a little extra padding for easier touch)
            val touchPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, resources.displayMetrics)
            // Spans 8dp to 40dp horizontally (tip minus 12dp, wing plus 12dp) and from the top
            // padding to the bottom edge.
            arrowBounds.set(
                arrowX - touchPadding,
                paddingTop.toFloat(),
                wingX + touchPadding,
                height.toFloat()
            )
        } else {
            arrowBounds.setEmpty()
        }

        // ── Title ──────────────────────────────────────────────────────────────
        if (title.isNotEmpty()) {
            val cx = width / 2f
            // Title is always vertically centered in the content area
            val maxWidth = getTitleMaxWidth()
            // When margins and padding leave no width, drawing ends here and no title appears.
            if (maxWidth <= 0f) return
            val truncated = TextUtils.ellipsize(
                title, titlePaint, maxWidth,
                TextUtils.TruncateAt.END
            ).toString()

            // Measure actual ink bounds for accurate vertical centering (cap-height center)
            titlePaint.getTextBounds(truncated, 0, truncated.length, textBounds)
            // Text bounds are relative to the baseline, so their centre is negative for text above
            // it; with bounds top -30 and bottom 6 the centre is -12, and the baseline lands 12 px
            // below vCenter so the ink is centred.
            val baseline = vCenter - textBounds.exactCenterY()

            canvas.drawText(truncated, cx, baseline, titlePaint)
        }
    }

    // ── Touch ──────────────────────────────────────────────────────────────────

    private var pressed = false

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!autoBackButton) return super.onTouchEvent(event)

        when (event.action) {
            // A down outside the chevron falls through to the LinearLayout's default handling and
            // starts no press.
            MotionEvent.ACTION_DOWN -> {
                if (arrowBounds.contains(event.x, event.y)) {
                    pressed = true
                    invalidate()
                    return true
                }
            }

            MotionEvent.ACTION_UP -> {
                // Release fires the listener only when still inside the rectangle, so moving out
                // before release drops the click; ACTION_MOVE is not handled, so the highlight
                // stays until up or cancel.
                if (pressed) {
                    if (arrowBounds.contains(event.x, event.y)) {
                        onBackClickListener?.onBackClick()
                    }
                    pressed = false
                    invalidate()
                    return true
                }
            }

            // Cancel clears the highlight but still falls through to super rather than returning
            // true.
            MotionEvent.ACTION_CANCEL -> {
                if (pressed) {
                    pressed = false
                    invalidate()
                }
            }
        }
        return super.onTouchEvent(event)
    }
}
