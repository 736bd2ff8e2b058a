/*
 * Draws an Android view's background and borders. The fill is a colour or a linear gradient, each
 * side's border can be solid, dashed or dotted, and corners can have elliptical radii. draw()
 * first shrinks the requested radii to fit the bounds with computeScaledRadii, then takes one of
 * two routes. With no radii it fills the bounds and paints borders as trapezoids or as clipped
 * segments. With radii it calls updatePaths, which rebuilds a set of cached paths only while the
 * dirty flag is set, and paints inside them. The Paint, PathMeasure and scratch paths are shared
 * by all methods, so the two per-side helpers save and restore the paint state they change.
 * getOutline and clipCanvas reuse the same cached paths.
 */
package io.dcloud.uniappxv

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.PixelFormat
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region
import android.graphics.drawable.Drawable
import android.util.SparseIntArray
import io.dcloud.uniappxv.runtime.UniNativeLinearGradient
import io.dcloud.uniappxv.utils.ValueHelper
import java.util.Collections
import java.util.EnumSet
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Forwards a possibly null array to SparseArrays.getIntOrDefault. The draw code uses it to read
 * border colours and styles keyed by BorderSide ordinal.
 */
private fun SparseIntArray?.getIntOrDefault(key: Int, default: Int): Int =
    SparseArrays.getIntOrDefault(this, key, default)

/**
 * Local values such as alpha and cornerRadii reuse the names of properties, and the suppression
 * silences those shadowing warnings. Within this class, only setCornerRadius and onBoundsChange
 * mark cached geometry dirty.
 */
@Suppress("NAME_SHADOWING")
class RoundedBorderDrawable : Drawable() {

    // Gradient source. setLinearGradient stores it only when it has at least two colour stops, and
    // draw turns it into a shader sized to the current bounds.
    var gradient: UniNativeLinearGradient? = null
    // Rebuilt from gradient on every draw and cleared when the gradient is removed. getOpacity
    // reads it, and a non-null value there means opaque.
    var gradientShader: LinearGradient? = null
    // Background fill colour, not a border colour. It is scaled by the drawable's alpha before
    // drawing.
    var borderColor: Int = 0

    // Drawable alpha from 0 to 255. It multiplies the background colour and, on the rounded route,
    // the border colours.
    private var alpha: Int = 255

    // Paint shared by every drawing step. Style, colour, shader, stroke width, cap and
    // anti-aliasing are changed per step, so any new step must set what it needs.
    val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    // Inner vertices of the four side trapezoids. updatePaths computes them and buildOuterSidePath
    // reads them.
    private val topLeftPoint = PointF()
    private val topRightPoint = PointF()
    private val bottomRightPoint = PointF()
    private val bottomLeftPoint = PointF()

    // Requested radii per corner, before fitting to the bounds. Null makes computeScaledRadii skip
    // its work and getOutline fall back to a plain rectangle.
    @JvmField var cornerRadii: CornerValues? = CornerValues()
    // Radii after computeScaledRadii has shrunk them uniformly so that adjacent corners never
    // exceed a side's length.
    var scaledRadii: CornerValues? = CornerValues()
    // Explicit per-side widths read through keyStyles. draw does nothing at all while this is
    // null, not even the background.
    var borderWidths: CornerValues? = CornerValues()
    // Border colour per side, keyed by BorderSide ordinal. A missing entry reads as black.
    var borderColors: SparseIntArray? = null
    // Border style per side, keyed by ordinal, holding one of the BORDER_STYLE_* values. A missing
    // entry reads as none.
    var borderStyles: SparseIntArray? = null
    // Sides whose explicit width from borderWidths is used. A side not in this set gets
    // DEFAULT_STROKE_WIDTH when it has a style, and 0 otherwise.
    val enabledSides: EnumSet<BorderSide> = EnumSet.noneOf(BorderSide::class.java)

    // Reads a fitted radius, treating a missing map or entry as 0.
    private fun scaledRadius(position: CornerPosition) =
        scaledRadii?.cornerRadii?.get(position) ?: 0f

    // Last bounds handed to onBoundsChange.
    private val boundsCopy = Rect()

    // Rounded rect along the inner edge of the border: the bounds inset by each side's width, with
    // radii reduced by those widths. drawSideDashes subtracts it to leave only the border band,
    // and clipCanvas clips to it.
    private val outerPath = Path()
    // Outer rounded shape of the element (the bounds with fitted radii). The rounded draw route
    // clips the background to it and fills it.
    @JvmField val innerClipPath = Path()
    // Rounded rect over the bounds with radii enlarged by half the common border width, handed to
    // Outline.setConvexPath.
    private val outlinePath = Path()
    // Centre line of a uniform border, used as the stroke path when all four sides share width,
    // colour and solid style.
    private val innerBorderPath = Path()
    // Built by clipCanvas and reset on each call.
    private val clipPath = Path()

    // Shared measurer. updatePaths uses it to cache side lengths, and drawSideDashes re-targets it
    // at one side before sampling.
    private val pathMeasure = PathMeasure()
    // Index order is 0 = left, 1 = top, 2 = right, 3 = bottom. drawSideDashes maps sides with the
    // same order.
    private val sideClipPaths = Array(4) { Path() }
    private val sideStrokePaths = Array(4) { Path() }
    // Length of each sideStrokePaths entry, cached at the last path rebuild.
    private val sideLengths = FloatArray(4)
    // Scratch objects reused on each call to avoid allocating during drawing. Their contents are
    // only valid right after the call that fills them.
    private val arcRect = RectF()
    private val segmentPath = Path()
    private val posTan = FloatArray(2)
    private val arcPoint = FloatArray(2)
    // Eight corner radii in Path.addRoundRect order (x then y for top-left, top-right,
    // bottom-right, bottom-left). They are used for innerBorderPath and for the per-side centre
    // lines.
    private val innerRadii = FloatArray(8)

    // outerRect is the bounds inset by the full border widths, innerRect by half the widths, while
    // boundsRect and outlineRect equal the bounds. All four are reset in updatePaths.
    private val outerRect = RectF()
    @JvmField val boundsRect = RectF()
    private val outlineRect = RectF()
    private val innerRect = RectF()
    // Set when radii or bounds change and cleared by updatePaths. While it is false, updatePaths
    // keeps the old paths even if widths or styles changed.
    @JvmField var dirty = false
    // True when updatePaths finds all four fitted radii equal.
    @JvmField var uniformRadii = false

    // Scratch path shared by drawQuad and the dashed/dotted clip in drawSideBorder. Each user
    // resets it before building.
    private val tempPath = Path()

    // Created on first access, so a provider exists only for drawables that ask for one.
    val outlineProvider = lazy { createOutlineProvider(this) }

    // Effective width of a side. An enabled side returns its configured width, or 0 if none is
    // stored. A disabled side returns DEFAULT_STROKE_WIDTH when its style is not none, else 0. ALL
    // returns the shared width only when all four sides agree. For example, widths 2, 2, 2, 3 give
    // 0.
    private fun BorderSide.getWidthAt(): Float {
        return when (this) {
            BorderSide.LEFT, BorderSide.TOP, BorderSide.RIGHT, BorderSide.BOTTOM -> {
                val width = borderWidths?.keyStyles?.get(this) ?: 0f
                val enable = enabledSides.contains(this)
                if (enable) {
                    return width
                } else {
                    val style = borderStyles.getIntOrDefault(ordinal, BORDER_STYLE_NONE)
                    return if (style != BORDER_STYLE_NONE) {
                        DEFAULT_STROKE_WIDTH
                    } else {
                        0f
                    }
                }
            }
            // Recurses into the four real sides, so ALL follows the same enabled/style rules as
            // each side.
            BorderSide.ALL -> {
                val w1 = BorderSide.LEFT.getWidthAt()
                val w2 = BorderSide.TOP.getWidthAt()
                val w3 = BorderSide.RIGHT.getWidthAt()
                val w4 = BorderSide.BOTTOM.getWidthAt()
                if (w1 == w2 && w1 == w3 && w1 == w4) {
                    w1
                } else {
                    return 0f
                }
            }
            else -> 0f
        }
    }

    // Public form of getWidthAt, with the same default-width rules.
    fun getBorderWidth(side: BorderSide): Float = side.getWidthAt()

