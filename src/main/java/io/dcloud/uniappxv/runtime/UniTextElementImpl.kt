/*
 * Routes the CSS style properties and attributes of a text element to a text layout object instead
 * of the generic element path. A static map from property id to a setter, getter and stringifier
 * drives writes and reads. Reads go to the layout when one is found by node id on the page.
 * Otherwise they go to the values the page's text layout manager keeps pending for that node,
 * under that manager's locks. Background colour is handled apart: it goes into the layout only
 * when the parent is itself a text element.
 */
package io.dcloud.uniappxv.runtime

import android.graphics.Color
import io.dcloud.uniappxv.ColorGradientUtils
import io.dcloud.uniappxv.NativeTextView
import io.dcloud.uniappxv.TextLayoutImpl
import io.dcloud.uniappxv.TextLayoutView
import io.dcloud.uniappxv.UniPageImpl2
import io.dcloud.uniappxv.utils.ValueHelper

class UniTextElementImpl : UniHoverClassElementImpl(), UniTextElement {

    /**
     * Each map entry pairs a write path, a read path and a to-string path for one id, so the
     * apply, native-value and style-string methods share one table. Getters may return a number,
     * enum int or unit object, which the stringifier turns back into CSS text.
     */
    companion object {
        // Style property ids handled directly by the text layout
        private val propertyHandlers: Map<Int, TextPropertyHandler> = mapOf(
            // color
            75 to TextPropertyHandler(
                setter = { tl, v -> if (v is String) { tl.color = ColorGradientUtils.parseColor(v, Color.BLACK); tl.requestRelayout() } else if (v is Int) { tl.color = v; tl.requestRelayout() } },
                getter = { it.color },
                stringifier = { (it as? Int)?.let { c -> ValueHelper.colorToString(c) } }
            ),
            // font-size
            69 to TextPropertyHandler(
                setter = { tl, v -> tl.setFontSize(ValueHelper.parseUniCSSUnitValue(v, 16f)) },
                getter = { (it.fontSize ?: ValueHelper.value2dip(it.fontSizePx)) },
                stringifier = { formatCssLengthOrNull(it) }
            ),
            // font-weight
            71 to TextPropertyHandler(
                setter = { tl, v -> tl.setFontWeight(UniCSSFontWeightType.from(v)) },
                getter = { it.fontWeight },
                stringifier = { formatCssFontWeight(it) }
            ),
            // word-break
            114 to TextPropertyHandler(
                setter = { tl, v ->
                    if (v is String) {
                        // A string is parsed by name and the field is set directly, so a relayout
                        // is requested here. Any other value is read as an int with 0 as fallback
                        // and passed to the layout's own setter.
                        tl.wordBreak = UniCSSWordBreak.from(v)
                        tl.requestRelayout()
                    } else {
                        tl.setWordBreak(ValueHelper.getInt(v, 0))
                    }
                },
                getter = { it.wordBreak },
                stringifier = { wordBreakToName(it) }
            ),
            // line-height
            72 to TextPropertyHandler(
                setter = { tl, v ->
                    when (v) {
                        // A null value resets line-height to Normal. A String, unit value or
                        // line-height type goes to the matching overload, a Number goes to the
                        // overload with 0 as second argument, and any other type is ignored.
                        null -> tl.setLineHeight(UniCSSLineHeightType.Normal)
                        is String -> tl.setLineHeight(v)
                        is UniCSSUnitValue -> tl.setLineHeight(v)
                        is UniCSSLineHeightType -> tl.setLineHeight(v)
                        is Number -> tl.setLineHeight(v, 0)
                        else -> Unit
                    }
                },
                getter = { it.lineHeight ?: UniCSSLineHeightType.Normal },
                stringifier = { formatLineHeight(it) }
            ),
            // letter-spacing
            73 to TextPropertyHandler(
                setter = { tl, v ->
                    when (v) {
                        is String -> tl.setLetterSpacing(ValueHelper.parseUniCSSUnitValue(v, 0f))
                        is UniCSSUnitValue -> tl.setLetterSpacing(v)
                        else -> tl.setLetterSpacing(ValueHelper.parseUniCSSUnitValue(v, 0f))
                    }
                },
                getter = { (it.letterSpacing ?: ValueHelper.value2px(it.letterSpacingPx)) },
                stringifier = { formatCssLengthOrNull(it) }
            ),
            // text-align
            76 to TextPropertyHandler(
                setter = { tl, v ->
                    if (v is String) {
                        // Same split as word-break: a name string is parsed here and followed by a
                        // relayout, while other values are read as ints.
                        tl.textAlign = UniCSSTextAlign.from(v)
                        tl.requestRelayout()
                    } else {
                        tl.setTextAlign(ValueHelper.getInt(v, 0))
                    }
                },
                getter = { it.textAlign },
                stringifier = { textAlignToName(it) }
            ),
            // text-overflow
            82 to TextPropertyHandler(
                setter = { tl, v ->
                    if (v is String) {
                        // Both branches set the field directly, so both must request the relayout
                        // themselves.
                        tl.textOverflow = UniCSSTextOverflow.from(v)
                        tl.requestRelayout()
                    } else {
                        tl.textOverflow = ValueHelper.getInt(v, 0)
                        tl.requestRelayout()
                    }
                },
                getter = { it.textOverflow },
                stringifier = { UniCSSTextOverflow.toName(it as? Int) }
            ),
            // direction
            113 to TextPropertyHandler(
                setter = { tl, v ->
                    if (v is String) {
                        tl.direction = UniCSSDirection.from(v)
                        tl.requestRelayout()
                    } else {
                        tl.setDirection(ValueHelper.getInt(v, 0))
                    }
                },
                getter = { it.direction },
                stringifier = { directionToName(it) }
            ),
            // white-space
            84 to TextPropertyHandler(
                setter = { tl, v ->
                    if (v is String) {
                        // The text is normalized again under the new white-space mode before the
                        // relayout, so the layout measures the text as that mode treats it.
                        tl.whiteSpace = UniCSSWhiteSpace.from(v)
                        tl.normalizeText()
                        tl.requestRelayout()
                    } else {
                        tl.whiteSpace = ValueHelper.getInt(v, 0)
                        tl.normalizeText()
                        tl.requestRelayout()
                    }
                },
                getter = { it.whiteSpace },
                stringifier = { whiteSpaceToName(it) }
            ),
            // font-style
            70 to TextPropertyHandler(
                setter = { tl, v -> tl.setFontStyle(UniCSSFontStyleType.from(v)) },
                getter = { it.fontStyle },
                stringifier = { fontStyleToName(it) }
            ),
            // font-family
            68 to TextPropertyHandler(
                setter = { tl, v -> tl.setFontFamily(ValueHelper.value2String(v)) },
                getter = { it.fontFamily }
            ),
            // text-shadow
            83 to TextPropertyHandler(
                setter = { tl, v ->
                    when (v) {
                        is String -> tl.setTextShadow(v)
                        is UniCSSTextShadow -> {
                            // A parsed shadow object is stored as is, while a string goes through
                            // the layout's own parser.
                            tl.textShadow = v
                            tl.requestRelayout()
                        }
                        else -> Unit
                    }
                },
                getter = { it.textShadow ?: "none" },
                stringifier = { formatTextShadow(it) }
            ),
            // text-decoration-line
            79 to TextPropertyHandler(
                setter = { tl, v ->
                    if (v is String) {
                        // A string is read as a line name and any other value as an int, falling
                        // back to 0; both branches relayout.
                        tl.decorationLine = UniCSSTextDecorationLineType.from(v)
                        tl.requestRelayout()
                    } else {
                        tl.decorationLine = ValueHelper.getInt(v, 0)
                        tl.requestRelayout()
                    }
                },
                getter = { it.decorationLine },
                stringifier = { UniCSSTextDecorationLineType.toInnerName(it as? Int) }
            ),
            // text-decoration shorthand: line followed by an optional color
            77 to TextPropertyHandler(
                setter = { tl, v ->
                    if (v is String) {
                        // For input such as "underline red", if the extracted line is "underline",
                        // the line type comes from it. The trimmed remainder "red" is then parsed
                        // as the decoration colour, keeping the current colour if parsing fails.
                        // When nothing is extracted, the whole string is parsed as the line type
                        // and the colour is left alone.
                        val line = TextLayoutImpl.extractDecorationLine(v)
                        tl.decorationLine = if (line != null) {
                            UniCSSTextDecorationLineType.from(line)
                        } else {
                            UniCSSTextDecorationLineType.from(v)
                        }
                        if (line != null) {
                            val remainder = v.removePrefix(line).trim()
                            if (remainder.isNotEmpty()) {
                                tl.decorationColor = ColorGradientUtils.parseColor(remainder, tl.decorationColor)
                            }
                        }
                        tl.requestRelayout()
                    } else if (v is UniCSSTextDecorationStyle) {
                        tl.decorationLine = UniCSSTextDecorationLineType.from(v.line)
                        tl.decorationColor = v.color
                        tl.requestRelayout()
                    }
                },
                getter = { it.getTextDecorationDescription() }
            ),
            // text-decoration-color
            78 to TextPropertyHandler(
                setter = { tl, v -> tl.decorationColor = ColorGradientUtils.parseIntValue(v, Color.BLACK); tl.requestRelayout() },
                getter = { it.decorationColor },
                stringifier = { (it as? Int)?.let { c -> ValueHelper.colorToString(c) } }
            ),
            74 to TextPropertyHandler(
                setter = { _, _ -> },
                getter = { null },
                stringifier = { null }
            ),
            80 to TextPropertyHandler(
                setter = { _, _ -> },
                getter = { null },
                stringifier = { null }
            ),
            81 to TextPropertyHandler(
                setter = { _, _ -> },
                getter = { null },
                stringifier = { null }
            )
        )

        /**
         * The stringifier defaults to toString, so entries without one, such as font-family, print
         * their raw value. Entries that set it to null-returning lambdas make the style string
         * null.
         */
        data class TextPropertyHandler(
            val setter: (TextLayoutImpl, Any?) -> Unit,
            val getter: (TextLayoutImpl) -> Any?,
            val stringifier: ((Any?) -> String?)? = { it?.toString() }
        )

        /**
         * Unit 1 prints only the unit name with no number. Unit 4 keeps 3 decimals and every other
         * unit keeps 2, with the unit name appended.
         */
        private fun formatCssUnitValue(value: UniCSSUnitValue): String {
            val v = value.value
            val unit = value.unit
            return if (unit == 1) UniCSSUnitType.toName(unit)
                   else if (unit == 4) ValueHelper.formatCssNumber(v, 3) + UniCSSUnitType.toName(unit)
                   else ValueHelper.formatCssNumber(v, 2) + UniCSSUnitType.toName(unit)
        }

        /**
         * Any line-height type prints as "normal", and a bare number prints without a unit.
         */
        private fun formatLineHeight(value: Any?): String? {
            return when (value) {
                is UniCSSUnitValue -> formatCssUnitValue(value)
                is UniCSSLineHeightType -> "normal"
                is Number -> ValueHelper.formatCssNumber(value)
                else -> null
            }
        }

        /**
         * Returns null for anything that is neither a unit value nor a number, so getStyleString
         * then yields null.
         */
        private fun formatCssLengthOrNull(value: Any?): String? {
            return when (value) {
                is UniCSSUnitValue -> formatCssUnitValue(value)
                is Number -> ValueHelper.formatCssNumber(value)
                else -> null
            }
        }

        /**
         * Checks run in order, so 700 maps to "bold" before the 100..900 range is tried. For
         * example, 600 gives "600", -1 gives "normal", and 950 falls through to the enum name
         * lookup.
         */
        private fun formatCssFontWeight(value: Any?): String? {
            val n = (value as? Number)?.toInt() ?: return null
            return when {
                n == 1 || n == 700 -> "bold"
                n == 2 -> "lighter"
                n == 3 -> "bolder"
                n == 0 || n == 400 || n == -1 -> "normal"
                n in 100..900 -> n.toString()
                else -> UniCSSFontWeightType.toName(n)
            }
        }

        /**
         * A non-Int value becomes null before the lookup.
         */
        private fun textAlignToName(value: Any?): String? {
            return UniCSSTextAlign.toName(value as? Int)
        }

        private fun fontStyleToName(value: Any?): String? {
            return UniCSSFontStyleType.toName(value as? Int)
        }

        private fun directionToName(value: Any?): String? {
            return UniCSSDirection.toName(value as? Int)
        }

        /**
         * With offsets 2 and 3, blur 4 and no colour, and if the numbers format as plain integers,
         * this yields "2px 3px 4px currentColor".
         */
        private fun formatTextShadow(value: Any?): String? {
            val shadow = value as? UniCSSTextShadow ?: return null
            val x = ValueHelper.formatCssNumber(shadow.offsetX)
            val y = ValueHelper.formatCssNumber(shadow.offsetY)
            val blur = ValueHelper.formatCssNumber(shadow.blurRadius)
            val color = shadow.color?.let { ValueHelper.colorToString(it) } ?: "currentColor"
            return "${x}px ${y}px ${blur}px $color"
        }

        private fun whiteSpaceToName(value: Any?): String? {
            return UniCSSWhiteSpace.toName(value as? Int)
        }

        private fun wordBreakToName(value: Any?): String? {
            return UniCSSWordBreak.toName(value as? Int)
        }
    }

