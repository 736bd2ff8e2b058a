/*
 * Keeps the text and CSS text styles of one text element and any nested child layouts, builds an
 * Android Layout from them at a given width, and caches that layout until something changes. Style
 * setters, and applyStyle, which sends property ids with loosely typed values to those setters,
 * store the new value and call requestRelayout. requestRelayout flags this node and its ancestors
 * dirty and queues each one with the page only once. createNativeLayout or
 * createNativeLayoutIfNeeded then rebuild through TextLayouts and clear the queued flag, while
 * measure builds a separate layout only to size the text. Values given in rpx are registered with
 * the page's text layout manager, and release undoes that and cancels the font coroutine.
 */
package io.dcloud.uniappxv

import android.graphics.Color
import android.graphics.Typeface
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.TextPaint

import androidx.collection.SparseArrayCompat

import io.dcloud.uniappxv.bridge.UniNativeMeasureMode
import io.dcloud.uniappxv.runtime.UniCSSDirection
import io.dcloud.uniappxv.runtime.UniCSSLineHeightType
import io.dcloud.uniappxv.runtime.UniCSSPropertyID
import io.dcloud.uniappxv.runtime.UniCSSTextAlign
import io.dcloud.uniappxv.runtime.UniCSSTextDecorationLineType
import io.dcloud.uniappxv.runtime.UniCSSTextDecorationStyle
import io.dcloud.uniappxv.runtime.UniCSSTextOverflow
import io.dcloud.uniappxv.runtime.UniCSSTextShadow
import io.dcloud.uniappxv.runtime.UniCSSUnitValue
import io.dcloud.uniappxv.runtime.UniCSSWhiteSpace
import io.dcloud.uniappxv.runtime.UniCSSWordBreak
import io.dcloud.uniappxv.runtime.UniLayoutConstraintSize
import io.dcloud.uniappxv.runtime.UniLayoutSize
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.runtime.UniTextLayout
import io.dcloud.uniappxv.utils.ValueHelper

