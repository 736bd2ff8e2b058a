/*
 * Routes one template style property to a setter, either on the kotlin-element style adapter or on
 * the native-view adapter, depending on which entry function the caller uses. Each entry switches
 * on propertyId, turns the raw value into the type it needs with one of the three private
 * converters at the end, and calls the matching adapter method. The converters accept any boxed
 * numeric type, so a value decoded as Double or Long still reaches Int and Float setters. No state
 * is kept between calls.
 */
package io.dcloud.uniappxv.vue.dynamic

import io.dcloud.uniappxv.runtime.UniCSSPropertyID

// Applies one template style property (a UniCSSPropertyID) to a node through the renderer's style adapter.
// Numbers arrive as Float (valueTypeId 1), enums and colors as Int (3, 6), lengths as DynamicStyleUnitValue (7),
// border quadruples as their Dynamic*Value, and the composite values already made by the style host factory.

internal fun applyTemplateRenderKotlinElementStyleSetter(
    styleAdapter: ITemplateRenderKotlinElementStyleHostAdapter,
    node: Any?,
    propertyId: Int,
    valueTypeId: Int,
    value: Any?
) {
    // The caller must send each propertyId to the entry for its renderer: an id handled only by
    // the other entry, such as Opacity here, falls to else and throws IllegalStateException.
    when (propertyId) {
        UniCSSPropertyID.Color -> styleAdapter.setColor(node, toStyleIntValue(value))
        UniCSSPropertyID.FontSize -> toStyleUnitValue(value).let { styleAdapter.setFontSize(node, it.value, it.unit) }
        // FontWeight has two adapter overloads: a NUMBER value such as 700f goes to the Float
        // overload, and any other value type goes through toStyleIntValue to the Int overload.
        UniCSSPropertyID.FontWeight ->
            if (valueTypeId == TemplateRenderFactoryStyleValueType.NUMBER) {
                styleAdapter.setFontWeight(node, toStyleFloatValue(value))
            } else {
                styleAdapter.setFontWeight(node, toStyleIntValue(value))
            }
        UniCSSPropertyID.FontStyle -> styleAdapter.setFontStyle(node, toStyleIntValue(value))
        // This value is cast directly, so a non-String value throws ClassCastException instead of
        // the error() raised by the converters.
        UniCSSPropertyID.FontFamily -> styleAdapter.setFontFamily(node, value as String)
        UniCSSPropertyID.TextAlign -> styleAdapter.setTextAlign(node, toStyleIntValue(value))
        UniCSSPropertyID.WhiteSpace -> styleAdapter.setWhiteSpace(node, toStyleIntValue(value))
        // UNIT values keep their own unit, a NUMBER is passed with unit 0, and any other type uses
        // the two-argument overload; for example, a Float 1.5 tagged NUMBER becomes
        // setLineHeight(node, 1.5f, 0).
        UniCSSPropertyID.LineHeight ->
            if (valueTypeId == TemplateRenderFactoryStyleValueType.UNIT) {
                toStyleUnitValue(value).let { styleAdapter.setLineHeight(node, it.value, it.unit) }
            } else if (valueTypeId == TemplateRenderFactoryStyleValueType.NUMBER) {
                styleAdapter.setLineHeight(node, toStyleFloatValue(value), 0)
            } else {
                styleAdapter.setLineHeight(node, toStyleIntValue(value))
            }
        UniCSSPropertyID.TextDecorationLine -> styleAdapter.setTextDecorationLine(node, toStyleIntValue(value))
        UniCSSPropertyID.TextOverflow -> styleAdapter.setTextOverflow(node, toStyleIntValue(value))
        UniCSSPropertyID.LetterSpacing -> toStyleUnitValue(value).let { styleAdapter.setLetterSpacing(node, it.value, it.unit) }
        UniCSSPropertyID.BackgroundColor -> styleAdapter.backgroundColor(node, toStyleIntValue(value))
        // The value is passed through untouched, so the adapter receives whatever object the style
        // host factory built.
        UniCSSPropertyID.BackgroundImage -> styleAdapter.backgroundImage(node, value)
        UniCSSPropertyID.BackgroundClip -> styleAdapter.backgroundClip(node, toStyleIntValue(value))
        UniCSSPropertyID.Display -> styleAdapter.display(node, toStyleIntValue(value))
        UniCSSPropertyID.Visibility -> styleAdapter.visibility(node, toStyleIntValue(value))
        UniCSSPropertyID.WordBreak -> styleAdapter.setWordBreak(node, toStyleIntValue(value))
        UniCSSPropertyID.TextShadow -> styleAdapter.setTextShadow(node, value)
        UniCSSPropertyID.Direction -> styleAdapter.setDirection(node, toStyleIntValue(value))
        else -> error("Template render runtime template style propertyId $propertyId is unsupported for renderer kotlin-element.")
    }
}