    /**
     * Cached layout. findTextLayout refreshes it from the page, so it may be null before the
     * layout exists or after destroy.
     */
    internal var textLayout: TextLayoutImpl? = null
    /**
     * Local copy of max-lines, used by resolveMaxLines when neither a layout nor a pending manager
     * value exists.
     */
    internal var maxLines: Int = 0
    /**
     * Last background colour given to backgroundColor, kept so it can be copied into the layout
     * later.
     */
    internal var pendingBackgroundColor: Int? = null

    /**
     * Besides the normal background handling, the value is recorded for
     * applyBackgroundColorForChild.
     */
    override fun backgroundColor(value: Int?) {
        super.backgroundColor(value)
        pendingBackgroundColor = value
    }

    /**
     * Does nothing when no colour was recorded or no layout is found for this node.
     */
    internal fun applyBackgroundColorForChild() {
        val color = pendingBackgroundColor ?: return
        findTextLayout()?.let { tl ->
            tl.backgroundColor = color
            tl.requestRelayout()
        }
    }

    /**
     * Inside another text element the background belongs to the layout's text run, not to a native
     * view, so the generic path is skipped. Returning early keeps the colour out of the handler
     * table.
     */
    override fun applyStyleProperty(nameId: Int, value: Any?, forceUpdateNativeView: Boolean) {
        if (nameId == UniCSSPropertyID.BackgroundColor) {
            val parentElementImpl = parentElement
            if (parentElementImpl is UniTextElement) {
                textLayout?.let { tl ->
                    tl.backgroundColor = ColorGradientUtils.parseIntValue(value, Color.TRANSPARENT)
                    tl.requestRelayout()
                }
            } else {
                super.applyStyleProperty(nameId, value, forceUpdateNativeView)
            }
            return
        }

        // Handlers write only to the cached layout here, without looking it up again, and the
        // generic style path still runs after them.
        propertyHandlers[nameId]?.let { handler ->
            textLayout?.let { tl -> handler.setter(tl, value) }
        }
        super.applyStyleProperty(nameId, value, forceUpdateNativeView)
    }