import kotlin.math.ceil

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class TextLayoutImpl(
    @JvmField internal val elementId: Int,
    page: UniPageImpl2
) : UniTextLayout {
    /**
     * Stored as UniPage, but the rpx registration and release cast it back to UniPageImpl2 to
     * reach the text layout manager.
     */
    @JvmField internal val page: UniPage = page
    @JvmField internal var parent: TextLayoutImpl? = null
    @JvmField internal var measureMode: UniNativeMeasureMode? = null
    /**
     * Stays -1 until createNativeLayout or setLayoutWidth sets it, and propagateDirty reports a
     * root to the page only once this is at least 0; setLayoutWidth never stores a negative value.
     */
    @JvmField internal var availableWidth = -1f
    @JvmField internal var leftInset = 0f
    @JvmField internal var rightInset = 0f
    @JvmField internal var layoutReady = false
    /**
     * Holds style values given in rpx, keyed by the ids passed to updateDynamicValue; dynamicMask
     * tracks which of those ids are present.
     */
    @JvmField internal var dynamicValues: SparseArrayCompat<Any>? = null
    @JvmField internal var dynamicRegistered = false
    @JvmField internal var dynamicMask = 0
    @JvmField internal var scope: CoroutineScope? = null
    @JvmField internal var job: Job? = null
    /**
     * True while this node is queued with the page, so requestRelayout calls markLayoutPending
     * only once per round, and every path that builds or drops the layout resets it.
     */
    @JvmField internal var layoutPending = false
    @JvmField internal var hasSpans = false
    @JvmField internal var layoutDirty = true
    /**
     * Width in whole pixels of the last build; -1 cannot equal any ceil result of a build width,
     * so the first build never reuses an old layout.
     */
    @JvmField internal var cachedWidth = -1
    @JvmField internal var fontSize: UniCSSUnitValue? = null
    @JvmField internal var lineHeight: UniCSSUnitValue? = null
    @JvmField internal var letterSpacing: UniCSSUnitValue? = null
    @JvmField internal var displayText: String? = null
    @JvmField internal var rawText: String? = null
    @JvmField internal var fontSizePx = HostEngine.DEFAULT_FONT_SIZE
    /**
     * -1 means no explicit line height; setFontSize and both line-height setters keep this value
     * in step with lineHeight.
     */
    @JvmField internal var lineHeightPx = -1f
    @JvmField internal var letterSpacingPx = 0f
    @JvmField internal var backgroundColor = 0
    @JvmField internal var color = Color.BLACK
    @JvmField internal var textOverflow = 0
    /**
     * The default 6 is not one of the modes normalizeText collapses, so text is shown as given
     * until a white-space mode is applied.
     */
    @JvmField internal var whiteSpace = 6
    @JvmField internal var wordBreak = 0
    @JvmField internal var textAlign = 0
    @JvmField internal var direction = 0
    @JvmField internal var textShadow: UniCSSTextShadow? = null
    @JvmField internal var decorationColor = Color.BLACK
    @JvmField internal var fontFamily: String? = null
    /**
     * -1 for fontStyle and fontWeight means no value has been set; setFontWeight also stores -1
     * for weights it rejects.
     */
    @JvmField internal var fontStyle = -1
    @JvmField internal var fontWeight = -1
    @JvmField internal var decorationLine = 0
    @JvmField internal var nativeLayout: Layout? = null
    @JvmField internal var children: ArrayList<UniTextLayout>? = null
    @JvmField internal var maxLines = 0

    // Marks the outermost ancestor layout dirty on the page.
    internal fun propagateDirty(propagate: Boolean) {
        // With propagate false, a node that has no parent reports nothing. The visited set ends
        // the walk if the parent chain loops back on itself.
        if (propagate || parent != null) {
            var p: TextLayoutImpl? = parent
            var top: TextLayoutImpl = this
            val visited = HashSet<Int>()
            while (p != null && visited.add(p.elementId)) {
                top = p
                p = p.parent
            }
            // Only the outermost node is reported, because the page lays out from there; a root
            // that has never had a width (-1) is skipped.
            if (top.availableWidth >= 0f) page.markElementDirty(top.elementId)
        }
    }

    override fun append(layout: UniTextLayout) {
        // The child list is created on the first append, so children stays null for plain text
        // nodes.
        children.let { it ?: ArrayList<UniTextLayout>().also { list -> children = list } }.add(layout)
    }

    /**
     * Returns true when the property id is known and the value has a supported type (Number,
     * String, Int or a typed CSS value, which differ by property), and false otherwise without
     * changing any state. A bare Number for font size or letter spacing is wrapped with unit 0.
     */
    override fun applyStyle(id: Int, value: Any): Boolean {
        when (id) {
            UniCSSPropertyID.FontSize -> when (value) {
                is Number -> setFontSize(UniCSSUnitValue(value.toFloat(), 0))
                is String -> setFontSize(ValueHelper.parseUniCSSUnitValue(value, HostEngine.DEFAULT_FONT_SIZE))
                is UniCSSUnitValue -> setFontSize(value)
                else -> return false
            }
            UniCSSPropertyID.LetterSpacing -> when (value) {
                is Number -> setLetterSpacing(UniCSSUnitValue(value.toFloat(), 0))
                is String -> setLetterSpacing(ValueHelper.parseUniCSSUnitValue(value, 0f))
                is UniCSSUnitValue -> setLetterSpacing(value)
                else -> return false
            }
            // A Number goes through setLineHeight(Number, unit) with unit 0, which
            // resolveLineHeightPx reads as a multiple of the font size, so 1.5 at a 16px font
            // gives 24px.
            UniCSSPropertyID.LineHeight -> when (value) {
                is Number -> setLineHeight(value, 0)
                is String -> setLineHeight(value)
                is UniCSSLineHeightType -> setLineHeight(value)
                is UniCSSUnitValue -> setLineHeight(value)
                else -> return false
            }
            UniCSSPropertyID.Color -> when (value) {
                is Int -> {
                    color = value
                    requestRelayout()
                }
                is String -> {
                    color = ColorGradientUtils.parseColor(value, Color.BLACK)
                    requestRelayout()
                }
                else -> return false
            }
            UniCSSPropertyID.BackgroundColor -> when (value) {
                is Int -> {
                    backgroundColor = value
                    requestRelayout()
                }
                else -> return false
            }
            // An Int is stored as the line-type code itself, while a String is first converted
            // through UniCSSTextDecorationLineType.from.
            UniCSSPropertyID.TextDecorationLine -> when (value) {
                is Int -> {
                    decorationLine = value
                    requestRelayout()
                }
                is String -> {
                    decorationLine = UniCSSTextDecorationLineType.from(value)
                    requestRelayout()
                }
                else -> return false
            }
            UniCSSPropertyID.TextShadow -> when (value) {
                is String -> setTextShadow(value)
                is UniCSSTextShadow -> {
                    textShadow = value
                    requestRelayout()
                }
                else -> return false
            }
            UniCSSPropertyID.FontWeight -> when (value) {
                is Number -> setFontWeight(value)
                is String -> setFontWeight(value)
                else -> return false
            }
            UniCSSPropertyID.FontStyle -> when (value) {
                is Int -> setFontStyle(value)
                is String -> setFontStyle(value)
                else -> return false
            }
            // The style form sets both line and color; the Int form changes only the line and
            // keeps the current decorationColor.
            UniCSSPropertyID.TextDecoration -> when (value) {
                is UniCSSTextDecorationStyle -> {
                    decorationLine = UniCSSTextDecorationLineType.from(value.line)
                    decorationColor = value.color
                    requestRelayout()
                }
                is Int -> {
                    decorationLine = value
                    requestRelayout()
                }
                else -> return false
            }
            UniCSSPropertyID.FontFamily -> when (value) {
                is String -> setFontFamily(value)
                else -> return false
            }
            UniCSSPropertyID.TextAlign -> when (value) {
                is Int -> setTextAlign(value)
                is String -> {
                    textAlign = UniCSSTextAlign.from(value)
                    requestRelayout()
                }
                else -> return false
            }
            // An Int is stored as is, without the from() conversion that the TextAlign and
            // Direction Int paths get through their setters.
            UniCSSPropertyID.TextOverflow -> when (value) {
                is Int -> {
                    textOverflow = value
                    requestRelayout()
                }
                is String -> {
                    textOverflow = UniCSSTextOverflow.from(value)
                    requestRelayout()
                }
                else -> return false
            }
            // The display text is rebuilt before the relayout request so that the next build uses
            // the newly collapsed string.
            UniCSSPropertyID.WhiteSpace -> when (value) {
                is Int -> {
                    whiteSpace = value
                    normalizeText()
                    requestRelayout()
                }
                is String -> {
                    whiteSpace = UniCSSWhiteSpace.from(value)
                    normalizeText()
                    requestRelayout()
                }
                else -> return false
            }
            UniCSSPropertyID.WordBreak -> when (value) {
                is Int -> setWordBreak(value)
                is String -> {
                    wordBreak = UniCSSWordBreak.from(value)
                    requestRelayout()
                }
                else -> return false
            }
            UniCSSPropertyID.Direction -> when (value) {
                is Int -> setDirection(value)
                is String -> {
                    direction = UniCSSDirection.from(value)
                    requestRelayout()
                }
                else -> return false
            }
            else -> return false
        }
        return true
    }

    /**
     * Gives "none" alone when there is no line, otherwise the line name followed by the color
     * string, for example "underline" plus the result of ValueHelper.colorToString.
     */
    internal fun getTextDecorationDescription(): String {
        val lineName = UniCSSTextDecorationLineType.toInnerName(decorationLine)
        if (lineName == "none") return "none"
        val colorDesc = ValueHelper.colorToString(decorationColor)
        return "$lineName $colorDesc"
    }

    /**
     * Each ancestor is flagged as well, because a parent's layout embeds its children's styled
     * text. The pending check stops the same node from being queued twice before the page builds
     * it.
     */
    internal fun requestRelayout() {
        layoutDirty = true
        if (!layoutPending) {
            layoutPending = true
            page.markLayoutPending(this)
        }
        parent?.requestRelayout()
    }

    /**
     * Rounds the width up, so 120.3 becomes 121, and reuses the cached layout unless the node is
     * dirty or the width or mode has changed. Without text or children it drops any old layout and
     * returns null, and it updates the bookkeeping only when something changed.
     */
    override fun createNativeLayout(width: Float, mode: UniNativeMeasureMode): Layout? {
        val w = ceil(width).toInt()
        val dirty = layoutDirty || w != cachedWidth || mode != measureMode
        if (displayText.isNullOrEmpty() && children.isNullOrEmpty()) {
            if (dirty || nativeLayout != null) {
                nativeLayout = null
                cachedWidth = w
                measureMode = mode
                availableWidth = width
                layoutReady = true
                layoutDirty = false
                layoutPending = false
                page.clearPendingLayout(this)
            }
            return null
        }
        // Even on a cache hit the pending flags are cleared, so the page stops treating this node
        // as queued.
        if (!dirty && nativeLayout != null) {
            layoutDirty = false
            layoutPending = false
            page.clearPendingLayout(this)
            return nativeLayout
        }
        val pc = page
        // hasSpans is reset before each build; getText later reads it to decide whether the layout
        // text must be stripped of markers.
        hasSpans = false
        // A boring single-style layout is tried only when there are no children; a null result
        // falls back to a spanned StaticLayout built from this node's styled text.
        val built = (if (children.isNullOrEmpty()) TextLayouts.buildBoringLayout(this, w, mode, pc) else null) ?: run {
            val builder = SpannableStringBuilder()
            TextLayouts.appendStyledText(builder, this, pc)
            TextLayouts.buildStaticLayout(builder, this, w, mode)
        }
        nativeLayout = built
        cachedWidth = w
        measureMode = mode
        availableWidth = width
        layoutReady = true
        layoutDirty = false
        layoutPending = false
        page.clearPendingLayout(this)
        return nativeLayout
    }

    /**
     * A null result means no rebuild was needed or possible, not that the node has no layout; the
     * current layout stays in nativeLayout.
     */
    override fun createNativeLayoutIfNeeded(): Layout? {
        if (!layoutDirty) return null
        // With no positive width nothing can be built, so the node leaves the page's pending set
        // and stays dirty for the next width.
        if (availableWidth <= 0f) {
            if (layoutPending) {
                layoutPending = false
                page.clearPendingLayout(this)
            }
            return null
        }
        // Rebuilds at the last known width in Exactly mode, so it works only after a layout width
        // has been received.
        val out = createNativeLayout(availableWidth, UniNativeMeasureMode.Exactly)
        if (out == null && layoutPending) {
            layoutPending = false
            page.clearPendingLayout(this)
        }
        return out
    }

    // Collapses the white space of rawText into displayText according to the white-space mode.
    internal fun normalizeText() {
        val src = rawText ?: return
        // Modes 0 and 1 collapse every run of spaces, tabs and newlines into one space; mode 4
        // collapses spaces and tabs but keeps newlines; any other mode copies the raw text
        // unchanged.
        val collapse = when (whiteSpace) {
            0 -> true
            1 -> true
            4 -> false
            else -> {
                displayText = src
                return
            }
        }
        // A quick scan skips the copy when the text has no space, tab or newline at all.
        var needs = false
        var i = 0
        while (i < src.length) {
            val c = src[i]
            if (c == ' ' || c == '\t' || c == '\n') { needs = true; break }
            i++
        }
        if (!needs) {
            displayText = src
            return
        }
        val sb = StringBuilder(src.length)
        val handleNewline = whiteSpace == 0 || whiteSpace == 1
        var j = 0
        // Leading white space is dropped first; newlines count as white space here only in modes 0
        // and 1.
        while (j < src.length && (if (handleNewline) src[j] == ' ' || src[j] == '\t' || src[j] == '\n' else src[j] == ' ' || src[j] == '\t')) j++
        while (j < src.length) {
            val c = src[j]
            if (collapse) {
                if (c == ' ' || c == '\t' || c == '\n') {
                    // In collapse mode "a \n  b" becomes "a b": the whole run is skipped and one
                    // space is written.
                    while (j + 1 < src.length && (src[j + 1] == ' ' || src[j + 1] == '\t' || src[j + 1] == '\n')) j++
                    sb.append(' ')
                } else sb.append(c)
            } else {
                // Mode 4 keeps each newline and drops the spaces and tabs after it, but a space
                // run before a newline stays as one space, so "a  \n  b" becomes "a \nb".
                if (c == '\t') {
                    while (j + 1 < src.length && (src[j + 1] == ' ' || src[j + 1] == '\t')) j++
                    sb.append(' ')
                } else if (c == '\n') {
                    sb.append('\n')
                    while (j + 1 < src.length && (src[j + 1] == ' ' || src[j + 1] == '\t')) j++
                } else if (c == ' ') {
                    while (j + 1 < src.length && (src[j + 1] == ' ' || src[j + 1] == '\t')) j++
                    sb.append(' ')
                } else sb.append(c)
            }
            j++
        }
        // In mode 4 a result made only of newlines, including an empty one, is kept as is and not
        // trimmed.
        if (!handleNewline && sb.all { it == '\n' }) {
            displayText = sb.toString()
            return
        }
        var end = sb.length
        // Trailing spaces and tabs are trimmed, and trailing newlines too in modes 0 and 1, so "
        // a \n b  " in mode 0 ends as "a b".
        while (end > 0 && (sb[end - 1] == ' ' || sb[end - 1] == '\t' || (handleNewline && sb[end - 1] == '\n'))) end--
        if (end < sb.length) sb.setLength(end)
        displayText = sb.toString()
    }

    override fun getElementId(): Int = elementId
    override fun getNativeLayout(): Layout? = nativeLayout

    /**
     * Prefers the text of the built layout over displayText. When the build added spans, the
     * zero-width markers are removed first, so callers get only the visible characters.
     */
    override fun getText(): String {
        val layout = nativeLayout
        val raw = layout?.text
        if (raw != null) {
            return if (hasSpans) TextLayouts.stripZeroWidthMarkers(raw) else raw.toString()
        }
        return displayText ?: ""
    }

    /**
     * Sizes the content without touching the cached layout. The desired single-line width is
     * converted to dip and clamped to the constraint, with null bounds taken as 0 and
     * Float.MAX_VALUE. A layout built at that width then gives the height, which is clamped the
     * same way.
     */
    override fun measure(constraint: UniLayoutConstraintSize): UniLayoutSize {
        val content: CharSequence
        val paint: TextPaint
        if (!children.isNullOrEmpty()) {
            val sb = SpannableStringBuilder()
            TextLayouts.appendStyledText(sb, this, page)
            paint = TextPaint(TextLayouts.basePaint)
            content = sb
        } else {
            // A leaf with no display text measures as an empty size.
            val txt = displayText ?: return UniLayoutSize()
            // Breakable text is measured as spanned text so its styles count in the width, while
            // plain text is measured as the raw string.
            if (TextLayouts.isBreakableText(this)) {
                val sb = SpannableStringBuilder()
                TextLayouts.appendStyledText(sb, this, page)
                content = sb
            } else {
                content = txt
            }
            paint = TextLayouts.createPaint(this, page)
        }
        val widthDp = ValueHelper.value2dip(Layout.getDesiredWidth(content, paint))
        // When the desired width is 250 dip and maxWidth is 200, the width becomes 200 and the
        // text wraps, so the height measured below grows to fit the extra lines.
        val finalWidthDp = widthDp.coerceIn(constraint.minWidth?.toFloat() ?: 0f, constraint.maxWidth?.toFloat() ?: Float.MAX_VALUE)
        val widthPx = ceil(ValueHelper.value2px(finalWidthDp)).toInt()
        val pc = page
        hasSpans = false
        // Uses the same boring-first order as createNativeLayout for leaves, but always in Exactly
        // mode at the clamped width, so the height matches a later build at that width.
        val layout = if (children.isNullOrEmpty()) TextLayouts.buildBoringLayout(this, widthPx, UniNativeMeasureMode.Exactly, pc) ?: TextLayouts.buildStaticLayout(content, this, widthPx, UniNativeMeasureMode.Exactly) else TextLayouts.buildStaticLayout(content, this, widthPx, UniNativeMeasureMode.Exactly)
        val heightDp = ValueHelper.value2dip(layout.height.toFloat())
        val finalHeightDp = heightDp.coerceIn(constraint.minHeight?.toFloat() ?: 0f, constraint.maxHeight?.toFloat() ?: Float.MAX_VALUE)
        return UniLayoutSize(finalWidthDp, finalHeightDp)
    }

    override fun setBackgroundColor(colorValue: Int) {
        backgroundColor = colorValue
        requestRelayout()
    }

    override fun setColor(colorDescription: String) {
        color = ColorGradientUtils.parseColor(colorDescription, Color.BLACK)
        requestRelayout()
    }

    override fun setDirection(direction: Int) {
        this.direction = UniCSSDirection.from(direction)
        requestRelayout()
    }

    override fun setFontFamily(fontFamily: String) {
        this.fontFamily = fontFamily
        requestRelayout()
        // A coroutine is started only when none is held, so repeated font-family changes while one
        // is held only update the field and request a relayout.
        if (this.job == null) {
            // The scope is created once and reused; its SupervisorJob keeps a failed child from
            // cancelling the scope. release cancels both the scope and the job.
            val coroutineScope = scope ?: CoroutineScope(Dispatchers.Main + SupervisorJob()).also { scope = it }
            this.job = coroutineScope.launch(block = FontFamilyCoroutine(this))
        }
    }

    override fun setFontSize(fontSize: String) {
        setFontSize(ValueHelper.parseUniCSSUnitValue(fontSize, HostEngine.DEFAULT_FONT_SIZE))
    }

    override fun setFontStyle(fontStyle: String) {
        this.fontStyle = if (fontStyle == "italic") Typeface.ITALIC else Typeface.NORMAL
        requestRelayout()
    }

    /**
     * "normal" and "bold" map to 400 and 700; a number from 1 to 1000 is clamped into 100..900, so
     * "50" gives 100 and "950" gives 900, and anything else, such as "1200", gives -1.
     */
    override fun setFontWeight(fontWeight: String) {
        this.fontWeight = when (fontWeight) {
            "normal" -> 400
            "bold" -> 700
            else -> {
                val weight = ValueHelper.getInt(fontWeight, -1)
                if (weight in 1..1000) weight.coerceIn(100, 900) else -1
            }
        }
        requestRelayout()
    }

    /**
     * The padding total is stored in leftInset and the border total in rightInset, and both are
     * taken off the width. A width of 300 with 20 of padding and 2 of border leaves 278, and a
     * width smaller than the insets leaves 0.
     */
    override fun setLayoutWidth(width: Float, paddingRect: FloatRect?, borderRect: FloatRect?) {
        if (paddingRect != null) leftInset = paddingRect.left + paddingRect.right
        if (borderRect != null) rightInset = borderRect.left + borderRect.right
        availableWidth = (width - leftInset - rightInset).coerceAtLeast(0f)
        val newW = ceil(availableWidth).toInt()
        // The width is compared with the built layout when there is one and with the last build
        // width otherwise.
        val curW = if (nativeLayout != null) nativeLayout!!.width else cachedWidth
        // A dirty node that is not yet queued is also queued once a positive width arrives, even
        // when the width is unchanged.
        val pub = availableWidth > 0f && layoutDirty && !layoutPending
        if (newW != curW || pub) requestRelayout()
    }

    override fun setLetterSpacing(letterSpacing: String) {
        setLetterSpacing(ValueHelper.parseUniCSSUnitValue(letterSpacing, 0f))
    }

    /**
     * An empty value or "normal" resets to the normal line height. Text that does not parse, or
     * that is negative, NaN or infinite, is ignored and leaves the current value in place.
     */
    override fun setLineHeight(lineHeight: String) {
        val trimmed = lineHeight.trim()
        if (trimmed.equals("normal", ignoreCase = true) || trimmed.isEmpty()) {
            setLineHeight(UniCSSLineHeightType.Normal)
            return
        }
        val lower = trimmed.lowercase()
        val (numPart, unit) = when {
            // "rpx" has to be checked before "px" because it also ends in "px". A bare number gets
            // unit 0, so "24rpx" gives unit 3 and "1.5" gives unit 0.
            lower.endsWith("rpx") -> trimmed.dropLast(3) to 3
            lower.endsWith("px") -> trimmed.dropLast(2) to 2
            lower.endsWith("em") -> trimmed.dropLast(2) to 5
            else -> trimmed to 0
        }
        val num = numPart.trim().toFloatOrNull() ?: return
        val value = UniCSSUnitValue(num, unit)
        if (value.value.isNaN() || value.value.isInfinite() || value.value < 0f) return
        if (value.unit != 0 && value.unit != 5 && value.unit != 2 && value.unit != 3) return
        setLineHeight(value)
    }

    override fun setMaxLines(maxLine: Int) {
        setMaxLines(maxLine, true)
    }

    override fun setText(text: String) {
        setText(text, true)
    }

    override fun setTextAlign(textAlign: String) {
        this.textAlign = UniCSSTextAlign.from(textAlign)
        requestRelayout()
    }

    override fun setTextDecoration(decoration: UniCSSTextDecorationStyle) {
        decorationLine = UniCSSTextDecorationLineType.from(decoration.line)
        decorationColor = decoration.color
        requestRelayout()
    }

    override fun setTextDecorationLine(textDecorationLine: Int) {
        decorationLine = textDecorationLine
        requestRelayout()
    }

    override fun setTextOverflow(textOverflow: String) {
        this.textOverflow = UniCSSTextOverflow.from(textOverflow)
        requestRelayout()
    }

    /**
     * Commas followed by spaces are joined first so that a value like "rgb(0, 0, 0)" stays one
     * token. Values with 2, 3 or 4 tokens are parsed, and any other count clears the shadow.
     */
    override fun setTextShadow(textShadow: String) {
        var shadow: UniCSSTextShadow? = null
        val cleanedShadow = textShadow.trim().replace(Regex(",\\s+"), ",")
        val shadowElements = cleanedShadow.split(Regex("\\s+"))
        if (shadowElements.size == 2) {
            val offsetX = ValueHelper.getFloat(shadowElements[0])
            val offsetY = ValueHelper.getFloat(shadowElements[1])
            shadow = UniCSSTextShadow(offsetX, offsetY)
        } else if (shadowElements.size == 3) {
            val item0 = shadowElements[0]
            // The first token is read as a color when it starts with "#" or "rgb" or does not look
            // like a length. So "#000 1px 2px" puts the color first, and "1px 2px #000" puts it
            // last, with blur 0 in both cases.
            if (item0.startsWith("#") || item0.startsWith("rgb") || !Regex("^[-+]?(\\d+\\.?\\d*|\\.\\d+)(px|em|rem|%|vw|vh|pt|pc|in|cm|mm|ex|ch|rpx)?$").matches(item0)) {
                val color = ColorGradientUtils.parseColor(shadowElements[0], Int.MIN_VALUE)
                val offsetX = ValueHelper.getFloat(shadowElements[1])
                val offsetY = ValueHelper.getFloat(shadowElements[2])
                shadow = UniCSSTextShadow(offsetX, offsetY, 0, color)
            } else {
                val offsetX = ValueHelper.getFloat(shadowElements[0])
                val offsetY = ValueHelper.getFloat(shadowElements[1])
                val color = ColorGradientUtils.parseColor(shadowElements[2], Int.MIN_VALUE)
                shadow = UniCSSTextShadow(offsetX, offsetY, 0, color)
            }
        } else if (shadowElements.size == 4) {
            val item0 = shadowElements[0]
            if (item0.startsWith("#") || item0.startsWith("rgb") || !Regex("^[-+]?(\\d+\\.?\\d*|\\.\\d+)(px|em|rem|%|vw|vh|pt|pc|in|cm|mm|ex|ch|rpx)?$").matches(item0)) {
                val color = ColorGradientUtils.parseColor(shadowElements[0], Int.MIN_VALUE)
                val offsetX = ValueHelper.getFloat(shadowElements[1])
                val offsetY = ValueHelper.getFloat(shadowElements[2])
                val blur = ValueHelper.getFloat(shadowElements[3], Float.MIN_VALUE)
                shadow = UniCSSTextShadow(offsetX, offsetY, blur, color)
            } else {
                val offsetX = ValueHelper.getFloat(shadowElements[0])
                val offsetY = ValueHelper.getFloat(shadowElements[1])
                val blur = ValueHelper.getFloat(shadowElements[2], Float.MIN_VALUE)
                val color = ColorGradientUtils.parseColor(shadowElements[3], Int.MIN_VALUE)
                shadow = UniCSSTextShadow(offsetX, offsetY, blur, color)
            }
        }
        this.textShadow = shadow
        requestRelayout()
    }

    override fun setWhiteSpace(whiteSpace: String) {
        this.whiteSpace = UniCSSWhiteSpace.from(whiteSpace)
        normalizeText()
        requestRelayout()
    }

    override fun setWordBreak(wordBreak: Int) {
        this.wordBreak = UniCSSWordBreak.from(wordBreak)
        requestRelayout()
    }

    override fun setMaxLines(maxLine: Int, propagate: Boolean) {
        // Setting the same count again does nothing, so no extra relayout is queued.
        if (maxLines == maxLine) return
        maxLines = maxLine
        propagateDirty(propagate)
        requestRelayout()
    }

    override fun setText(text: String, propagate: Boolean) {
        // Text equal to the current raw text is ignored. New text is normalized before the dirty
        // flags are set, so the next build sees the new display text.
        if (rawText == text) return
        rawText = text
        normalizeText()
        propagateDirty(propagate)
        requestRelayout()
    }

    override fun setColor(color: Int) {
        this.color = color
        requestRelayout()
    }

    override fun setFontSize(fontSizeValue: Number, unit: Int) {
        setFontSize(UniCSSUnitValue(fontSizeValue.toFloat(), unit))
    }

    override fun setLetterSpacing(letterSpacingValue: Number, unit: Int) {
        setLetterSpacing(UniCSSUnitValue(letterSpacingValue.toFloat(), unit))
    }

    override fun setTextAlign(textAlignValue: Int) {
        textAlign = UniCSSTextAlign.from(textAlignValue)
        requestRelayout()
    }

    override fun setTextOverflow(textOverflowValue: Int) {
        textOverflow = textOverflowValue
        requestRelayout()
    }

    /**
     * Registers or unregisters the value as rpx first, then resolves it to pixels. Line height is
     * recomputed afterwards because multiplier units scale with the font size: at 16px a line
     * height of 1.5 becomes 24px.
     */
    override fun setFontSize(fontSize: UniCSSUnitValue) {
        updateDynamicValue(69, fontSize, 1)
        this.fontSize = fontSize
        fontSizePx = ValueHelper.value2px(fontSize, HostEngine.DEFAULT_FONT_SIZE)
        val currentLineHeight = lineHeight
        if (currentLineHeight == null) lineHeightPx = -1f else resolveLineHeightPx(currentLineHeight)
        requestRelayout()
    }

    override fun setLetterSpacing(letterSpacing: UniCSSUnitValue) {
        // Letter spacing is tracked under its own id and mask bit, so clearing it never removes a
        // font-size or line-height entry.
        updateDynamicValue(73, letterSpacing, 4)
        this.letterSpacing = letterSpacing
        letterSpacingPx = ValueHelper.value2px(letterSpacing)
        requestRelayout()
    }

    override fun setWhiteSpace(whiteSpace: Int) {
        this.whiteSpace = whiteSpace
        normalizeText()
        requestRelayout()
    }

    override fun setFontStyle(fontStyle: Int) {
        this.fontStyle = if (fontStyle == 1) Typeface.ITALIC else Typeface.NORMAL
        requestRelayout()
    }

    /**
     * Units 5 and 0 are both taken as multiples of fontSizePx, so fontSizePx must already be
     * current. Unit 2 goes through value2px, unit 3 converts rpx against a 750 base, and any other
     * unit gives -1.
     */
    internal fun resolveLineHeightPx(value: UniCSSUnitValue) {
        lineHeightPx = when (value.unit) {
            5, 0 -> fontSizePx * value.value
            2 -> ValueHelper.value2px(value.value)
            3 -> ValueHelper.rpx2px(value.value, 750f)
            else -> -1f
        }
    }

    /**
     * The codes 0, 2 and 3 map to 400 and 1 maps to 700, so only other values go through the
     * 1..1000 range and are clamped to 100..900.
     */
    override fun setFontWeight(fontWeight: Number) {
        this.fontWeight = when (fontWeight) {
            0, 2, 3 -> 400
            1 -> 700
            else -> {
                val weight = fontWeight.toInt()
                if (weight in 1..1000) weight.coerceIn(100, 900) else -1
            }
        }
        requestRelayout()
    }

    /**
     * Bad numbers return early here; the unit is checked by the UnitValue overload this calls.
     */
    override fun setLineHeight(lineHeightValue: Number, unit: Int) {
        val finalValue = lineHeightValue.toFloat()
        if (finalValue.isNaN() || finalValue.isInfinite() || finalValue < 0f) return
        setLineHeight(UniCSSUnitValue(lineHeightValue.toFloat(), unit))
    }

    /**
     * Every line-height type value is handled the same way, by clearing the explicit value.
     * Passing a non-unit value to updateDynamicValue also drops any rpx line height that was
     * registered.
     */
    override fun setLineHeight(lineHeight: UniCSSLineHeightType) {
        updateDynamicValue(72, lineHeight, 2)
        this.lineHeight = null
        lineHeightPx = -1f
        requestRelayout()
    }

    override fun setLineHeight(lineHeight: UniCSSUnitValue) {
        val finalValue = lineHeight.value
        // Rejects negative, NaN or infinite values, and any unit other than 0, 2, 3 or 5, before
        // any state changes, so an invalid value keeps the old line height.
        if (finalValue.isNaN() || finalValue.isInfinite() || finalValue < 0f) return
        if (lineHeight.unit != 0 && lineHeight.unit != 5 && lineHeight.unit != 2 && lineHeight.unit != 3) return
        updateDynamicValue(72, lineHeight, 2)
        this.lineHeight = lineHeight
        resolveLineHeightPx(lineHeight)
        requestRelayout()
    }

    override fun setTextShadow(shadow: UniCSSTextShadow) {
        textShadow = shadow
        requestRelayout()
    }

    // Keeps rpx-based style values registered with the page so they can be applied again later.
    internal fun updateDynamicValue(id: Int, value: Any?, mask: Int) {
        // An rpx value sets the mask bit, stores the value under its id and puts this node into
        // the manager's pending set once. The dynamicRegistered flag stops it from being added
        // again.
        if (value is UniCSSUnitValue && value.unit == 3) {
            if (dynamicMask and mask == 0) dynamicMask = dynamicMask or mask
            val compat = dynamicValues.let { it ?: SparseArrayCompat<Any>(3).also { new -> dynamicValues = new } }
            compat.put(id, value)
            if (!dynamicRegistered) {
                dynamicRegistered = true
                val manager = page as? UniPageImpl2
                if (manager != null) manager.textLayoutManager.value.pendingTextLayouts.value.add(this)
            }
            return
        }
        // A value in any other unit clears its bit and entry. When no rpx values remain, the node
        // leaves the pending set so it is no longer reapplied.
        if (dynamicMask and mask == mask) {
            dynamicMask = dynamicMask and mask.inv()
            val compat = dynamicValues
            compat?.remove(id)
            if (compat == null || compat.isEmpty()) {
                dynamicValues = null
                dynamicRegistered = false
                val manager = page as? UniPageImpl2
                manager?.textLayoutManager?.value?.pendingTextLayouts?.value?.remove(this)
            }
        }
    }

    /**
     * Cancels the font coroutine and its scope, removes the node from the page's rpx tracking and
     * drops children, the layout and the parent link. A later setFontFamily call creates a new
     * scope because scope is null.
     */
    internal fun release() {
        job?.cancel()
        job = null
        scope?.cancel()
        scope = null
        dynamicValues?.clear()
        dynamicValues = null
        dynamicRegistered = false
        dynamicMask = 0
        val manager = page as? UniPageImpl2
        if (manager != null) manager.textLayoutManager.value.pendingTextLayouts.value.remove(this)
        children?.clear()
        children = null
        nativeLayout = null
        parent = null
    }

    companion object {
        private val decorationLinePrefixes = listOf("line-through", "underline", "overline", "none")
        /**
         * Returns the first name that matches the whole description or starts it followed by a
         * space, so "underline red" gives "underline", while "underlined" or an empty string gives
         * null.
         */
        fun extractDecorationLine(description: String): String? {
            for (prefix in decorationLinePrefixes) if (description == prefix || description.startsWith("$prefix ")) return prefix
            return null
        }
    }
}