    // Stores a radius, marks the paths dirty and requests a redraw, unless the value is already in
    // place. For ALL, an equal stored value is not enough: all four corners must also already
    // equal it. Example: ALL is stored as 8 but top-left is 4, so setting ALL to 8 still writes.
    fun setCornerRadius(cornerPosition: CornerPosition, radius: Float) {
        // A null radii holder is replaced by a new one, so this method never fails for lack of
        // one.
        val cornerRadii = this.cornerRadii ?: CornerValues()
        if (this.cornerRadii == null) {
            this.cornerRadii = cornerRadii
        }

        if ((cornerRadii.cornerRadii[cornerPosition] ?: 0f) == radius) {
            when (cornerPosition) {
                CornerPosition.ALL -> {
                    val allRadius = radius
                    if (radius == (cornerRadii.cornerRadii[CornerPosition.TOP_LEFT] ?: 0f)
                        && allRadius == (cornerRadii.cornerRadii[CornerPosition.TOP_RIGHT] ?: 0f)
                        && allRadius == (cornerRadii.cornerRadii[CornerPosition.BOTTOM_LEFT] ?: 0f)
                        && allRadius == (cornerRadii.cornerRadii[CornerPosition.BOTTOM_RIGHT] ?: 0f)
                    ) return
                }

                else -> return
            }
        }

        // CornerValues decides how an ALL entry affects the individual corners.
        cornerRadii.setCornerRadius(cornerPosition, radius)
        dirty = true
        invalidateSelf()
    }

    // Scales all four radii by one common factor so that the two radii on any side fit that side's
    // length. Example: 100×40 bounds with every radius 30. The top ratio is 100/60 ≈ 1.67 and the
    // right ratio is 40/60 ≈ 0.67, so the factor is 0.67 and each radius becomes 20. Radii that
    // already fit keep a factor of 1.
    fun computeScaledRadii(rect: RectF) {
        val cornerRadii = cornerRadii ?: return

        val topLeft = cornerRadii.cornerRadii[CornerPosition.TOP_LEFT] ?: 0f
        val topRight = cornerRadii.cornerRadii[CornerPosition.TOP_RIGHT] ?: 0f
        val bottomRight = cornerRadii.cornerRadii[CornerPosition.BOTTOM_RIGHT] ?: 0f
        val bottomLeft = cornerRadii.cornerRadii[CornerPosition.BOTTOM_LEFT] ?: 0f

        // 每条边的长度与相邻两角半径之和的比值，取最小值用于等比缩小圆角
        val ratios = ArrayList<Float>(4)
        // Sides whose two radii sum to 0 add no ratio, which avoids dividing by zero.
        val topSum = topLeft + topRight
        if (topSum != 0f) ratios.add(rect.width() / topSum)
        val rightSum = topRight + bottomRight
        if (rightSum != 0f) ratios.add(rect.height() / rightSum)
        val bottomSum = bottomRight + bottomLeft
        if (bottomSum != 0f) ratios.add(rect.width() / bottomSum)
        val leftSum = bottomLeft + topLeft
        if (leftSum != 0f) ratios.add(rect.height() / leftSum)

        // With no ratios at all, every radius is 0; NaN then falls through to a factor of 1 below.
        val coerce = if (ratios.isEmpty()) Float.NaN else Collections.min(ratios)

        // Creates the target holder on demand, as setCornerRadius does for the raw values.
        val radii = scaledRadii ?: CornerValues()
        if (scaledRadii == null) {
            scaledRadii = radii
        }

        // Only shrinks: ratios of 1 or more leave the radii unchanged.
        val radius = if (!coerce.isNaN() && coerce < 1f) coerce else 1f
        radii.setCornerRadius(CornerPosition.TOP_LEFT, topLeft * radius)
        radii.setCornerRadius(CornerPosition.TOP_RIGHT, topRight * radius)
        radii.setCornerRadius(CornerPosition.BOTTOM_LEFT, bottomLeft * radius)
        radii.setCornerRadius(CornerPosition.BOTTOM_RIGHT, bottomRight * radius)
    }