    /**
     * Looks up the layout by node id on each call and keeps the cache in step, including clearing
     * it to null when the page has none.
     */
    internal fun findTextLayout(): TextLayoutImpl? {
        val tl = uniPage.getTextLayoutById(nodeId) as? TextLayoutImpl
        if (textLayout !== tl) {
            textLayout = tl
        }
        return tl
    }

    /**
     * When the page has a text layout manager, the node's pending entries are cleared under the
     * manager's lock; the layout is released directly only when no manager exists. The cache is
     * nulled before the parent teardown.
     */
    override fun destroy() {
        val manager = (uniPage as? UniPageImpl2)?.textLayoutManager?.value
        if (manager != null) {
            val nodeId = nodeId
            synchronized(manager) {
                manager.clearPending(nodeId)
            }
        } else {
            textLayout?.release()
        }
        textLayout = null
        super.destroy()
    }

    /**
     * Mirrors applyStyleProperty: a nested text element reports the layout's background, and
     * handled ids read from the cached layout. A handled id returns null when no layout is cached,
     * without falling back to the generic value.
     */
    override fun getNativeStyleValue(nameId: Int): Any? {
        if (nameId == UniCSSPropertyID.BackgroundColor) {
            val parentElementImpl = parentElement
            if (parentElementImpl is UniTextElement) {
                return textLayout?.backgroundColor
            }
            return super.getNativeStyleValue(nameId)
        }

        propertyHandlers[nameId]?.let { handler ->
            return textLayout?.let { tl -> handler.getter(tl) }
        }

        return super.getNativeStyleValue(nameId)
    }