internal fun applyTemplateRenderNativeViewStyleSetter(
    translatorAdapter: ITemplateRenderNativeViewStyleHostAdapter,
    target: Any?,
    propertyId: Int,
    valueTypeId: Int,
    value: Any?
) {
    when (propertyId) {
        UniCSSPropertyID.Opacity -> translatorAdapter.opacity(target, toStyleFloatValue(value))
        UniCSSPropertyID.Position -> translatorAdapter.position(target, toStyleIntValue(value))
        UniCSSPropertyID.BoxShadow -> translatorAdapter.boxShadow(target, value)
        // ZIndex goes through the float converter, so an Int 3 arrives as 3.0f.
        UniCSSPropertyID.ZIndex -> translatorAdapter.zIndex(target, toStyleFloatValue(value))
        UniCSSPropertyID.PointerEvents -> translatorAdapter.pointerEvents(target, toStyleIntValue(value))
        UniCSSPropertyID.Transform -> translatorAdapter.transform(target, value)
        UniCSSPropertyID.Overflow -> translatorAdapter.overflow(target, toStyleIntValue(value))
        UniCSSPropertyID.BorderTopStyle -> translatorAdapter.borderStyleTop(target, toStyleIntValue(value))
        UniCSSPropertyID.BorderRightStyle -> translatorAdapter.borderStyleRight(target, toStyleIntValue(value))
        UniCSSPropertyID.BorderBottomStyle -> translatorAdapter.borderStyleBottom(target, toStyleIntValue(value))
        UniCSSPropertyID.BorderLeftStyle -> translatorAdapter.borderStyleLeft(target, toStyleIntValue(value))
        // The shorthand value must already be a DynamicStyleBorderStylesValue, and its four sides
        // go to the adapter in one call, whereas BorderColor below is split into four single-side
        // calls.
        UniCSSPropertyID.BorderStyle -> {
            val styles = value as DynamicStyleBorderStylesValue
            translatorAdapter.borderStyle(target, styles.top, styles.right, styles.bottom, styles.left)
        }
        UniCSSPropertyID.BorderTopColor -> translatorAdapter.borderColorTop(target, toStyleIntValue(value))
        UniCSSPropertyID.BorderRightColor -> translatorAdapter.borderColorRight(target, toStyleIntValue(value))
        UniCSSPropertyID.BorderBottomColor -> translatorAdapter.borderColorBottom(target, toStyleIntValue(value))
        UniCSSPropertyID.BorderLeftColor -> translatorAdapter.borderColorLeft(target, toStyleIntValue(value))
        UniCSSPropertyID.BorderColor -> {
            // The shorthand colors are passed as they are, with no toStyleIntValue step, unlike
            // the single-side color properties above.
            val colors = value as DynamicStyleBorderColorsValue
            translatorAdapter.borderColorTop(target, colors.top)
            translatorAdapter.borderColorRight(target, colors.right)
            translatorAdapter.borderColorBottom(target, colors.bottom)
            translatorAdapter.borderColorLeft(target, colors.left)
        }
        // Each corner radius needs a DynamicStyleUnitValue; a bare number throws from
        // toStyleUnitValue.
        UniCSSPropertyID.BorderTopLeftRadius ->
            toStyleUnitValue(value).let { translatorAdapter.borderRadiusTopLeft(target, it.value, it.unit) }
        UniCSSPropertyID.BorderTopRightRadius ->
            toStyleUnitValue(value).let { translatorAdapter.borderRadiusTopRight(target, it.value, it.unit) }
        UniCSSPropertyID.BorderBottomRightRadius ->
            toStyleUnitValue(value).let { translatorAdapter.borderRadiusBottomRight(target, it.value, it.unit) }
        UniCSSPropertyID.BorderBottomLeftRadius ->
            toStyleUnitValue(value).let { translatorAdapter.borderRadiusBottomLeft(target, it.value, it.unit) }
        UniCSSPropertyID.BackdropFilter -> translatorAdapter.backdropFilter(target, value)
        UniCSSPropertyID.TransformOrigin -> translatorAdapter.transformOrigin(target, value)
        // Duration and delay are passed as plain floats with no unit, unlike the radii above.
        UniCSSPropertyID.TransitionDuration -> translatorAdapter.transitionDuration(target, toStyleFloatValue(value))
        UniCSSPropertyID.TransitionProperty -> translatorAdapter.transitionProperty(target, value)
        UniCSSPropertyID.TransitionTimingFunction -> translatorAdapter.transitionTimingFunction(target, value)
        UniCSSPropertyID.TransitionDelay -> translatorAdapter.transitionDelay(target, toStyleFloatValue(value))
        else -> error("Template render runtime template style propertyId $propertyId is unsupported for renderer native-view.")
    }
}

/**
 * Fractions are truncated toward zero by toInt, so 2.9 becomes 2 and -2.9 becomes -2; a Long
 * outside Int range keeps only its low 32 bits; null or a String throws IllegalStateException.
 */
private fun toStyleIntValue(value: Any?): Int =
    when (value) {
        is Int -> value
        is Float -> value.toInt()
        is Double -> value.toInt()
        is Long -> value.toInt()
        else -> error("Template render runtime style setter expected int32-like value.")
    }

/**
 * Int and Long are widened and Double is narrowed to Float, so a large Long or a precise Double
 * can lose digits; null or any other type throws.
 */
private fun toStyleFloatValue(value: Any?): Float =
    when (value) {
        is Float -> value
        is Double -> value.toFloat()
        is Int -> value.toFloat()
        is Long -> value.toFloat()
        else -> error("Template render runtime style setter expected float-like value.")
    }

/**
 * Only a DynamicStyleUnitValue passes; null or a plain number throws, so unit properties never
 * receive a bare Float.
 */
private fun toStyleUnitValue(value: Any?): DynamicStyleUnitValue =
    value as? DynamicStyleUnitValue
        ?: error("Template render runtime style setter expected a unit value.")