    // Paints the background, then the borders. Radii are refitted on every call, but the cached
    // paths are rebuilt only when dirty.
    override fun draw(canvas: Canvas) {
        // Clears any shader left from a previous gradient fill, so the colour fills below are not
        // shaded.
        paint.shader = null
        computeScaledRadii(RectF(bounds))
        // With no width holder, nothing is drawn, background included.
        if (borderWidths == null) return

        // All fitted radii are 0, so rectangles and straight segments are enough and updatePaths
        // is not needed.
        if (scaledRadius(CornerPosition.TOP_LEFT) == 0f &&
            scaledRadius(CornerPosition.TOP_RIGHT) == 0f &&
            scaledRadius(CornerPosition.BOTTOM_LEFT) == 0f &&
            scaledRadius(CornerPosition.BOTTOM_RIGHT) == 0f
        ) {
            // FILL stays in effect for the background and the trapezoid borders drawn by drawQuad.
            paint.style = Paint.Style.FILL

            // Scales the colour's own alpha by the drawable alpha, with alpha + (alpha >> 7)
            // mapping 255 to 256 so >> 8 acts as /256. Example: alpha 128 gives 129, and a colour
            // alpha of 255 becomes 255*129 >> 8 = 128. Alpha 0 clears the colour's alpha.
            var color = borderColor
            var alpha = alpha
            if (alpha != 255) {
                val aNew = alpha + (alpha shr 7)
                color = when (alpha) {
                    0 -> color and 0x00FFFFFF
                    else -> (color and 0x00FFFFFF) or (((color ushr 24) * aNew shr 8) shl 24)
                }
            }

            // The shader is rebuilt every frame from the current bounds size, so it always spans
            // the drawable.
            gradientShader = gradient?.let { g ->
                ColorGradientUtils.createLinearGradient(
                    g,
                    bounds.width().toFloat(),
                    bounds.height().toFloat()
                )
            }

            // Gradient: 写入 shader → 覆盖 color
            gradientShader?.let { shader ->
                paint.color = Color.BLACK
                // The paint colour is set to opaque black before the shader is set, so the
                // shader's own colours and alpha control the result.
                paint.shader = shader
                canvas.drawRect(bounds, paint)
                paint.shader = null
            } ?: run {
                // A fully transparent background is skipped rather than drawn.
                if (Color.alpha(color) != 0) {
                    paint.color = color
                    canvas.drawRect(bounds, paint)
                }
            }

            // 读取真实宽度与颜色、样式
            val wL = BorderSide.LEFT.getWidthAt()
            // Widths are read after the background so that a drawable with no borders still gets
            // its fill.
            val wT = BorderSide.TOP.getWidthAt()
            val wR = BorderSide.RIGHT.getWidthAt()
            val wB = BorderSide.BOTTOM.getWidthAt()
            // The negated comparisons also treat NaN widths as absent.
            if (!(wL > 0f) && !(wR > 0f) && !(wT > 0f) && !(wB > 0f)) return

            // 使用 0=Left,1=Top,2=Right,3=Bottom 存色和样式
            val cL = borderColors.getIntOrDefault(BorderSide.LEFT.ordinal, Color.BLACK)
            // Missing colours default to black and missing styles to none.
            val cT = borderColors.getIntOrDefault(BorderSide.TOP.ordinal, Color.BLACK)
            val cR = borderColors.getIntOrDefault(BorderSide.RIGHT.ordinal, Color.BLACK)
            val cB = borderColors.getIntOrDefault(BorderSide.BOTTOM.ordinal, Color.BLACK)

            val sL = borderStyles.getIntOrDefault(BorderSide.LEFT.ordinal, BORDER_STYLE_NONE)
            val sT = borderStyles.getIntOrDefault(BorderSide.TOP.ordinal, BORDER_STYLE_NONE)
            val sR = borderStyles.getIntOrDefault(BorderSide.RIGHT.ordinal, BORDER_STYLE_NONE)
            val sB = borderStyles.getIntOrDefault(BorderSide.BOTTOM.ordinal, BORDER_STYLE_NONE)

            // Outer edges of the box as floats. All border geometry on this route is measured
            // inward from them.
            val l = bounds.left.toFloat()
            val t = bounds.top.toFloat()
            val r = bounds.right.toFloat()
            val b = bounds.bottom.toFloat()

            // 是否四边一致
            val uniformWidth = wL == wT && wL == wR && wL == wB
            // The single-stroke shortcut needs width, colour and solid style to match on all four
            // sides.
            val uniformColor = cL == cT && cL == cR && cL == cB
            val uniformSolid =
                sL == BORDER_STYLE_SOLID && sT == BORDER_STYLE_SOLID && sR == BORDER_STYLE_SOLID && sB == BORDER_STYLE_SOLID

            // Example: width 4 on bounds 0..100 strokes the rect 2..98, so the 4-pixel stroke
            // covers 0..4 and 96..100 and stays inside the bounds. This path uses cL as it is,
            // without the alpha scaling applied to the background.
            if (uniformWidth && uniformColor && uniformSolid) {
                // 统一实线：描边矩形，内缩半个线宽
                if (Color.alpha(cL) != 0) {
                    paint.color = cL
                    paint.style = Paint.Style.STROKE
                    paint.strokeWidth = wL
                    val inset = wL / 2f
                    canvas.drawRect(l + inset, t + inset, r - inset, b - inset, paint)
                }
                // Returns even when the colour is transparent, because a uniform border needs no
                // per-side pass.
                return
            }

            // All sides are solid but widths or colours differ. Each side becomes a trapezoid
            // running from its two outer corners to the inner corners, so neighbours meet on the
            // diagonal through each corner.
            if (sL == BORDER_STYLE_SOLID && sT == BORDER_STYLE_SOLID && sR == BORDER_STYLE_SOLID && sB == BORDER_STYLE_SOLID) {
                // Anti-aliasing is off while the trapezoids are filled and switched back on before
                // returning. Adjacent quads share their diagonal edges.
                paint.isAntiAlias = false

                // Whole-pixel bounds sizes. Right and bottom edges are recomputed as left/top plus
                // these sizes.
                val boxW = bounds.width()
                val boxH = bounds.height()

                // 左
                if (wL > 0f) {
                    // Left trapezoid: outer top-left, inner top-left, inner bottom-left, outer
                    // bottom-left. A zero-width side is skipped by the guard above.
                    val x0 = l;
                    val y0 = t
                    val x1 = l + wL;
                    val y1 = t + wT
                    val x2 = x1;
                    val y2 = t + boxH - wB
                    val x3 = l;
                    val y3 = t + boxH
                    // drawQuad skips fully transparent colours, so a side with colour 0 leaves a
                    // gap.
                    drawQuad(canvas, cL, x0, y0, x1, y1, x2, y2, x3, y3)
                }
                // 上
                if (wT > 0f) {
                    val x0 = l;
                    val y0 = t
                    val x1 = l + wL;
                    val y1 = t + wT
                    val x2 = l + boxW - wR;
                    val y2 = t + wT
                    val x3 = l + boxW;
                    val y3 = t
                    drawQuad(canvas, cT, x0, y0, x1, y1, x2, y2, x3, y3)
                }
                // 右
                if (wR > 0f) {
                    val x0 = l + boxW;
                    val y0 = t
                    val x1 = l + boxW;
                    val y1 = t + boxH
                    val x2 = l + boxW - wR;
                    val y2 = t + boxH - wB
                    val x3 = l + boxW - wR;
                    val y3 = t + wT
                    drawQuad(canvas, cR, x0, y0, x1, y1, x2, y2, x3, y3)
                }
                // 下
                if (wB > 0f) {
                    val x0 = l;
                    val y0 = t + boxH
                    val x1 = l + boxW;
                    val y1 = t + boxH
                    val x2 = l + boxW - wR;
                    val y2 = t + boxH - wB
                    val x3 = l + wL;
                    val y3 = t + boxH - wB
                    drawQuad(canvas, cB, x0, y0, x1, y1, x2, y2, x3, y3)
                }

                // Restores anti-aliasing, which the next draw and the other routes expect to be
                // on.
                paint.isAntiAlias = true
                return
            }

            // 其它混合情况：逐边绘制
            drawSideBorder(canvas, BorderSide.LEFT, wL, cL, sL, l, t, r, b, wL, wT, wR, wB)
            // Mixed styles: each side is drawn on its own. Solid sides become trapezoids, and
            // dashed or dotted sides are clipped to their trapezoid.
            drawSideBorder(canvas, BorderSide.TOP, wT, cT, sT, l, t, r, b, wL, wT, wR, wB)
            drawSideBorder(canvas, BorderSide.RIGHT, wR, cR, sR, l, t, r, b, wL, wT, wR, wB)
            drawSideBorder(canvas, BorderSide.BOTTOM, wB, cB, sB, l, t, r, b, wL, wT, wR, wB)

        } else {
            // Rebuilds the cached paths only if dirty; otherwise the paths from the last rebuild
            // are used.
            updatePaths()

            // 使用内裁剪路径保证背景不溢出
            canvas.save()
            // Everything drawn until restore is kept within the rounded outer shape, including the
            // borders.
            canvas.clipPath(innerClipPath, Region.Op.INTERSECT)

            var color = borderColor
            var alpha = alpha
            if (alpha != 255) {
                val aNew = alpha + (alpha shr 7)
                color = when (alpha) {
                    0 -> color and 0x00FFFFFF
                    else -> (color and 0x00FFFFFF) or (((color ushr 24) * aNew shr 8) shl 24)
                }
            }

            // 优先渐变；否则用纯色填充
            gradientShader = gradient?.let { g ->
                ColorGradientUtils.createLinearGradient(
                    g,
                    bounds.width().toFloat(),
                    bounds.height().toFloat()
                )
            }

            // Gradient fill takes priority over the colour. The paint colour is forced to black so
            // the shader's colours show unchanged.
            gradientShader?.let { shader ->
                paint.color = Color.BLACK
                paint.shader = shader
                paint.style = Paint.Style.FILL
                // Fills the same rounded path the canvas is clipped to. The shader is then cleared
                // so later border drawing is not shaded.
                canvas.drawPath(innerClipPath, paint)
                paint.shader = null
            } ?: run {
                if (Color.alpha(color) != 0) {
                    paint.color = color
                    paint.style = Paint.Style.FILL
                    canvas.drawPath(innerClipPath, paint)
                }
            }

            // 读取各边真实宽度与样式
            val wL = BorderSide.LEFT.getWidthAt()
            // Border data is only read when at least one side has a positive width.
            val wT = BorderSide.TOP.getWidthAt()
            val wR = BorderSide.RIGHT.getWidthAt()
            val wB = BorderSide.BOTTOM.getWidthAt()
            // Any positive width enters the border pass. Sides whose width is 0 are still skipped
            // inside drawSideDashes.
            if (wT > 0 || wR > 0 || wB > 0 || wL > 0) {
                val cL = borderColors.getIntOrDefault(BorderSide.LEFT.ordinal, Color.BLACK)
                val cT = borderColors.getIntOrDefault(BorderSide.TOP.ordinal, Color.BLACK)
                val cR = borderColors.getIntOrDefault(BorderSide.RIGHT.ordinal, Color.BLACK)
                val cB = borderColors.getIntOrDefault(BorderSide.BOTTOM.ordinal, Color.BLACK)

                val sL = borderStyles.getIntOrDefault(BorderSide.LEFT.ordinal, BORDER_STYLE_NONE)
                val sT = borderStyles.getIntOrDefault(BorderSide.TOP.ordinal, BORDER_STYLE_NONE)
                val sR = borderStyles.getIntOrDefault(BorderSide.RIGHT.ordinal, BORDER_STYLE_NONE)
                val sB = borderStyles.getIntOrDefault(BorderSide.BOTTOM.ordinal, BORDER_STYLE_NONE)

                // 统一实线可走简化策略
                val sameWidths = wL == wT && wL == wR && wL == wB
                // Local helper so the uniform-solid check reads as one condition.
                val sameColors = cL == cT && cL == cR && cL == cB
                fun solid(s: Int) = s == BORDER_STYLE_SOLID

                if (sameWidths && sameColors && solid(sL) && solid(sT) && solid(sR) && solid(sB)) {
                    // Applies the drawable alpha to the border colour with the same formula as the
                    // background. Example: alpha 200 and colour alpha 255 give 255*201 >> 8 = 200.
                    val a = alpha
                    var stroke = cL
                    if (a != 255) {
                        val aNew = a + (a shr 7)
                        stroke = when (a) {
                            0 -> stroke and 0x00FFFFFF
                            else -> (stroke and 0x00FFFFFF) or (((stroke ushr 24) * aNew shr 8) shl 24)
                        }
                    }
                    // Checks wT alone because sameWidths guarantees all sides match. The stroke
                    // follows innerBorderPath, the half-width centre line, so it spans the full
                    // border band.
                    if (wT > 0f && Color.alpha(stroke) != 0) {
                        paint.color = stroke
                        paint.style = Paint.Style.STROKE
                        paint.strokeWidth = wT
                        // Leaves the paint in STROKE style. The next draw resets FILL before the
                        // background on either route.
                        canvas.drawPath(innerBorderPath, paint)
                    }
                } else {
                    // 逐边虚线/点线/分段绘制（内部已做半线宽中心移动，且在外区裁剪）
                    // 顺序影响同角重叠覆盖效果
                    drawSideDashes(canvas, BorderSide.TOP, wT, cT, sT)
                    // Sides are painted top, right, bottom, left. At each corner where two clip
                    // regions overlap, the later side covers the earlier one.
                    drawSideDashes(canvas, BorderSide.RIGHT, wR, cR, sR)
                    drawSideDashes(canvas, BorderSide.BOTTOM, wB, cB, sB)
                    drawSideDashes(canvas, BorderSide.LEFT, wL, cL, sL)
                }
            }

            // Undoes the innerClipPath clip saved at the start of this route.
            canvas.restore()
        }
    }

    // Reports the value last given to setAlpha, 255 by default.
    override fun getAlpha(): Int {
        return alpha
    }

    // Colour filters are ignored; the paint never receives one.
    override fun setColorFilter(colorFilter: ColorFilter?) {
        // NO-OP
    }