    /**
     * @Description 文本内容
     */
    override fun setText(value: String) {
        // When no layout is found yet, the text is queued with the page's text layout manager
        // under this node id.
        findTextLayout()?.setText(value, true)
            ?: (uniPage as? UniPageImpl2)?.textLayoutManager?.value?.applyText(nodeId, value, true)
    }

    /**
     * value and max-lines are resolved through the layout or the pending manager state, not from
     * stored attributes.
     */
    override fun getAnyAttribute(name: String): Any? {
        if (name == "value") {
            return resolveText()
        }
        if (name == "max-lines") {
            return resolveMaxLines()
        }
        return super.getAnyAttribute(name)
    }

    /**
     * Each key handled here returns true so the parent's handling is skipped for it.
     */
    override fun setAttrProp(key: String, value: Any?): Boolean {
        if (key == "max-lines") {
            setMaxLines(ValueHelper.getInt(value))
            return true
        }
        // Deferred to the render task so it runs against the native view; a missing value falls
        // back to "top".
        if (key == "vertical-align") {
            this.setPropTaskToRender {
                (this.nativeView as? NativeTextView)?.verticalAlign(ValueHelper.value2String(value, "top"))
            }
            return true
        }
        if (key == "value") {
            setText(ValueHelper.value2String(value))
            return true
        }
        // Both attribute names toggle the same user-select flag on the layout view, also deferred
        // to render.
        if (key == "selectable" || key == "user-select") {
            this.setPropTaskToRender {
                (this.nativeView as? NativeTextView)?.let { view ->
                    val enabled = ValueHelper.toBoolean(value)
                    (view.nativeView as TextLayoutView?)?.setUserSelect(enabled)
                }
            }
            return true
        }
        return super.setAttrProp(key, value)
    }

