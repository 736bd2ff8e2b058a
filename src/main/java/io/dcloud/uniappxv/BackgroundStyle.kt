/*
 * Holds the background, border, corner-radius, gradient and box-shadow state of one native view
 * and turns it into a single Drawable for that view. The setters write into either a ColorDrawable
 * or a lazily created RoundedBorderDrawable and set dirty. applyBackground later reads that state,
 * resolves radii against the layout size, stacks outer shadow, base drawable and inset shadow into
 * a LayerDrawable with insets, and passes the result to the view only when it differs from
 * appliedDrawable. useColorDrawable picks which base drawable is live, and reset switches from the
 * color path to the border path. getPropertyValue reads the same state back as CSS text, keyed by
 * numeric property ids.
 */
package io.dcloud.uniappxv

import android.graphics.Color
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.util.SparseIntArray
import io.dcloud.uniappxv.runtime.UniCSSUnitValue
import io.dcloud.uniappxv.runtime.UniNativeBorderStyle
import io.dcloud.uniappxv.runtime.UniNativeBoxShadow
import io.dcloud.uniappxv.runtime.UniNativeLinearGradient
import io.dcloud.uniappxv.runtime.UniNativeLinearGradientColorStop
import io.dcloud.uniappxv.runtime.UniNativeLinearGradientDirectionType
import io.dcloud.uniappxv.utils.ValueHelper
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * dirty starts true, so the first applyBackground with a view always builds a background. The
 * class reads borderDrawable and colorDrawable through useColorDrawable, never both at once.
 * fillWidth, fillHeight, shadowWidth and shadowHeight are only written here, in applyBackground,
 * and are never read inside this class.
 */