    // Opacity comes from the background alone. Any gradient counts as opaque. Otherwise the
    // colour's alpha after drawable-alpha scaling gives 0 = transparent, 255 = opaque, and
    // anything else translucent.
    override fun getOpacity(): Int {
        if (gradientShader != null || gradient != null) {
            return PixelFormat.OPAQUE
        }
        // Same alpha scaling as draw, so the reported opacity matches what is actually filled.
        var color = borderColor
        var alpha = alpha
        if (alpha != 255) {
            val aNew = alpha + (alpha shr 7)
            color = when (alpha) {
                0 -> color and 0x00FFFFFF
                else -> (color and 0x00FFFFFF) or (((color ushr 24) * aNew shr 8) shl 24)
            }
        }
        // Unsigned shift takes the top byte as the alpha in 0..255.
        val a = color ushr 24
        return when (a) {
            0 -> PixelFormat.TRANSPARENT
            255 -> PixelFormat.OPAQUE
            else -> PixelFormat.TRANSLUCENT
        }
    }

    // Provides the view outline. With a radii holder, it refits the radii, rebuilds the paths if
    // dirty, and hands the enlarged outline path to Outline. Without one, it uses the plain
    // bounds.
    override fun getOutline(outline: Outline) {
        val radii = cornerRadii
        if (radii != null) {
            // Refits to the current bounds first, so the outline uses the same radii draw would
            // use.
            computeScaledRadii(RectF(bounds))
            updatePaths()
            // Uses outlinePath, whose radii include half the shared border width; that extra is 0
            // when the widths differ.
            outline.setConvexPath(outlinePath)
        } else {
            // Reached only when cornerRadii is null.
            outline.setRect(bounds)
        }
    }