    /**
     * Lookup order is the live layout, then the manager's pending text read under its text lock,
     * then an empty string.
     */
    private fun resolveText(): String {
        val tl = findTextLayout()
        if (tl != null) return tl.getText()
        val impl = uniPage as? UniPageImpl2
        val manager = impl?.textLayoutManager?.value
        var text: String? = null
        if (manager != null) {
            val nodeId = nodeId
            synchronized(manager.pendingTextsLock) {
                text = manager.pendingTexts.get(nodeId)?.value
            }
        }
        return text ?: ""
    }

    /**
     * Read-only view of the current text, built the same way as the value attribute.
     */
    val value: String
        get() = resolveText()

    /**
     * The local field is set first so a later read still has a value if neither the layout nor the
     * manager is present. The value goes to the layout when found, otherwise to the manager's
     * pending map.
     */
    override fun setMaxLines(value: Number) {
        val intValue = value.toInt()
        maxLines = intValue
        val tl = findTextLayout()
        if (tl != null) {
            tl.setMaxLines(intValue, true)
            return
        }
        val impl = uniPage as? UniPageImpl2
        impl?.textLayoutManager?.value?.setPendingMaxLines(nodeId, intValue, true)
    }

    /**
     * Lookup order is the live layout, then the pending manager value under its max-lines lock,
     * then the local field.
     */
    private fun resolveMaxLines(): Int {
        val tl = findTextLayout()
        if (tl != null) return tl.maxLines
        val impl = uniPage as? UniPageImpl2
        val manager = impl?.textLayoutManager?.value
        if (manager != null) {
            val nodeId = nodeId
            var pending: Int? = null
            synchronized(manager.pendingMaxLinesLock) {
                pending = manager.pendingMaxLines.get(nodeId)?.value
            }
            pending?.let { return it }
        }
        return maxLines
    }

