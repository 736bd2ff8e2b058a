/*
 * Maps numeric setter and property ids onto calls of the text layout host adapters. Each loosely
 * typed value is coerced to the parameter type that the adapter method takes. An unknown id, an
 * unsupported valueTypeId or a value of the wrong type raises IllegalStateException through error.
 * Branches that use a direct cast throw on a mismatched value instead.
 */
package io.dcloud.uniappxv.vue.dynamic

/**
 * Receives the op's raw value unchanged, with no style materialization. Only setterIds 30 and 25
 * are handled.
 */
internal fun applyTemplateRenderTextLayoutPropertySetter(
  propertyAdapter: ITemplateRenderTextLayoutPropertyHostAdapter,
  node: Any,
  setterId: Int,
  value: Any?
) {
  when (setterId) {
    30 -> propertyAdapter.setText(node, value as String)
    // Any boxed numeric type is converted to Float, so an Int 3 arrives as 3.0f. A null or a
    // String value fails.
    25 -> propertyAdapter.setMaxLines(
      node,
      when (value) {
        is Float -> value
        is Double -> value.toFloat()
        is Int -> value.toFloat()
        is Long -> value.toFloat()
        else -> error("Template render runtime textLayout setter expected float-like value.")
      }
    )
    else -> error("Template render runtime textLayout property setterId $setterId is unsupported.")
  }
}

/**
 * Receives the value already materialized by resolveStyleConstPayload. valueTypeId is consulted
 * only for propertyIds 71 and 72, where it picks an adapter overload.
 */
internal fun applyTemplateRenderTextLayoutStyleSetter(
  styleAdapter: ITemplateRenderTextLayoutStyleHostAdapter,
  node: Any,
  propertyId: Int,
  valueTypeId: Int,
  value: Any?
) {
  when (propertyId) {
    // Colors go through UInt so that the 32-bit pattern survives: Int -1 stays -1, and a Double
    // 4278190080.0 becomes 4278190080u, then Int -16777216. Float and Double conversions clamp
    // negatives to 0 and clamp values above the UInt range to its maximum. A Long keeps only its
    // low 32 bits.
    65 -> styleAdapter.setBackgroundColor(
      node,
      when (value) {
        is Int -> value.toUInt()
        is Float -> value.toUInt()
        is Double -> value.toUInt()
        is Long -> value.toUInt()
        else -> error("Template render runtime textLayout setter expected uint32-like value.")
      }.toInt()
    )
    // Uses the same uint32 coercion as the background color branch.
    75 -> styleAdapter.setColor(
      node,
      when (value) {
        is Int -> value.toUInt()
        is Float -> value.toUInt()
        is Double -> value.toUInt()
        is Long -> value.toUInt()
        else -> error("Template render runtime textLayout setter expected uint32-like value.")
      }.toInt()
    )
    // Fractional input is truncated toward zero, so 2.9 becomes 2. The other int32 branches below
    // repeat this coercion.
    79 -> styleAdapter.setTextDecorationLine(
      node,
      when (value) {
        is Int -> value
        is Float -> value.toInt()
        is Double -> value.toInt()
        is Long -> value.toInt()
        else -> error("Template render runtime textLayout setter expected int32-like value.")
      }
    )
    76 -> styleAdapter.setTextAlign(
      node,
      when (value) {
        is Int -> value
        is Float -> value.toInt()
        is Double -> value.toInt()
        is Long -> value.toInt()
        else -> error("Template render runtime textLayout setter expected int32-like value.")
      }
    )
    // The payload is passed through unconverted. A null value throws NullPointerException.
    83 -> styleAdapter.setTextShadow(node, value!!)
    82 -> styleAdapter.setTextOverflow(
      node,
      when (value) {
        is Int -> value
        is Float -> value.toInt()
        is Double -> value.toInt()
        is Long -> value.toInt()
        else -> error("Template render runtime textLayout setter expected int32-like value.")
      }
    )
    113 -> styleAdapter.setDirection(
      node,
      when (value) {
        is Int -> value
        is Float -> value.toInt()
        is Double -> value.toInt()
        is Long -> value.toInt()
        else -> error("Template render runtime textLayout setter expected int32-like value.")
      }
    )
    114 -> styleAdapter.setWordBreak(
      node,
      when (value) {
        is Int -> value
        is Float -> value.toInt()
        is Double -> value.toInt()
        is Long -> value.toInt()
        else -> error("Template render runtime textLayout setter expected int32-like value.")
      }
    )
    84 -> styleAdapter.setWhiteSpace(
      node,
      when (value) {
        is Int -> value
        is Float -> value.toInt()
        is Double -> value.toInt()
        is Long -> value.toInt()
        else -> error("Template render runtime textLayout setter expected int32-like value.")
      }
    )
    // Needs a DynamicStyleUnitValue so that the value and its unit travel together. Any other
    // payload fails the cast.
    69 -> {
      val unitValue = value as DynamicStyleUnitValue
      styleAdapter.setFontSize(node, unitValue.value, unitValue.unit)
    }
    70 -> styleAdapter.setFontStyle(
      node,
      when (value) {
        is Int -> value
        is Float -> value.toInt()
        is Double -> value.toInt()
        is Long -> value.toInt()
        else -> error("Template render runtime textLayout setter expected int32-like value.")
      }
    )
    // valueTypeId 1 takes the Float overload and 3 takes the Int overload. Each coerces any
    // numeric payload.
    71 -> when (valueTypeId) {
      1 -> styleAdapter.setFontWeight(
        node,
        when (value) {
          is Float -> value
          is Double -> value.toFloat()
          is Int -> value.toFloat()
          is Long -> value.toFloat()
          else -> error("Template render runtime textLayout setter expected float-like value.")
        }
      )
      3 -> styleAdapter.setFontWeight(
        node,
        when (value) {
          is Int -> value
          is Float -> value.toInt()
          is Double -> value.toInt()
          is Long -> value.toInt()
          else -> error("Template render runtime textLayout setter expected int32-like value.")
        }
      )
      else -> error("Template render runtime textLayout style valueTypeId $valueTypeId is unsupported for propertyId $propertyId.")
    }
    68 -> styleAdapter.setFontFamily(node, value as String)
    // Line height also splits on valueTypeId: 3 sends a plain int, and 7 sends a value together
    // with its unit.
    72 -> when (valueTypeId) {
      3 -> styleAdapter.setLineHeight(
        node,
        when (value) {
          is Int -> value
          is Float -> value.toInt()
          is Double -> value.toInt()
          is Long -> value.toInt()
          else -> error("Template render runtime textLayout setter expected int32-like value.")
        }
      )
      7 -> {
        val unitValue = value as DynamicStyleUnitValue
        styleAdapter.setLineHeight(node, unitValue.value, unitValue.unit)
      }
      else -> error("Template render runtime textLayout style valueTypeId $valueTypeId is unsupported for propertyId $propertyId.")
    }
    // Like font size, this requires a DynamicStyleUnitValue payload.
    73 -> {
      val unitValue = value as DynamicStyleUnitValue
      styleAdapter.setLetterSpacing(node, unitValue.value, unitValue.unit)
    }
    else -> error("Template render runtime textLayout style propertyId $propertyId is unsupported.")
  }
}