    // A bounds change invalidates every cached path. The next updatePaths will rebuild them.
    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        // Paths depend on bounds, so they must be rebuilt before they are used again.
        dirty = true
        boundsCopy.set(bounds)
    }

    // Redraws only when the value actually changes.
    override fun setAlpha(alpha: Int) {
        if (alpha != this.alpha) {
            this.alpha = alpha
            invalidateSelf()
        }
    }

    // 设置渐变，少于两个色标时清除渐变
    fun setLinearGradient(gradient: UniNativeLinearGradient?) {
        // A gradient with fewer than two stops is treated like none, and any cached shader is
        // cleared with it.
        if (gradient != null && gradient.colorStops.size >= 2) {
            this.gradient = gradient
        } else {
            // Clears the shader too, so getOpacity stops reporting opaque right away rather than
            // after the next draw.
            gradientShader = null
            this.gradient = null
        }
        invalidateSelf()
    }

    // Fitted radii for rect, pulled in by the top border width for the top corners and the bottom
    // width for the bottom corners, never below 0. Returned as x/y pairs in Path.addRoundRect
    // order. Example: radius 20 with a top width of 4 gives 16 for both top corners.
    fun getRadii(rect: RectF): FloatArray {
        // Also overwrites scaledRadii, so the next draw's radii reflect rect until draw refits
        // them to the bounds.
        computeScaledRadii(rect)

        val radii = scaledRadii ?: CornerValues().also { scaledRadii = it }

        var topLeft = radii.cornerRadii[CornerPosition.TOP_LEFT] ?: 0f
        var topRight = radii.cornerRadii[CornerPosition.TOP_RIGHT] ?: 0f
        var bottomRight = radii.cornerRadii[CornerPosition.BOTTOM_RIGHT] ?: 0f
        var bottomLeft = radii.cornerRadii[CornerPosition.BOTTOM_LEFT] ?: 0f

        // Without a width holder, the fitted radii are returned unchanged.
        borderWidths?.let {
            val top = BorderSide.TOP.getWidthAt()
            val bottom = BorderSide.BOTTOM.getWidthAt()
            topLeft = max(topLeft - top, 0f)
            topRight = max(topRight - top, 0f)
            bottomRight = max(bottomRight - bottom, 0f)
            bottomLeft = max(bottomLeft - bottom, 0f)
        }
        // Each corner repeats one value for x and y, so the corners are circular.
        return floatArrayOf(
            topLeft, topLeft,
            topRight, topRight,
            bottomRight, bottomRight,
            bottomLeft, bottomLeft
        )
    }

    // 构建每条边外侧的梯形区域（外边界到内圆角交点）
    fun buildOuterSidePath(side: BorderSide, path: Path) {
        // Builds one side's quadrilateral from the two bounds corners on that side to the two
        // corner points from updatePaths. Together with a DIFFERENCE clip against outerPath, this
        // leaves just that side's part of the border band.
        val l = boundsRect.left
        val t = boundsRect.top
        val r = boundsRect.right
        val b = boundsRect.bottom
        // Other BorderSide values leave the path empty apart from the close.
        path.reset()
        when (side) {
            BorderSide.LEFT -> {
                path.moveTo(l, t)
                path.lineTo(topLeftPoint.x, topLeftPoint.y)
                path.lineTo(bottomLeftPoint.x, bottomLeftPoint.y)
                path.lineTo(l, b)
            }

            BorderSide.TOP -> {
                path.moveTo(l, t)
                path.lineTo(r, t)
                path.lineTo(topRightPoint.x, topRightPoint.y)
                path.lineTo(topLeftPoint.x, topLeftPoint.y)
            }

            BorderSide.RIGHT -> {
                path.moveTo(r, t)
                path.lineTo(r, b)
                path.lineTo(bottomRightPoint.x, bottomRightPoint.y)
                path.lineTo(topRightPoint.x, topRightPoint.y)
            }

            BorderSide.BOTTOM -> {
                path.moveTo(l, b)
                path.lineTo(r, b)
                path.lineTo(bottomRightPoint.x, bottomRightPoint.y)
                path.lineTo(bottomLeftPoint.x, bottomLeftPoint.y)
            }

            else -> {}
        }
        // Closing makes the path usable as a clip region and as a fill shape.
        path.close()
    }

    // Checks the raw requested radii, not the fitted ones. The ALL entry is not consulted.
    fun hasRadius(): Boolean {
        val radii = cornerRadii ?: return false
        // Any non-zero corner counts, including negative values.
        return (radii.cornerRadii[CornerPosition.TOP_LEFT] ?: 0f) != 0f ||
                (radii.cornerRadii[CornerPosition.TOP_RIGHT] ?: 0f) != 0f ||
                (radii.cornerRadii[CornerPosition.BOTTOM_LEFT] ?: 0f) != 0f ||
                (radii.cornerRadii[CornerPosition.BOTTOM_RIGHT] ?: 0f) != 0f
    }

    // Writes the raw radii as x/y pairs into the first eight slots and reports whether any value
    // in the array is positive. Arrays shorter than eight make require throw
    // IllegalArgumentException.
    fun fillRadii(outRadii: FloatArray): Boolean {
        require(outRadii.size >= 8)
        // The first eight slots are zeroed before the null check, so a null holder still leaves
        // zeros behind and returns false.
        outRadii.fill(0f, 0, 8)

        var has = false
        val radii = cornerRadii ?: return false

        val tl = radii.cornerRadii[CornerPosition.TOP_LEFT] ?: 0f
        val tr = radii.cornerRadii[CornerPosition.TOP_RIGHT] ?: 0f
        val br = radii.cornerRadii[CornerPosition.BOTTOM_RIGHT] ?: 0f
        val bl = radii.cornerRadii[CornerPosition.BOTTOM_LEFT] ?: 0f

        // 每角成对（Drawable 更习惯 rx/ry）
        outRadii[0] = tl; outRadii[1] = tl
        outRadii[2] = tr; outRadii[3] = tr
        outRadii[4] = br; outRadii[5] = br
        outRadii[6] = bl; outRadii[7] = bl

        // Scans the whole array, so values beyond index 7 that the caller left in place also
        // count.
        for (v in outRadii) {
            if (v > 0f) {
                has = true; break
            }
        }
        return has
    }

    // 统一更新 all + 四边轮廓，dirty 机制
    fun updatePaths() {
        // Rebuilds every cached path from the current bounds, widths and fitted radii, then clears
        // dirty. The rebuild covers the inner-edge path, the outer clip, the outline, the
        // centre-line stroke, the corner points, the per-side clip and centre paths and their
        // lengths. Callers must have run computeScaledRadii first, because the fitted radii are
        // read, not computed.
        if (!dirty) return
        dirty = false
        outerPath.reset()
        innerClipPath.reset()
        outlinePath.reset()
        innerBorderPath.reset()

        // 外/内/轮廓/边框内区四个矩形
        outerRect.set(bounds)
        // All four rectangles start at the bounds, and each is then inset by its own amount.
        boundsRect.set(bounds)
        outlineRect.set(bounds)
        innerRect.set(bounds)

        // A RectF used only as four floats holding the effective left, top, right and bottom
        // widths.
        val ltWidth = RectF(
            BorderSide.LEFT.getWidthAt(),
            BorderSide.TOP.getWidthAt(),
            BorderSide.RIGHT.getWidthAt(),
            BorderSide.BOTTOM.getWidthAt()
        )

        // outerRect becomes the inner edge of the border. Example: bounds 0..100 with left 4 and
        // right 6 give 4..94.
        outerRect.top += ltWidth.top;
        outerRect.bottom -= ltWidth.bottom
        outerRect.left += ltWidth.left;
        outerRect.right -= ltWidth.right

        // 用于描边的“边框内区”矩形（中心线后退半线宽）
        innerRect.top += ltWidth.top * 0.5f
        // innerRect sits halfway across each border, so a stroke of that width centred on it fills
        // the band.
        innerRect.bottom -= ltWidth.bottom * 0.5f
        innerRect.left += ltWidth.left * 0.5f
        innerRect.right -= ltWidth.right * 0.5f

        // The ALL entry is only a fallback when scaledRadii is null; otherwise missing corners
        // read as 0.
        val allRadius = scaledRadii?.cornerRadii?.get(CornerPosition.ALL) ?: 0f
        val rTopLeft = scaledRadii?.let { it.cornerRadii[CornerPosition.TOP_LEFT] ?: 0f } ?: allRadius
        val rTopRight = scaledRadii?.let { it.cornerRadii[CornerPosition.TOP_RIGHT] ?: 0f } ?: allRadius
        val rBottomLeft = scaledRadii?.let { it.cornerRadii[CornerPosition.BOTTOM_LEFT] ?: 0f } ?: allRadius
        val rBottomRight = scaledRadii?.let { it.cornerRadii[CornerPosition.BOTTOM_RIGHT] ?: 0f } ?: allRadius
        // Compares three pairs, which is enough to show all four radii are equal.
        uniformRadii = rTopLeft == rTopRight && rBottomLeft == rBottomRight && rTopLeft == rBottomLeft

        // Each inner-edge radius loses the adjacent side's width: x against the left or right
        // width, y against the top or bottom. Example: radius 20 with left 4 and top 6 gives rx 16
        // and ry 14. Values never go below 0.
        val allRx = max(rTopLeft - ltWidth.left, 0f)
        val allRy = max(rTopLeft - ltWidth.top, 0f)
        val trRx = max(rTopRight - ltWidth.right, 0f)
        val trRy = max(rTopRight - ltWidth.top, 0f)
        val brRx = max(rBottomRight - ltWidth.right, 0f)
        val brRy = max(rBottomRight - ltWidth.bottom, 0f)
        val blRx = max(rBottomLeft - ltWidth.left, 0f)
        val blRy = max(rBottomLeft - ltWidth.bottom, 0f)

        // Named allRx/allRy but holding the top-left pair, in addRoundRect order.
        val radii = floatArrayOf(allRx, allRy, trRx, trRy, brRx, brRy, blRx, blRy)
        outerPath.addRoundRect(outerRect, radii, Path.Direction.CW)
        // Outer shape uses the fitted radii unreduced, over the full bounds.
        innerClipPath.addRoundRect(
            boundsRect, floatArrayOf(
                rTopLeft, rTopLeft,
                rTopRight, rTopRight,
                rBottomRight, rBottomRight,
                rBottomLeft, rBottomLeft
            ), Path.Direction.CW
        )
        // Half the shared width, or 0 when the sides differ, because ALL returns 0 then.
        val border = BorderSide.ALL.getWidthAt() / 2f
        outlinePath.addRoundRect(
            outlineRect, floatArrayOf(
                rTopLeft + border,
                rTopLeft + border,
                rTopRight + border,
                rTopRight + border,
                rBottomRight + border,
                rBottomRight + border,
                rBottomLeft + border,
                rBottomLeft + border
            ), Path.Direction.CW
        )
        // Each centre-line radius is the larger of the radius minus half the width and the radius
        // divided by the width. Example: radius 20 with width 4 gives max(18, 5) = 18. With width
        // 0, the second term is 0 and the radius stays 20.
        innerRadii[0] = max(rTopLeft - ltWidth.left * 0.5f, if (ltWidth.left > 0f) rTopLeft / ltWidth.left else 0f)
        innerRadii[1] = max(rTopLeft - ltWidth.top * 0.5f, if (ltWidth.top > 0f) rTopLeft / ltWidth.top else 0f)
        innerRadii[2] = max(rTopRight - ltWidth.right * 0.5f, if (ltWidth.right > 0f) rTopRight / ltWidth.right else 0f)
        innerRadii[3] = max(rTopRight - ltWidth.top * 0.5f, if (ltWidth.top > 0f) rTopRight / ltWidth.top else 0f)
        innerRadii[4] = max(rBottomRight - ltWidth.right * 0.5f, if (ltWidth.right > 0f) rBottomRight / ltWidth.right else 0f)
        innerRadii[5] = max(rBottomRight - ltWidth.bottom * 0.5f, if (ltWidth.bottom > 0f) rBottomRight / ltWidth.bottom else 0f)
        innerRadii[6] = max(rBottomLeft - ltWidth.left * 0.5f, if (ltWidth.left > 0f) rBottomLeft / ltWidth.left else 0f)
        innerRadii[7] = max(rBottomLeft - ltWidth.bottom * 0.5f, if (ltWidth.bottom > 0f) rBottomLeft / ltWidth.bottom else 0f)
        // Stroke path for the uniform-solid case in draw.
        innerBorderPath.addRoundRect(innerRect, innerRadii, Path.Direction.CW)

        // 左上
        topLeftPoint.x = outerRect.left
        topLeftPoint.y = outerRect.top
        // The point starts at outerRect's top-left corner. ArcPointHelper.computeArcPoint then
        // receives the corner's ellipse box on the inner edge, the matching bounds corner and that
        // inner corner. The result is the inner vertex shared by the left and top trapezoids.
        ArcPointHelper.computeArcPoint(
            outerRect.left, outerRect.top,
            outerRect.left + allRx * 2f, outerRect.top + allRy * 2f,
            boundsRect.left, boundsRect.top,
            outerRect.left, outerRect.top,
            topLeftPoint
        )

        // 左下
        bottomLeftPoint.x = outerRect.left
        // Bottom-left works the same way, with the ellipse box hanging up from outerRect.bottom by
        // twice blRy.
        bottomLeftPoint.y = outerRect.bottom
        ArcPointHelper.computeArcPoint(
            outerRect.left, outerRect.bottom - blRy * 2f,
            outerRect.left + blRx * 2f, outerRect.bottom,
            boundsRect.left, boundsRect.bottom,
            outerRect.left, outerRect.bottom,
            bottomLeftPoint
        )

        // 右上
        topRightPoint.x = outerRect.right
        topRightPoint.y = outerRect.top
        // Top-right ellipse box extends left from outerRect.right by twice trRx.
        ArcPointHelper.computeArcPoint(
            outerRect.right - trRx * 2f, outerRect.top,
            outerRect.right, outerRect.top + trRy * 2f,
            boundsRect.right, boundsRect.top,
            outerRect.right, outerRect.top,
            topRightPoint
        )

        // 右下
        bottomRightPoint.x = outerRect.right
        bottomRightPoint.y = outerRect.bottom
        // Bottom-right ellipse box extends left and up from the inner bottom-right corner.
        ArcPointHelper.computeArcPoint(
            outerRect.right - brRx * 2f, outerRect.bottom - 2f * brRy,
            outerRect.right, outerRect.bottom,
            boundsRect.right, boundsRect.bottom,
            outerRect.right, outerRect.bottom,
            bottomRightPoint
        )

        // 每边边缘路径（用于裁剪边区）
        for (p in sideClipPaths) p.reset()
        // Clip quads must be built after the four corner points above, because buildOuterSidePath
        // reads them.
        for (p in sideStrokePaths) p.reset()
        buildOuterSidePath(BorderSide.LEFT, sideClipPaths[0])
        buildOuterSidePath(BorderSide.TOP, sideClipPaths[1])
        buildOuterSidePath(BorderSide.RIGHT, sideClipPaths[2])
        buildOuterSidePath(BorderSide.BOTTOM, sideClipPaths[3])

        // 用边框内区路径来跑“沿路径分段”的虚线/点线
        buildInnerSidePath(BorderSide.LEFT, sideStrokePaths[0])
        // Centre lines depend on innerRect and innerRadii, which are set earlier in this method.
        buildInnerSidePath(BorderSide.TOP, sideStrokePaths[1])
        buildInnerSidePath(BorderSide.RIGHT, sideStrokePaths[2])
        buildInnerSidePath(BorderSide.BOTTOM, sideStrokePaths[3])
        // Lengths are cached here so drawSideDashes can space dashes without measuring again. This
        // leaves pathMeasure pointing at the bottom path.
        for (i in sideStrokePaths.indices) {
            pathMeasure.setPath(sideStrokePaths[i], false)
            sideLengths[i] = pathMeasure.length
        }
    }

    // 无圆角时逐边绘制边框：实线画梯形，虚线/点线裁剪到该边梯形后沿边中线分段绘制
    fun drawSideBorder(
        canvas: Canvas,
        side: BorderSide,
        widthLocal: Float,
        color: Int,
        style: Int,
        l: Float, t: Float, r: Float, b: Float,
        wL: Float, wT: Float, wR: Float, wB: Float
    ) {
        // Draws one side on the no-radius route. Solid sides become trapezoids; dashed or dotted
        // sides are clipped to that trapezoid and drawn along the side's centre line. Zero width,
        // a fully transparent colour (exactly 0) or style none draws nothing.
        if (widthLocal <= 0f || color == Color.TRANSPARENT || style == BORDER_STYLE_NONE) return

        // Solid sides use the same trapezoids as the all-solid branch of draw, with r and b taken
        // directly as edges.
        if (style == BORDER_STYLE_SOLID) {
            when (side) {
                // The per-side widths place the inner corners, so neighbouring trapezoids meet on
                // each corner's diagonal.
                BorderSide.LEFT -> drawQuad(
                    canvas, color,
                    l, t,
                    l + wL, t + wT,
                    l + wL, b - wB,
                    l, b
                )

                BorderSide.TOP -> drawQuad(
                    canvas, color,
                    l, t,
                    l + wL, t + wT,
                    r - wR, t + wT,
                    r, t
                )

                BorderSide.RIGHT -> drawQuad(
                    canvas, color,
                    r, t,
                    r, b,
                    r - wR, b - wB,
                    r - wR, t + wT
                )

                BorderSide.BOTTOM -> drawQuad(
                    canvas, color,
                    l, b,
                    r, b,
                    r - wR, b - wB,
                    l + wL, b - wB
                )

                else -> {}
            }
            return
        }

        // DASHED/DOTTED：先裁剪到该边的梯形区域，再沿边中线分段绘制
        val clip = canvas.save()
        // The saved count is restored at the end, which removes this clip and anything nested
        // after it.
        tempPath.reset()
        when (side) {
            BorderSide.LEFT -> {
                tempPath.moveTo(l, t)
                tempPath.lineTo(l + wL, t + wT)
                tempPath.lineTo(l + wL, b - wB)
                tempPath.lineTo(l, b)
            }

            BorderSide.TOP -> {
                tempPath.moveTo(l, t)
                tempPath.lineTo(l + wL, t + wT)
                tempPath.lineTo(r - wR, t + wT)
                tempPath.lineTo(r, t)
            }

            BorderSide.RIGHT -> {
                tempPath.moveTo(r, t)
                tempPath.lineTo(r, b)
                tempPath.lineTo(r - wR, b - wB)
                tempPath.lineTo(r - wR, t + wT)
            }

            BorderSide.BOTTOM -> {
                tempPath.moveTo(l, b)
                tempPath.lineTo(r, b)
                tempPath.lineTo(r - wR, b - wB)
                tempPath.lineTo(l + wL, b - wB)
            }

            else -> {}
        }
        tempPath.close()
        // Dashes and dots are drawn past the corners and then trimmed by this clip, so
        // neighbouring sides do not overlap.
        canvas.clipPath(tempPath)

        // Paint state is saved here and restored at the end, so callers see the paint unchanged.
        val savedStyle = paint.style
        val savedColor = paint.color
        val savedWidth = paint.strokeWidth
        val savedAA = paint.isAntiAlias
        val savedCap = paint.strokeCap

        paint.style = Paint.Style.STROKE
        paint.color = color
        paint.strokeWidth = widthLocal
        paint.isAntiAlias = true

        // Dashes are twice the width long, with a nominal gap of one width, and each is centred on
        // an evenly spaced point. Example: width 2 on a 100-long segment gives dash 4 and step 6.
        // The count is round(16.7) = 17, so the interval is about 5.88 and 18 dashes are centred
        // at 0, 5.88, ..., 100.
        if (style == BORDER_STYLE_DASHED) {
            paint.strokeCap = Paint.Cap.BUTT
            val dash = widthLocal * 2f
            val step = dash + widthLocal
            val halfDash = dash / 2f
            // The centre-line segment runs from the middle of one corner to the middle of the
            // other.
            val segment = getSideSegment(side, l, t, r, b)
            if (!(segment.length <= 0f)) {
                // Lowering the count keeps each interval at least one dash long, so dashes do not
                // run together. The loop stops at 1.
                var count = max(1, (segment.length / step).roundToInt())
                while (count > 1 && segment.length / count < dash) count--
                val interval = segment.length / count
                // Inclusive range: count + 1 dashes, so both ends get one. Half of each end dash
                // lies outside the clip.
                for (i in 0..count) {
                    val pos = i * interval
                    // Dash ends can fall outside the segment; the trapezoid clip cuts them off.
                    val start = pos - halfDash
                    val end = pos + halfDash
                    canvas.drawLine(
                        segment.deltaX * start + segment.startX,
                        start * segment.deltaY + segment.startY,
                        segment.deltaX * end + segment.startX,
                        segment.deltaY * end + segment.startY,
                        paint
                    )
                }
            }
        } else if (style == BORDER_STYLE_DOTTED) {
            // 点线：填充圆，直径=widthLocal，中心步进约 2*widthLocal
            paint.strokeCap = Paint.Cap.ROUND
            // Dots have a diameter equal to the width and are spaced about two widths apart.
            // Example: width 2 on length 100 gives count 25, interval 4 and 26 dots of radius 1.
            val step = widthLocal * 2f
            val radius = widthLocal / 2f
            val segment = getSideSegment(side, l, t, r, b)
            if (!(segment.length <= 0f)) {
                // At least one interval, so even a very short segment gets dots at both ends.
                val count = max(1, (segment.length / step).roundToInt())
                val interval = segment.length / count
                val dotStyle = paint.style
                // Dots are filled circles, so the ROUND cap set above has no effect on them.
                paint.style = Paint.Style.FILL
                // Inclusive range again, placing a dot at each end of the segment.
                for (i in 0..count) {
                    val pos = i * interval
                    canvas.drawCircle(
                        segment.deltaX * pos + segment.startX,
                        segment.deltaY * pos + segment.startY,
                        radius,
                        paint
                    )
                }
                paint.style = dotStyle
            }
        }

        // Restores everything saved above, including the anti-aliasing that the all-solid branch
        // in draw turns off.
        paint.style = savedStyle
        paint.color = savedColor
        paint.strokeWidth = savedWidth
        paint.isAntiAlias = savedAA
        paint.strokeCap = savedCap
        // Drops the trapezoid clip added for this side.
        canvas.restoreToCount(clip)
    }

    // Centre line of one side on the no-radius route: a start point, a unit direction and a
    // length. The line runs from the middle of one corner square to the middle of the other.
    // Example: top with l=0, r=100, wL=4 and wR=2 starts at x=2 with length 97, ending at 99 = r −
    // wR/2.
    private fun getSideSegment(
        side: BorderSide,
        l: Float,
        t: Float,
        r: Float,
        b: Float
    ): EdgeCenterSegment {
        // Widths are re-read here rather than passed in, so they follow the same default-width
        // rules.
        val wL = BorderSide.LEFT.getWidthAt()
        val wT = BorderSide.TOP.getWidthAt()
        val wR = BorderSide.RIGHT.getWidthAt()
        val wB = BorderSide.BOTTOM.getWidthAt()
        // Lengths are clamped at 0. A side shorter than its corners yields an empty segment, and
        // the callers then skip drawing.
        return when (side) {
            // Top runs left to right along y = t + wT/2.
            BorderSide.TOP -> EdgeCenterSegment(
                l + wL / 2f,
                t + wT / 2f,
                1f,
                0f,
                ((r - l) - (wL + wR) / 2f).coerceAtLeast(0f)
            )

            // Right runs downward along x = r − wR/2.
            BorderSide.RIGHT -> EdgeCenterSegment(
                r - wR / 2f,
                t + wT / 2f,
                0f,
                1f,
                ((b - t) - (wT + wB) / 2f).coerceAtLeast(0f)
            )

            BorderSide.BOTTOM -> EdgeCenterSegment(
                l + wL / 2f,
                b - wB / 2f,
                1f,
                0f,
                ((r - l) - (wL + wR) / 2f).coerceAtLeast(0f)
            )

            // Left shares its start point with top but runs downward.
            BorderSide.LEFT -> EdgeCenterSegment(
                l + wL / 2f,
                t + wT / 2f,
                0f,
                1f,
                ((b - t) - (wT + wB) / 2f).coerceAtLeast(0f)
            )

            else -> EdgeCenterSegment(0f, 0f, 0f, 0f, 0f)
        }
    }

    // 有圆角时逐边绘制：裁剪到该边外区，实线整块填充，虚线/点线沿内区中线分段
    fun drawSideDashes(canvas: Canvas, side: BorderSide, widthLocal: Float, color: Int, style: Int) {
        // Draws one side on the rounded route. The canvas is clipped to that side's quadrilateral
        // minus outerPath, leaving that side's slice of the border band. Zero width, an alpha of 0
        // or style none draws nothing; other sides are ignored.
        if (widthLocal <= 0f || Color.alpha(color) == 0 || style == BORDER_STYLE_NONE) return

        // Same index order as sideClipPaths and sideStrokePaths.
        val idx = when (side) {
            BorderSide.LEFT -> 0
            BorderSide.TOP -> 1
            BorderSide.RIGHT -> 2
            BorderSide.BOTTOM -> 3
            else -> return
        }

        // Paint state saved here and restored at the end.
        val originStyle = paint.style
        val originColor = paint.color
        val originWidth = paint.strokeWidth
        val originAA = paint.isAntiAlias
        val originCap = paint.strokeCap

        // Relies on updatePaths having run, because the clip and centre paths come from the last
        // rebuild.
        val clipSide = sideClipPaths[idx]
        val save = canvas.save()
        // Two clips are combined: inside the side quad, and outside the inner-edge rounded rect.
        canvas.clipPath(clipSide)
        // DIFFERENCE removes the area inside the border, so fills and dashes never reach the
        // content region.
        canvas.clipPath(outerPath, Region.Op.DIFFERENCE)

        // 颜色按总 alpha 叠加
        val a = when (alpha) {
            // Same alpha scaling as draw, with the shortcut that alpha 255 leaves the colour as
            // is.
            255 -> color
            0 -> color and 0x00FFFFFF
            else -> (color and 0x00FFFFFF) or ((((color ushr 24) * (alpha + (alpha shr 7))) shr 8) shl 24)
        }
        // Forces anti-aliasing so curved dash ends along the corners look smooth.
        paint.color = a
        paint.isAntiAlias = true

        when (style) {
            // Filling the whole quad is enough; the clip reduces it to the border band of this
            // side.
            BORDER_STYLE_SOLID -> {
                paint.style = Paint.Style.FILL
                canvas.drawPath(clipSide, paint)
            }

            BORDER_STYLE_DASHED, BORDER_STYLE_DOTTED -> {
                // Centre line that starts and ends at the 45° point of each corner arc. Length is
                // taken from the cache.
                val centerPath = sideStrokePaths[idx]
                val total = sideLengths[idx]
                // A zero-length path (for example on empty bounds) draws nothing.
                if (!(total <= 0f)) {
                    // Re-targets the shared measurer, because updatePaths left it on the last
                    // side.
                    pathMeasure.setPath(centerPath, false)
                    if (style == BORDER_STYLE_DOTTED) {
                        // 点线：使用填充圆，直径=widthLocal，中心步进约 2*widthLocal
                        val radius = widthLocal / 2f
                        // Example: width 3 on length 60 gives round(60/6) = 10 intervals of 6 and
                        // 11 dots of radius 1.5.
                        val count = max(1, (total / (widthLocal * 2f)).roundToInt())
                        val step = total / count
                        paint.style = Paint.Style.FILL

                        // Inclusive range, so both corner ends of the path get a dot.
                        for (i in 0..count) {
                            val at = i * step
                            pathMeasure.getPosTan(at, posTan, null)
                            canvas.drawCircle(posTan[0], posTan[1], radius, paint)
                        }
                    } else {
                        // 虚线：段长 2*widthLocal，沿内区中线截取分段
                        val dash = widthLocal * 2f
                        // Example: width 3 on length 50 gives dash 6, and round(50/9) = 6
                        // intervals of about 8.33, which is at least 6. The loop makes 7 dashes,
                        // with the end ones clipped to half length.
                        var count = max(1, (total / (dash + widthLocal)).roundToInt())
                        // Lowers the count until each interval holds at least one full dash,
                        // stopping at 1.
                        while (count > 1 && total / count < dash) count--
                        val step = total / count

                        // Dashes are stroked along the path with butt caps, so their length is
                        // exactly stop − start.
                        paint.style = Paint.Style.STROKE
                        paint.strokeWidth = widthLocal
                        paint.strokeCap = Paint.Cap.BUTT

                        for (i in 0..count) {
                            val pos = i * step
                            // Clamped to the path, so end dashes are shortened rather than
                            // extended past the 45° corner point.
                            val start = (pos - dash / 2).coerceAtLeast(0f)
                            val stop = (pos + dash / 2).coerceAtMost(total)
                            // Skips dashes that clamping reduced to nothing.
                            if (stop <= start) continue
                            segmentPath.reset()
                            // getSegment starts each piece with a moveTo, so dashes stay separate.
                            // It returns false for ranges it cannot extract, and those are
                            // skipped.
                            if (pathMeasure.getSegment(start, stop, segmentPath, true)) {
                                canvas.drawPath(segmentPath, paint)
                            }
                        }
                    }
                }
            }
        }

        // 恢复以免影响后续绘制
        canvas.restoreToCount(save)
        // Paint is restored after the canvas, so later steps see the original paint and clip.
        paint.style = originStyle
        paint.color = originColor
        paint.strokeWidth = originWidth
        paint.isAntiAlias = originAA
        paint.strokeCap = originCap
    }

    // 沿边框内区构建每条边的中线路径（两端各取角弧的 45°）
    private fun buildInnerSidePath(side: BorderSide, path: Path) {
        // Builds one side's centre line on innerRect using innerRadii. The line starts 45° into
        // the first corner arc, finishes that arc, runs straight to the next corner and covers the
        // first 45° of its arc. Angles follow Canvas arcs: 0° points right and 90° points down.
        val l = innerRect.left
        val t = innerRect.top
        val r = innerRect.right
        val b = innerRect.bottom

        // Corner radii in x/y pairs for top-left, top-right, bottom-right and bottom-left, named
        // per corner.
        val rtRx = innerRadii[0]
        val rtRy = innerRadii[1]
        val rtrX = innerRadii[2]
        val rtrY = innerRadii[3]
        val rbRx = innerRadii[4]
        val rbRy = innerRadii[5]
        val rblX = innerRadii[6]
        val rblY = innerRadii[7]

        // Starts empty. Sides other than the four edges leave it empty, which gives length 0.
        path.reset()
        when (side) {
            // Left side runs upward: from the bottom-left arc's 135° point to 180°, then up to the
            // top-left arc from 180° to 225°.
            BorderSide.LEFT -> {
                // left中线：左下 135°→180°，左上 180°→225°
                val leftTopPaddingX = l
                // Top of the bottom-left ellipse box, which sits at the bottom of innerRect.
                val leftTopPaddingY = b - rblY * 2f

                // The arc's first point becomes the path start, so the arc added next begins where
                // the path already is.
                computeArcPoint(arcPoint, leftTopPaddingX, leftTopPaddingY, rblX, rblY, 135f)
                path.moveTo(arcPoint[0], arcPoint[1])
                addCornerArc(path, leftTopPaddingX, leftTopPaddingY, rblX, rblY, 135f)

                // The point where the straight edge meets the top-left arc, so the line runs along
                // the left side.
                computeArcPoint(arcPoint, l, t, rtRx, rtRy, 180f)
                path.lineTo(arcPoint[0], arcPoint[1])
                addCornerArc(path, l, t, rtRx, rtRy, 180f)
            }

            BorderSide.TOP -> {
                // top 中线：左上 225°→270°，右上 270°→315°
                val leftTopPaddingX = l
                val leftTopPaddingY = t
                computeArcPoint(arcPoint, leftTopPaddingX, leftTopPaddingY, rtRx, rtRy, 225f)
                path.moveTo(arcPoint[0], arcPoint[1])
                addCornerArc(path, leftTopPaddingX, leftTopPaddingY, rtRx, rtRy, 225f)

                // Left edge of the top-right ellipse box, which sits against innerRect.right.
                val rightTopPaddingX = r - rtrX * 2f
                val rightTopPaddingY = t

                computeArcPoint(arcPoint, rightTopPaddingX, rightTopPaddingY, rtrX, rtrY, 270f)
                path.lineTo(arcPoint[0], arcPoint[1])
                addCornerArc(path, rightTopPaddingX, rightTopPaddingY, rtrX, rtrY, 270f)
            }

            BorderSide.RIGHT -> {
                // right 中线：右上 315°→0°，右下 0°→45°
                val rightTopPaddingX = r - rtrX * 2f
                // Right side runs downward: top-right from 315° to 360°, then down to bottom-right
                // from 0° to 45°.
                val rightTopPaddingY = t
                computeArcPoint(arcPoint, rightTopPaddingX, rightTopPaddingY, rtrX, rtrY, 315f)
                path.moveTo(arcPoint[0], arcPoint[1])
                addCornerArc(path, rightTopPaddingX, rightTopPaddingY, rtrX, rtrY, 315f)

                // Bottom-right ellipse box sits in innerRect's bottom-right corner.
                val rightBottomPaddingX = r - rbRx * 2f
                val rightBottomPaddingY = b - rbRy * 2f
                computeArcPoint(arcPoint, rightBottomPaddingX, rightBottomPaddingY, rbRx, rbRy, 0f)
                path.lineTo(arcPoint[0], arcPoint[1])
                addCornerArc(path, rightBottomPaddingX, rightBottomPaddingY, rbRx, rbRy, 0f)
            }

            BorderSide.BOTTOM -> {
                // bottom 中线：右下 45°→90°，左下 90°→135°
                val rightBottomPaddingX = r - rbRx * 2f
                val rightBottomPaddingY = b - rbRy * 2f
                computeArcPoint(arcPoint, rightBottomPaddingX, rightBottomPaddingY, rbRx, rbRy, 45f)
                path.moveTo(arcPoint[0], arcPoint[1])
                addCornerArc(path, rightBottomPaddingX, rightBottomPaddingY, rbRx, rbRy, 45f)

                // Bottom side runs right to left: bottom-right from 45° to 90°, then bottom-left
                // from 90° to 135°.
                val leftTopPaddingY = b - rblY * 2f
                computeArcPoint(arcPoint, l, leftTopPaddingY, rblX, rblY, 90f)
                path.lineTo(arcPoint[0], arcPoint[1])
                addCornerArc(path, l, leftTopPaddingY, rblX, rblY, 90f)
            }

            else -> {}
        }
    }

    // Adds a 45° sweep of the corner ellipse, starting at start degrees. With a zero radius the
    // corner is a point, so a line to that point is added instead, keeping the path connected.
    private fun addCornerArc(path: Path, left: Float, top: Float, rx: Float, ry: Float, start: Float) {
        // With rx or ry at 0, computeArcPoint returns left + rx, top + ry, which is the square
        // corner itself.
        if (rx <= 0f || ry <= 0f) {
            computeArcPoint(arcPoint, left, top, rx, ry, start + 45f)
            path.lineTo(arcPoint[0], arcPoint[1])
            return
        }

        // The ellipse box is rebuilt from left/top and twice the radii, matching how
        // computeArcPoint finds the centre.
        val rect = arcRect.apply {
            this.left = left
            this.top = top
            right = left + rx * 2f
            bottom = top + ry * 2f
        }
        // arcTo without forced move joins the arc to the current point with a line when they
        // differ.
        path.arcTo(rect, start, 45f)
    }


    // Fills the quadrilateral through the four points in order with the current paint style. It
    // sets only the colour, so the caller must already have FILL in effect.
    private fun drawQuad(
        canvas: Canvas,
        color: Int,
        x0: Float, y0: Float,
        x1: Float, y1: Float,
        x2: Float, y2: Float,
        x3: Float, y3: Float
    ) {
        // Only an exact 0 colour is skipped; other colours with 0 alpha are still drawn.
        if (color == Color.TRANSPARENT) return
        paint.color = color
        tempPath.reset()
        tempPath.moveTo(x0, y0)
        tempPath.lineTo(x1, y1)
        tempPath.lineTo(x2, y2)
        tempPath.lineTo(x3, y3)
        // Returning to the first point closes the outline for filling.
        tempPath.lineTo(x0, y0)
        canvas.drawPath(tempPath, paint)
    }

    // Clips the canvas to the area inside the border, for example before drawing content. With
    // empty bounds, the canvas is left unclipped.
    fun clipCanvas(canvas: Canvas) {
        // Returns before any path work, so an empty drawable does not restrict the canvas at all.
        if (bounds.isEmpty) {
            // nothing to draw
            return
        }

        // Evaluate clip
        run {
            // clipPath is rebuilt on every call; nothing from an earlier call is kept.
            clipPath.reset()

            // Copy of the bounds as floats. The branches below compare against it and may inset
            // it.
            val clipPathBounds = RectF(bounds)
            if (clipPathBounds.isEmpty) {
                // nothing to draw
                return@run
            }

            // Refits radii to this rectangle before any path is built from them.
            computeScaledRadii(clipPathBounds)
            // When the rectangle equals the bounds, the cached inner-edge path applies: the bounds
            // minus border widths, with reduced radii.
            if (clipPathBounds == RectF(bounds)) {
                updatePaths()
                // If no bounds change we can just reuse the generated outerPath
                clipPath.addPath(outerPath)
            } else if (cornerRadii != null) {
                // Create a Path using the bounds/radii
                computeScaledRadii(clipPathBounds)

                // This branch builds a rounded rect straight from the fitted radii over the
                // rectangle, without subtracting border widths.
                val radii = scaledRadii ?: CornerValues().also {
                    scaledRadii = it
                }

                val topLeft = radii.cornerRadii[CornerPosition.TOP_LEFT] ?: 0f
                val topRight = radii.cornerRadii[CornerPosition.TOP_RIGHT] ?: 0f
                val bottomRight = radii.cornerRadii[CornerPosition.BOTTOM_RIGHT] ?: 0f
                val bottomLeft = radii.cornerRadii[CornerPosition.BOTTOM_LEFT] ?: 0f

                // Pairs each corner's radius for x and y in addRoundRect order: top-left,
                // top-right, bottom-right, bottom-left.
                clipPath.addRoundRect(
                    clipPathBounds,
                    floatArrayOf(
                        topLeft,
                        topLeft,
                        topRight,
                        topRight,
                        bottomRight,
                        bottomRight,
                        bottomLeft,
                        bottomLeft,
                    ),
                    Path.Direction.CW,
                )
            } else {
                // If we have no radius, inset the bounds by the border widths
                val borderWidths = borderWidths
                // The rectangle is inset by each effective side width when a width holder exists;
                // without one, the full rectangle is used.
                if (borderWidths != null) {
                    clipPathBounds.left += BorderSide.LEFT.getWidthAt()
                    clipPathBounds.top += BorderSide.TOP.getWidthAt()
                    clipPathBounds.right -= BorderSide.RIGHT.getWidthAt()
                    clipPathBounds.bottom -= BorderSide.BOTTOM.getWidthAt()
                }
                clipPath.addRect(clipPathBounds, Path.Direction.CW)
            }
        }

        // Intersects with the current clip, so repeated calls only narrow it.
        canvas.clipPath(clipPath)
    }


    // Shared defaults, the border-style codes read from borderStyles, and the geometry helper used
    // by the centre-line builder.
    companion object {
        /**
         * Width used for a side that has a style but is not in enabledSides: 3 converted by
         * ValueHelper.value2px.
         */
        val DEFAULT_STROKE_WIDTH = ValueHelper.value2px(3f)

        /**
         * Style codes stored in borderStyles: 0 none, 1 solid, 2 dashed, 3 dotted. Other values
         * draw nothing on either route except as non-none for width defaults.
         */
        private const val BORDER_STYLE_NONE = 0
        private const val BORDER_STYLE_SOLID = 1
        private const val BORDER_STYLE_DASHED = 2
        private const val BORDER_STYLE_DOTTED = 3

        /**
         * Factory used by the lazy outlineProvider property.
         */
        fun createOutlineProvider(drawable: RoundedBorderDrawable): RoundedOutlineProvider {
            return RoundedOutlineProvider(drawable)
        }

        // 计算椭圆角（外接矩形左上角 left/top，半径 rx/ry）上 45° 倍数角度处的点；
        // 半径不大于 0 时退化为 (left + rx, top + ry)
        fun computeArcPoint(
            out: FloatArray,
            left: Float, top: Float, rx: Float, ry: Float, deg: Float
        ) {
            // Point on the ellipse in box (left, top, 2rx, 2ry) at a multiple of 45°. It is the
            // centre plus the unit direction scaled by rx and ry. Example: box at 0,0 with radius
            // 10 at 225° gives (10 − 7.07, 10 − 7.07) ≈ (2.93, 2.93).
            if (!(rx <= 0f || ry <= 0f)) {
                val ux: Float
                val uy: Float
                // Exact float match against the eight multiples of 45°; any other angle yields the
                // centre.
                when (deg) {
                    0f -> {
                        ux = 1f; uy = 0f
                    }

                    // 0.70710677 is cos 45° = sin 45°, so the diagonal points land on the ellipse
                    // rather than on its box.
                    45f -> {
                        ux = 0.70710677f; uy = 0.70710677f
                    }

                    90f -> {
                        ux = 0f; uy = 1f
                    }

                    135f -> {
                        ux = -0.70710677f; uy = 0.70710677f
                    }

                    180f -> {
                        ux = -1f; uy = 0f
                    }

                    225f -> {
                        ux = -0.70710677f; uy = -0.70710677f
                    }

                    270f -> {
                        ux = 0f; uy = -1f
                    }

                    315f -> {
                        ux = 0.70710677f; uy = -0.70710677f
                    }

                    else -> {
                        // 其它角度取椭圆中心
                        ux = 0f; uy = 0f
                    }
                }
                // The centre is (left + rx, top + ry), offset by the direction scaled separately
                // along x and y.
                out[0] = ux * rx + (left + rx)
                out[1] = uy * ry + (top + ry)

            } else {
                // A zero or negative radius yields left + rx, top + ry with no direction applied.
                out[0] = left + rx
                out[1] = top + ry
            }
        }
    }

}