    /**
     * A layout that is not a TextLayoutImpl leaves the cache null. The native layout is pushed
     * into the view only if the native view has already been created.
     */
    fun setTextLayout(layout: UniTextLayout) {
        this.textLayout = layout as? TextLayoutImpl
        if (this.nativeView != null) {
            (this.nativeView as? NativeTextView)?.run {
                val internalLayout = layout.getNativeLayout()
                (nativeView as TextLayoutView?)?.setNativeLayout(internalLayout)
            }
        }
    }

    /**
     * Before a layout exists, values come from the manager's pending style map for this node, read
     * under the manager's lock. These values are returned raw and are not passed through the
     * handler's getter.
     */
    private fun getHandlerValue(nameId: Int, handler: TextPropertyHandler): Any? {
        val tl = findTextLayout()
        if (tl != null) return handler.getter(tl)
        val impl = uniPage as? UniPageImpl2
        val manager = impl?.textLayoutManager?.value ?: return null
        val nodeId = nodeId
        synchronized(manager) {
            val styles = manager.pendingTextStyles.get(nodeId) ?: return null
            return styles.get(nameId)
        }
    }

    /**
     * Handled ids return String values unchanged, since pending styles may hold the original CSS
     * text. Other values are converted by the stringifier, and a null value gives null.
     */
    override fun getStyleString(nameId: Int): String? {
        if (nameId == UniCSSPropertyID.BackgroundColor) {
            val parentElementImpl = parentElement
            if (parentElementImpl is UniTextElement) {
                // A missing layout or background prints as transparent here, unlike
                // getNativeStyleValue, which returns null.
                return ValueHelper.colorToString(textLayout?.backgroundColor ?: Color.TRANSPARENT)
            }
            return super.getStyleString(nameId)
        }

        propertyHandlers[nameId]?.let { handler ->
            val value = getHandlerValue(nameId, handler) ?: return null
            if (value is String) return value
            return handler.stringifier?.invoke(value)
        }

        return super.getStyleString(nameId)
    }

    /**
     * Same conversion as getStyleString, but without the nested background case, so background
     * always takes the parent's path.
     */
    override fun getPlatformStyleString(nameId: Int): String? {
        propertyHandlers[nameId]?.let { handler ->
            val value = getHandlerValue(nameId, handler) ?: return null
            if (value is String) return value
            return handler.stringifier?.invoke(value)
        }

        return super.getPlatformStyleString(nameId)
    }

    /**
     * Unlike applyStyleProperty, a handled id returns after its setter and does not reach the
     * parent's native-value path.
     */
    override fun setNativeStyleValue(nameId: Int, value: Any?) {
        if (nameId == UniCSSPropertyID.BackgroundColor) {
            val parentElementImpl = parentElement
            if (parentElementImpl is UniTextElement) {
                textLayout?.let { tl ->
                    tl.backgroundColor = ColorGradientUtils.parseIntValue(value, Color.TRANSPARENT)
                    tl.requestRelayout()
                }
            } else {
                super.setNativeStyleValue(nameId, value)
            }
            return
        }

        propertyHandlers[nameId]?.let { handler ->
            textLayout?.let { tl -> handler.setter(tl, value) }
            return
        }
        super.setNativeStyleValue(nameId, value)
    }

    /**
     * Adds value and max-lines after the parent's attributes, resolved the same way as
     * getAnyAttribute.
     */
    override fun queryIdAttribute(propertyFunction: (name: String, value: Any?) -> Unit) {
        super.queryIdAttribute(propertyFunction)
        propertyFunction("value", resolveText())
        propertyFunction("max-lines", resolveMaxLines())
    }
}