class BackgroundStyle (
    var borderDrawable: RoundedBorderDrawable? = null,
    /**
     * 使用color的方式去创建，此时不需要borderDrawable相关定义
     */
    var colorDrawable: ColorDrawable? = null,
    /**
     * 外部阴影
     */
    var outerShadowDrawable: BoxShadowDrawable2? = null,
    /**
     * 内部阴影
     */
    var insetShadowDrawable: BoxShadowDrawable? = null,
    /**
     * 阴影
     */
    var boxShadow: UniNativeBoxShadow? = null,
    /**
     * 圆角左上角
     */
    var topLeftRadius: UniCSSUnitValue? = null,
    /**
     * 圆角右上角
     */
    var topRightRadius: UniCSSUnitValue? = null,
    /**
     * 圆角左下角
     */
    var bottomLeftRadius: UniCSSUnitValue? = null,
    /**
     * 圆角右下角
     */
    var bottomRightRadius: UniCSSUnitValue? = null,
    /**
     * 用于记录rect以前的模式
     */
    var fillWidth: Int? = null,
    /**
     * 用于记录rect以前的模式
     */
    var fillHeight: Int? = null,
    /**
     * 用于记录rect以前的模式
     */
    var shadowWidth: Int? = null,
    /**
     * 用于记录rect以前的模式
     */
    var shadowHeight: Int? = null,
    /**
     * 应用的背景
     */
    var appliedDrawable: Drawable? = null,
    /**
     * 设置背景的颜色
     */
    @set:JvmName("assignSolidColor") var solidColor: Int? = null,
    /**
     * 设置渐变
     */
    var linearGradient: UniNativeLinearGradient? = null,
    /**
     * 该背景需要重新更新
     */
    var dirty: Boolean = true,
    /**
     * true colorDrawable 非空，false borderDrawable 非空
     */
    var useColorDrawable :Boolean = true
) {
    /**
     * 构造渐变 CSS：linear-gradient(to bottom right, #xxx 33%, #xxx 66%, #xxx 100%)
     */
    fun buildGradientCss(): String {
        // Without a gradient the result is the CSS keyword none. Otherwise the direction name
        // comes first, followed by every color stop formatted by formatColorStop and joined with
        // ", ".
        val lg = linearGradient ?: return "none"
        val dir = UniNativeLinearGradientDirectionType.toName(lg.direction)
        val stops =  lg.colorStops.joinToString(", ") { formatColorStop(it) }
        return "linear-gradient($dir, $stops)"
    }

    /**
     * 确保有borderDrawable
     */
    fun ensureBorderDrawable() : RoundedBorderDrawable{
        // Creates the drawable at most once and stores it back. Every border setter and
        // applyBackground then mutate the same instance.
        val drawable = borderDrawable ?: RoundedBorderDrawable()
        borderDrawable = drawable
        return drawable
    }

    /**
     * 检测是否有百分比圆角（需要延迟到 layout 后处理）
     */
    fun hasPercentRadius(): Boolean {
        // Unit 4 is the unit that resolveRadius treats as a percentage. Null corners are skipped,
        // and one matching corner is enough.
        return listOf(
            topLeftRadius, topRightRadius, bottomLeftRadius, bottomRightRadius
        ).any { it != null && it.unit == 4 }
    }

    /**
     * 切换为使用borderDrawable，并重新应用背景颜色
     */
    fun reset(){
        // Only acts while still on the color path, so a second call does nothing. Dropping
        // colorDrawable and replaying solidColor through setSolidColor moves the stored color onto
        // borderDrawable.borderColor. A null solidColor is not replayed.
        if(useColorDrawable){
            useColorDrawable = false
            colorDrawable = null
            dirty = true
            solidColor?.run(::setSolidColor)
        }
    }

    /**
     * 获取borderWidth从上下左右,0为left，1为top，2为right，3为bottom
     * @param side 边框类型：0 左边框 1 上边框；2 右边框；3 底边框；8：全部
     * */
    fun getBorderWidth(side : BorderSide): Int {
        // A missing drawable counts as width 0. The dip value is truncated by toInt, so 2.7
        // becomes 2 and anything under 1 becomes 0.
        return ValueHelper.value2dip(borderDrawable?.getBorderWidth(side)?:0f).toInt()
    }

    /**
     * 设置borderStyle从上下左右,0为left，1为top，2为right，3为bottom，如果为ALL，表示设置四边
     * @param side 边框类型：0 左边框 1 上边框；2 右边框；3 底边框；8：全部
     * */
    fun setBorderStyle(side : BorderSide, type : Int) {
        val drawable = ensureBorderDrawable()
        var styles = drawable.borderStyles
        if(styles == null){
            // Keys are BorderSide ordinals. The ALL slot is seeded with 0 so it can be compared on
            // the first call.
            styles = SparseIntArray(5)
            drawable.borderStyles = styles
            styles.put(BorderSide.ALL.ordinal, 0)
        }
        val key = side.ordinal
        // Only the slot of the given side is compared. For ALL this is the ALL slot, so the four
        // sides are rewritten only when the ALL entry itself changes.
        val current = SparseArrays.getIntOrDefault(styles, key, 0)
        val parsed = UniNativeBorderStyle.from(type)
        if (current != parsed) {
            if (side == BorderSide.ALL) {
                styles.put(BorderSide.ALL.ordinal, parsed)
                styles.put(BorderSide.TOP.ordinal, parsed)
                styles.put(BorderSide.LEFT.ordinal, parsed)
                styles.put(BorderSide.RIGHT.ordinal, parsed)
                styles.put(BorderSide.BOTTOM.ordinal, parsed)
            } else {
                styles.put(key, parsed)
            }
            drawable.dirty = true
            drawable.invalidateSelf()
        }
        // The outer flag is set even when nothing changed, so the next applyBackground still
        // rebuilds.
        dirty = true
    }

    /**
     * 获取指定边的边框样式
     */
    fun getBorderStyle(side : BorderSide): Int {
        // A missing side slot reads as 0. With no drawable at all, null is passed to
        // UniNativeBorderStyle.from.
        return UniNativeBorderStyle.from(borderDrawable?.let {
            SparseArrays.getIntOrDefault(it.borderStyles, side.ordinal, 0)
        })
    }

    /**
     * Returns CSS text for the given property id and null for any id not listed. Border colors
     * fall back to Color.BLACK when the drawable exists but has no entry for a side, and to 0 when
     * there is no border drawable.
     */
    fun getPropertyValue(propertyId: Int): String? {
        when (propertyId) {
            // 边框颜色
            56 -> {
                // This is the same top-color read as under id 58. The ?: 0 branch only applies
                // when borderDrawable is null.
                val top = borderDrawable?.let { SparseArrays.getIntOrDefault(it.borderColors, BorderSide.TOP.ordinal, Color.BLACK) } ?: 0
                return ValueHelper.colorToString(top)
            }

            58 -> { // border-color
                val top = borderDrawable?.let { SparseArrays.getIntOrDefault(it.borderColors, BorderSide.TOP.ordinal, Color.BLACK) } ?: 0
                val right = borderDrawable?.let { SparseArrays.getIntOrDefault(it.borderColors, BorderSide.RIGHT.ordinal, Color.BLACK) } ?: 0
                val bottom = borderDrawable?.let { SparseArrays.getIntOrDefault(it.borderColors, BorderSide.BOTTOM.ordinal, Color.BLACK) } ?: 0
                val left = borderDrawable?.let { SparseArrays.getIntOrDefault(it.borderColors, BorderSide.LEFT.ordinal, Color.BLACK) } ?: 0
                // Collapses to one value when all four sides match. Otherwise the order is top,
                // right, bottom, left.
                return if (top == right && top == bottom && top == left) {
                    ValueHelper.colorToString(top)
                } else {
                    "${ValueHelper.colorToString(top)} ${ValueHelper.colorToString(right)} ${ValueHelper.colorToString(bottom)} ${ValueHelper.colorToString(left)}"
                }
            }

            61 -> return ValueHelper.colorToString(borderDrawable?.let { SparseArrays.getIntOrDefault(it.borderColors, BorderSide.LEFT.ordinal, Color.BLACK) } ?: 0)
            63 -> return ValueHelper.colorToString(borderDrawable?.let { SparseArrays.getIntOrDefault(it.borderColors, BorderSide.RIGHT.ordinal, Color.BLACK) } ?: 0)
            62 -> return ValueHelper.colorToString(borderDrawable?.let { SparseArrays.getIntOrDefault(it.borderColors, BorderSide.BOTTOM.ordinal, Color.BLACK) } ?: 0)

            // 圆角（单值：统一半径；多值：top/right/bottom/left）
            59 -> {
                // getCornerRadius returns dip, and formatPx only appends the px suffix.
                val v = getCornerRadius(CornerPosition.TOP_LEFT)
                return formatPx(v)
            }
            60 -> {
                val v = getCornerRadius(CornerPosition.TOP_RIGHT)
                return formatPx(v)
            }
            54 -> {
                val v = getCornerRadius(CornerPosition.BOTTOM_LEFT)
                return formatPx(v)
            }

             55 -> {
                val v = getCornerRadius(CornerPosition.BOTTOM_RIGHT)
                return formatPx(v)
            }

            57 -> {
                val tl = getCornerRadius(CornerPosition.TOP_LEFT)
                val tr = getCornerRadius(CornerPosition.TOP_RIGHT)
                val br = getCornerRadius(CornerPosition.BOTTOM_RIGHT)
                val bl = getCornerRadius(CornerPosition.BOTTOM_LEFT)
                val stl = formatPx(tl)
                val str = formatPx(tr)
                val sbr = formatPx(br)
                val sbl = formatPx(bl)
                // Follows the CSS border-radius shorthand order tl tr br bl. For example, 4,8,4,8
                // gives "4px 8px", and 4,8,6,8 gives "4px 8px 6px".
                return when {
                    tl == tr && tl == br && tl == bl -> stl
                    tl == br && tr == bl -> "$stl $str"
                    tr == bl -> "$stl $str $sbr"
                    else -> "$stl $str $sbr $sbl"
                }
            }

            // 仅上边框宽度
            27 -> {
                // Uses the truncated integer width from getBorderWidth, so fractional widths lose
                // their decimals here.
                val top = getBorderWidth(BorderSide.TOP)
                return formatPx(top)
            }

            // 仅上边框样式
            28 -> {
                val styleTop = UniNativeBorderStyle.toName(getBorderStyle(BorderSide.TOP))
                return styleTop
            }

            // 仅右边框宽度
            30 -> {
                val width = getBorderWidth(BorderSide.RIGHT)
                return formatPx(width)
            }
            // 仅右边框样式
            31 -> return UniNativeBorderStyle.toName(getBorderStyle(BorderSide.RIGHT))

            // 仅下边框宽度
            33 -> {
                val width = getBorderWidth(BorderSide.BOTTOM)
                return formatPx(width)
            }
            // 仅下边框样式
            34 -> return UniNativeBorderStyle.toName(getBorderStyle(BorderSide.BOTTOM))

            // 仅左边框宽度
            36 -> {
                val width = getBorderWidth(BorderSide.LEFT)
                return formatPx(width)
            }
            // 仅左边框样式
            37 -> return UniNativeBorderStyle.toName(getBorderStyle(BorderSide.LEFT))

            94 -> { // box-shadow
                // With no shadow the result is "none". The offsets are always emitted, and blur is
                // emitted whenever spread is non-zero, so that spread keeps its fourth position.
                // For example, offsets 2 and 3 with blur 0 and spread 1 give the offsets, a zero
                // blur, 1px, then the color.
                val bs = boxShadow ?: return "none"
                val parts = mutableListOf<String>()
                if (bs.isInset) parts.add("inset")
                // CSS顺序: offset-x offset-y blur-radius spread-radius color (除 inset / color 外其余为长度)
                // 根据你内部存储的语义: offsetX, offsetY, blurRadius, spreadRadius, color, isInset
                val blurRadius = ValueHelper.value2dip(bs.blurRadius)
                val spreadRadius = ValueHelper.value2dip(bs.spreadRadius)
                val offsetX = ValueHelper.value2dip(bs.offsetX)
                val offsetY = ValueHelper.value2dip(bs.offsetY)
                parts.add(formatPx(offsetX))
                parts.add(formatPx(offsetY))
                // Blur is written when either blur or spread is non-zero.
                if(blurRadius!=0f || spreadRadius != 0f){
                    parts.add(formatPx(blurRadius))
                }
                if(spreadRadius != 0f){
                    parts.add(formatPx(spreadRadius))
                }
                parts.add(ValueHelper.colorToString(bs.color))
                return parts.joinToString(" ")
            }

            // Returns "" unless all four widths, styles and colors are equal. Even then it needs a
            // positive width and a non-zero style.
            23 -> { // 缩写 border
                val w = getBorderWidth(BorderSide.TOP)
                val s = getBorderStyle(BorderSide.TOP)
                val c = borderDrawable?.let { SparseArrays.getIntOrDefault(it.borderColors, BorderSide.TOP.ordinal, Color.BLACK) } ?: 0
                if (w != getBorderWidth(BorderSide.RIGHT) || w != getBorderWidth(BorderSide.BOTTOM) || w != getBorderWidth(BorderSide.LEFT)) return ""
                if (s != getBorderStyle(BorderSide.RIGHT) || s != getBorderStyle(BorderSide.BOTTOM) || s != getBorderStyle(BorderSide.LEFT)) return ""
                if (c != (borderDrawable?.let { SparseArrays.getIntOrDefault(it.borderColors, BorderSide.RIGHT.ordinal, Color.BLACK) } ?: 0) ||
                    c != (borderDrawable?.let { SparseArrays.getIntOrDefault(it.borderColors, BorderSide.BOTTOM.ordinal, Color.BLACK) } ?: 0) ||
                    c != (borderDrawable?.let { SparseArrays.getIntOrDefault(it.borderColors, BorderSide.LEFT.ordinal, Color.BLACK) } ?: 0)) return ""
                return if (w > 0 && s != 0) {
                    "${formatPx(w)} ${UniNativeBorderStyle.toName(
                        s
                    )} ${ValueHelper.colorToString(c)}"
                } else ""
            }


            26 -> { // border-top
                val topWidth = getBorderWidth(BorderSide.TOP)
                // Zero width, including any width under 1 dip after truncation, produces "", not a
                // partial value.
                if(topWidth>0){
                    val topStyle = UniNativeBorderStyle.toName(getBorderStyle(BorderSide.TOP))
                    val topColor = ValueHelper.colorToString(borderDrawable?.let { SparseArrays.getIntOrDefault(it.borderColors, BorderSide.TOP.ordinal, Color.BLACK) } ?: 0)
                    return "${formatPx(topWidth)} $topStyle $topColor"
                }
                return ""
            }

            29 -> { // border-right
                val rightWidth = getBorderWidth(BorderSide.RIGHT)
                // Same rule as border-top: the right side must have a positive truncated width,
                // otherwise "" is returned.
                if(rightWidth > 0){
                    val rightStyle = UniNativeBorderStyle.toName(getBorderStyle(BorderSide.RIGHT))
                    val rightColor = ValueHelper.colorToString(borderDrawable?.let { SparseArrays.getIntOrDefault(it.borderColors, BorderSide.RIGHT.ordinal, Color.BLACK) } ?: 0)
                    return  "${formatPx(rightWidth)} $rightStyle $rightColor"
                }
                return ""
            }
            32 -> { // border-bottom
                val bottomWidth = getBorderWidth(BorderSide.BOTTOM)
                // Same rule for the bottom side: it must have a positive truncated width,
                // otherwise "" is returned.
                if(bottomWidth > 0){
                    val bottomStyle = UniNativeBorderStyle.toName(getBorderStyle(BorderSide.BOTTOM))
                    val bottomColor = ValueHelper.colorToString(borderDrawable?.let { SparseArrays.getIntOrDefault(it.borderColors, BorderSide.BOTTOM.ordinal, Color.BLACK) } ?: 0)
                    return "${formatPx(bottomWidth)} $bottomStyle $bottomColor"
                }
                return ""
            }

            35 -> { // border-left
                val leftWidth = getBorderWidth(BorderSide.LEFT)
                // Same rule for the left side: it must have a positive truncated width, otherwise
                // "" is returned.
                if(leftWidth > 0){
                    val leftStyle = UniNativeBorderStyle.toName(getBorderStyle(BorderSide.LEFT))
                    val leftColor = ValueHelper.colorToString(borderDrawable?.let { SparseArrays.getIntOrDefault(it.borderColors, BorderSide.LEFT.ordinal, Color.BLACK) } ?: 0)
                    return "${formatPx(leftWidth)} $leftStyle $leftColor"
                }
                return ""
            }
            25 -> { // border-style
                val top = UniNativeBorderStyle.toName(getBorderStyle(BorderSide.TOP))
                val right = UniNativeBorderStyle.toName(getBorderStyle(BorderSide.RIGHT))
                val bottom = UniNativeBorderStyle.toName(getBorderStyle(BorderSide.BOTTOM))
                val left = UniNativeBorderStyle.toName(getBorderStyle(BorderSide.LEFT))
                // Style names collapse to one when all four match, in the order top, right,
                // bottom, left.
                return if (top == right && top == bottom && top == left) top else "$top $right $bottom $left"
            }
            24 -> { // border-width
                // Id 24 always yields an empty string, whatever widths are set.
                return ""
            }
            // Shares its formatting with buildGradientCss, so a missing gradient reads as "none".
            66 -> return buildGradientCss()
            else -> return null
        }
    }

    /**
     * 获取圆角半径
     * @param position 圆角位置
     * @returns 圆角半径 dip
     */
    private fun getCornerRadius(position: CornerPosition): Float {
        // With no border drawable every corner reads 0.
        val drawable = borderDrawable ?: return 0f
        val radii = FloatArray(8)
        // fillRadii fills 8 floats. Only indexes 0, 2, 4 and 6 are read, mapped as top-left,
        // top-right, bottom-left and bottom-right.
        drawable.fillRadii(radii)
        val rawRadius =  when (position) {
            CornerPosition.TOP_LEFT -> radii[0]
            CornerPosition.TOP_RIGHT -> radii[2]
            CornerPosition.BOTTOM_RIGHT -> radii[6]
            CornerPosition.BOTTOM_LEFT -> radii[4]
            CornerPosition.ALL -> radii[0] // 仍返回左上角
        }
        return ValueHelper.value2dip(rawRadius)
    }


    /**
     * 设置背景颜色
     */
    fun setSolidColor(color: Int?){
        // The raw color is kept, even when null, so reset can replay it. A null color is painted
        // as Color.TRANSPARENT.
        solidColor = color
        val colorPri = color?:Color.TRANSPARENT
        if(useColorDrawable){
            // On the color path the ColorDrawable is created lazily and reused.
            val drawable = colorDrawable ?: ColorDrawable()
            colorDrawable = drawable
            drawable.color = colorPri
        }else{
            // On the border path the color goes to the border drawable's borderColor, which is
            // then invalidated.
            val drawable = ensureBorderDrawable()
            drawable.borderColor =  colorPri
            drawable.invalidateSelf()
        }
        // Nothing reaches the view until applyBackground runs with this flag set.
        dirty = true
    }

     /**
     * 设置边框宽度（0=left,1=top,2=right,3=bottom,8=all）
     * @param side 边框类型：0 左边框 1 上边框；2 右边框；3 底边框；8：全部(如果为 ALL，表示设置四边)
     * @param widthDip 宽度
     */
    fun setBorderWidth(side: BorderSide, widthDip: Float) {
        val drawable = ensureBorderDrawable()
        var widths = drawable.borderWidths
        if (widths == null) {
            // Width storage is created lazily on the first width set.
            widths = CornerValues()
            drawable.borderWidths = widths
        }
        // Snapshot of the four effective widths before the write. An ALL write can change
        // individual sides even when the ALL entry itself is unchanged.
        val left = drawable.getBorderWidth(BorderSide.LEFT)
        val top = drawable.getBorderWidth(BorderSide.TOP)
        val right = drawable.getBorderWidth(BorderSide.RIGHT)
        val bottom = drawable.getBorderWidth(BorderSide.BOTTOM)
        val oldBorders = floatArrayOf(left, top, right, bottom)
        // oldWidth is the stored entry for the exact key given. For ALL that is the ALL entry, not
        // any single side.
        val oldWidth = widths.keyStyles[side] ?: 0f
        if (side == BorderSide.ALL) {
            // For ALL the four sides are written here, and the ALL key itself is written just
            // below.
            widths.keyStyles[BorderSide.LEFT] = widthDip
            widths.keyStyles[BorderSide.TOP] = widthDip
            widths.keyStyles[BorderSide.RIGHT] = widthDip
            widths.keyStyles[BorderSide.BOTTOM] = widthDip

        }
        widths.keyStyles[side] = widthDip
        // Sides are only ever added to enabledSides here and never removed. A side set to width 0
        // stays enabled.
        when (side) {
            BorderSide.ALL -> {
                drawable.enabledSides.add(BorderSide.LEFT)
                drawable.enabledSides.add(BorderSide.TOP)
                drawable.enabledSides.add(BorderSide.RIGHT)
                drawable.enabledSides.add(BorderSide.BOTTOM)
            }
            BorderSide.LEFT, BorderSide.TOP, BorderSide.RIGHT, BorderSide.BOTTOM -> {
                drawable.enabledSides.add(side)
            }
            else -> {}
        }
        // A changed entry always marks the drawable dirty. An unchanged entry falls back to
        // comparing the four-side snapshots, for example when ALL is set to its old value while
        // one side differed.
        if (oldWidth != widthDip) {
            drawable.dirty = true
            drawable.invalidateSelf()
        } else { // 检查实际四边是否发生变化（例如全量设置相同值）
            val newBorders = floatArrayOf(
                drawable.getBorderWidth(BorderSide.LEFT),
                drawable.getBorderWidth(BorderSide.TOP),
                drawable.getBorderWidth(BorderSide.RIGHT),
                drawable.getBorderWidth(BorderSide.BOTTOM)
            )
            if (!oldBorders.contentEquals(newBorders)) {
                drawable.dirty = true
                drawable.invalidateSelf()
            }
        }
        // Like the other setters, this always sets the outer dirty flag.
        dirty = true
    }
    /**
     * 设置边框颜色
     * @param side 边框类型：0 左边框 1 上边框；2 右边框；3 底边框；8：全部(如果为 ALL，表示设置四边)
     * @param color 颜色
     */
    fun setBorderColor(side: BorderSide, color: Int) {
        val drawable = ensureBorderDrawable()
        var colors = drawable.borderColors
        if (colors == null) {
            // The color map is seeded with Color.BLACK under key 8, matching the black default
            // used when reading.
            colors = SparseIntArray(5)
            drawable.borderColors = colors
            colors.put(8, Color.BLACK)
        }
        val key = side.ordinal
        // Absent entries count as black, so setting black on a fresh side changes nothing. For ALL
        // only the ALL slot is compared, as in setBorderStyle.
        val current = SparseArrays.getIntOrDefault(colors, key, Color.BLACK)
        if (current != color) {
            if (side == BorderSide.ALL) {
                colors.put(BorderSide.ALL.ordinal, color)
                colors.put(BorderSide.TOP.ordinal, color)
                colors.put(BorderSide.LEFT.ordinal, color)
                colors.put(BorderSide.RIGHT.ordinal, color)
                colors.put(BorderSide.BOTTOM.ordinal, color)
            } else {
                colors.put(key, color)
            }
            // Only redraws the drawable here; the view's background is rebuilt on the next
            // applyBackground.
            drawable.invalidateSelf()
        }
        dirty = true
    }


    /**
     * Rebuilds and installs the view background from the current state. It does nothing without a
     * view or when nothing was marked dirty since the last build.
     */
    fun applyBackground(view: NativeViewHost?, layout: UniNativeLayout?) {
        if (view == null) return
        if (!dirty) return
        /// 纯背景，没有圆角、没有渐变、没有阴影，此时直接用最高效的drawable
        if (useColorDrawable &&linearGradient == null &&boxShadow == null) {
            val bg = colorDrawable
            if (appliedDrawable != bg) {
                view.setBackground(bg)
                appliedDrawable = bg
            }
            dirty = false
            return
        }
        // A gradient forces the border drawable into existence. Without a gradient, any old
        // gradient is removed from an existing drawable.
        if(linearGradient != null) ensureBorderDrawable().gradient = linearGradient else borderDrawable?.gradient = null
        // Percentage radii wait for a layout. Non-percentage radii are applied even without one,
        // since resolveRadius does not use the 0 sizes for them.
        val hasRadius = !(topLeftRadius == null && topRightRadius == null && bottomLeftRadius == null && bottomRightRadius == null)
        val hasPercent = hasPercentRadius()
        if (hasRadius  && (!hasPercent || layout != null)) {
            val layoutWidth = layout?.width?.toFloat()?:0f
            val layoutHeight = layout?.height?.toFloat()?:0f
            val drawable = ensureBorderDrawable()
            // All four corners equal (necessarily non-null, since hasRadius holds) are set once
            // with CornerPosition.ALL.
            if (topLeftRadius == topRightRadius && topLeftRadius == bottomLeftRadius && topLeftRadius == bottomRightRadius) {
                drawable.setCornerRadius(CornerPosition.ALL, resolveRadius(layoutWidth, layoutHeight, topLeftRadius))
            } else {
                drawable.setCornerRadius(CornerPosition.TOP_LEFT, resolveRadius(layoutWidth, layoutHeight, topLeftRadius))
                drawable.setCornerRadius(CornerPosition.TOP_RIGHT, resolveRadius(layoutWidth, layoutHeight, topRightRadius))
                drawable.setCornerRadius(CornerPosition.BOTTOM_LEFT, resolveRadius(layoutWidth, layoutHeight, bottomLeftRadius))
                drawable.setCornerRadius(CornerPosition.BOTTOM_RIGHT, resolveRadius(layoutWidth, layoutHeight, bottomRightRadius))
            }
            if (hasPercent && layout != null) {
                // Records the layout size that the percentage radii were resolved against.
                fillWidth = layout.width
                fillHeight = layout.height
            }
        }
        val layers = mutableListOf<Drawable>()
        // A single shadow is either outer or inset, so at most one of these two flags is true.
        val outerShadowApply = boxShadow != null && !boxShadow!!.isInset
        val insetShadowApply = boxShadow != null && boxShadow!!.isInset
        /// 主体背景或边框（若需要应用阴影但 主体drawable 为空，构造一个透明 ColorDrawable，确保能绘制阴影）
        var baseDrawable : Drawable? = if (useColorDrawable )colorDrawable else borderDrawable
        if(outerShadowApply && baseDrawable == null ){
            // The transparent placeholder is not stored in the fields, so a new one is made on
            // every build with an outer shadow.
            baseDrawable = ColorDrawable(Color.TRANSPARENT)
        }
        /// 应用外部阴影，使用margin补足
        if ( outerShadowApply && layout != null) {
            val radii = FloatArray(8)
            // Without a border drawable the radii stay all zero, so the shadow has square corners.
            borderDrawable?.fillRadii(radii)
            val shadowDrawable = outerShadowDrawable ?: PlatformAdapterFactory.create()
            this.outerShadowDrawable = shadowDrawable
            shadowDrawable.drawShadowWithRadii(boxShadow!!, radii , layout.width, layout.height)
            shadowWidth = layout.width
            shadowHeight = layout.height
            // Layer order is outer shadow at the bottom, then the base drawable, then the inset
            // shadow on top.
            layers.add(shadowDrawable)
        }
        baseDrawable?.run(layers::add)
        /// 内部阴影,使用margin补足
        if(insetShadowApply){
            val radii = FloatArray(8)
            borderDrawable?.fillRadii(radii)
            // The inset shadow drawable is reused across builds and refreshed with the current
            // shadow, radii and color.
            val shadowDrawable = insetShadowDrawable ?: BoxShadowDrawable()
            this.insetShadowDrawable = shadowDrawable
            shadowDrawable.shadow = boxShadow!!
            shadowDrawable.cornerRadii = radii
            shadowDrawable.paint.color = boxShadow!!.color
            shadowDrawable.invalidateSelf()
            layers.add(shadowDrawable)
        }
        // No layers gives a null background, and one layer is used directly without insets. Only
        // two or more layers get a LayerDrawable.
        val bg = if(layers.isEmpty()) null else if(layers.size == 1) layers[0] else {
            val layerDrawable = LayerDrawable(layers.toTypedArray())
            // Only an outer shadow reserves room. The base layer is shrunk by the shadow padding
            // so the shadow can draw outside it; a paddingLeft of 10.4, for example, becomes an
            // inset of 10.
            var outerInsets = if( boxShadow != null && !insetShadowApply){
                RectF(
                    boxShadow!!.paddingLeft,
                    boxShadow!!.paddingTop,
                    boxShadow!!.paddingRight,
                    boxShadow!!.paddingBottom
                )
            }else {
                RectF(0f, 0f, 0f, 0f)
            }
            var innerInsets = RectF(0f, 0f, 0f, 0f)

            // 如果有描边，这里要加上描边偏移
            borderDrawable?.let {
                // The inner insets are the raw border widths from the drawable, not the truncated
                // values of getBorderWidth in this class.
                innerInsets.set(
                    it.getBorderWidth(BorderSide.LEFT),
                    it.getBorderWidth(BorderSide.TOP),
                    it.getBorderWidth(BorderSide.RIGHT),
                    it.getBorderWidth(BorderSide.BOTTOM)
                )
            }
            // indexOf returns -1 when the drawable is not a layer in this build, and takeIf skips
            // that case.
            baseDrawable?.run(layers::indexOf)?.takeIf {it != -1}?.apply {
                layerDrawable.setLayerInset(
                    this,
                    outerInsets.left.roundToInt(),
                    outerInsets.top.roundToInt(),
                    outerInsets.right.roundToInt(),
                    outerInsets.bottom.roundToInt()
                )
            }
            // 内部阴影比自身偏移+自身描边
            insetShadowDrawable?.run(layers::indexOf)?.takeIf {it != -1}?.apply {
                // The inset shadow sits inside the border. For example, with no outer shadow and 2
                // px borders, it is inset by 2 on every side.
                layerDrawable.setLayerInset(
                    this,
                    (outerInsets.left + innerInsets.left).roundToInt(),
                    (outerInsets.top + innerInsets.top).roundToInt(),
                    (outerInsets.right + innerInsets.right).roundToInt(),
                    (outerInsets.bottom + innerInsets.bottom).roundToInt()
                )
            }
            layerDrawable
        }
        // A LayerDrawable is a new object on every build, so with several layers the background is
        // always reset.
        if (appliedDrawable != bg) {
            view.setBackground(bg)
            appliedDrawable = bg
        }
        // 如果存在百分比圆角且 layout 为空，保留 dirty 等待下一次 layout
        dirty = hasRadius && hasPercent && layout == null
    }

    /**
     * Resolves one corner radius, with 0 for an unset corner. A percentage takes the smaller of
     * the two axes; for example, 50% on 200x100 gives min(100, 50) = 50. Any other unit goes
     * through value2px.
     */
    private fun resolveRadius(width: Float, height: Float, v: UniCSSUnitValue?): Float {
        if (v == null) return 0f
        return if (v.unit == 4) {
            // border-radius 百分比参照 border-box 的宽/高（取较小值更安全），这里取 min
            min(v.value * width / 100f, v.value * height / 100f)
        } else ValueHelper.value2px(v)
    }
    companion object{
        /**
         * A negative stop length emits only the color. Otherwise the length is treated as a
         * fraction, so 0.333 becomes 33.3%.
         */
        private fun formatColorStop(stop: UniNativeLinearGradientColorStop) : CharSequence {
            val color = ValueHelper.colorToString(stop.color)
            val fl = stop.length.toFloat()
            if (fl >= 0) {
                // formatCss: 小数会被裁剪为保留3位小数或整数
                val pct = "${ValueHelper.formatCssNumber(fl*100, fractionDigits = 3)}%"
                return "$color $pct"
            } else {
                return color
            }
        }

        /**
         * Used for every length in getPropertyValue, so Int and Float values share the same number
         * formatting before the px suffix.
         */
        private fun formatPx(number: Number): String {
            return "${ValueHelper.formatCssNumber(number)}px"
        }

    }
}
