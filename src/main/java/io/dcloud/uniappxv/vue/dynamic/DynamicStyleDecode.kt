/*
 * Decodes style constants from a sequential binary reader into plain value objects, then turns
 * those objects into host style objects through a factory. decodeDynamicStyleDeclarations reads a
 * count of declarations; each carries a property id, a flag byte, an optional custom name and one
 * constant decoded by decodeTemplateRenderStyleConstEntry. Every read advances the shared reader,
 * so the order of reads in each branch is the wire layout and must match the writer byte for byte.
 * materializeTemplateRenderStyleConstValue is a separate second step that builds host objects from
 * an already decoded value. The last two functions are small helpers: one checks a type id byte
 * and one converts a single timing function.
 */
package io.dcloud.uniappxv.vue.dynamic

/**
 * Reads one kind byte, then the payload for that kind, and returns both the runtime type id and
 * the decoded value. The kind byte is read once and drives both when blocks, so the type id is
 * fixed before any payload byte is consumed. An unknown kind fails in the first when without
 * reading further. Kotlin evaluates call arguments left to right as written, so the order of named
 * arguments in each constructor call below is the order in which bytes are read.
 */
internal fun decodeTemplateRenderStyleConstEntry(reader: TemplateRenderBinaryReader): DecodedTemplateRenderStyleConstValue {
  val constValueType = reader.readU8()
  // Maps the encoded const kind to the runtime style value type id.
  val valueTypeId = when (constValueType) {
    // Kinds 0, 1 and 2 all share type id -1. Their values (null, false and true) come from the
    // kind byte alone and read no payload.
    0 -> -1
    1, 2 -> -1
    3 -> 2
    4 -> 1
    5 -> 3
    6 -> 6
    7 -> 7
    8 -> 11
    9 -> 12
    10 -> 10
    11 -> 9
    12 -> 8
    13 -> 13
    14 -> 14
    15 -> 5
    16 -> 4
    17 -> 15
    else -> error("Unsupported template render style const value kind.")
  }
  // Each branch must consume exactly its own payload; a branch that reads too few or too many
  // bytes shifts every later read in the stream. Example: kind 3 with a stored length of 5 reads a
  // U32 and then readString(5), giving type id 2 and a String value.
  val value = when (constValueType) {
    0 -> null
    1 -> false
    2 -> true
    3 -> reader.readString(reader.readU32().toInt())
    4 -> reader.readF32()
    // Kinds 5 and 6 read the same single I32 and differ only in the type id assigned above: 3 for
    // kind 5 and 6 for kind 6.
    5 -> reader.readI32()
    6 -> reader.readI32()
    // A unit value is an F32 number followed by a U8 unit byte. The same pair layout is reused by
    // every transform, transform-origin and backdrop-filter value below.
    7 -> DynamicStyleUnitValue(reader.readF32(), reader.readU8())
    8 -> {
      // A transform list is a U16 item count, then for each item a U8 item type followed by that
      // item's fields. The count only sizes the list, and an unknown item type aborts the whole
      // decode.
      val itemCount = reader.readU16()
      val items = ArrayList<DynamicStyleTransformItem>(itemCount)
      repeat(itemCount) {
        val itemType = reader.readU8()
        when (itemType) {
          0 -> items.add(
            DynamicStyleTransformMatrixValue(
              a = reader.readF32(),
              b = reader.readF32(),
              c = reader.readF32(),
              d = reader.readF32(),
              e = reader.readF32(),
              f = reader.readF32()
            )
          )
          // The 16 floats are read in order into one array, so the array layout equals the stream
          // order.
          1 -> items.add(
            DynamicStyleTransformMatrix3DValue(
              floatArrayOf(
                reader.readF32(), reader.readF32(), reader.readF32(), reader.readF32(),
                reader.readF32(), reader.readF32(), reader.readF32(), reader.readF32(),
                reader.readF32(), reader.readF32(), reader.readF32(), reader.readF32(),
                reader.readF32(), reader.readF32(), reader.readF32(), reader.readF32()
              )
            )
          )
          // Perspective and the single-axis rotate, scale, skew and translate items each read
          // exactly one unit value pair.
          2 -> items.add(DynamicStyleTransformPerspectiveValue(DynamicStyleUnitValue(reader.readF32(), reader.readU8())))
          3 -> items.add(DynamicStyleTransformRotateValue(DynamicStyleUnitValue(reader.readF32(), reader.readU8())))
          4 -> items.add(DynamicStyleTransformRotateXValue(DynamicStyleUnitValue(reader.readF32(), reader.readU8())))
          5 -> items.add(DynamicStyleTransformRotateYValue(DynamicStyleUnitValue(reader.readF32(), reader.readU8())))
          6 -> items.add(DynamicStyleTransformRotateZValue(DynamicStyleUnitValue(reader.readF32(), reader.readU8())))
          7 -> {
            // The angle is encoded before the rotation axis.
            val angle = DynamicStyleUnitValue(reader.readF32(), reader.readU8())
            // The axis is three bare F32 values with no unit bytes, unlike the angle.
            items.add(
              DynamicStyleTransformRotate3DValue(
                x = reader.readF32(),
                y = reader.readF32(),
                z = reader.readF32(),
                angle = angle
              )
            )
          }
          8 -> {
            // Scale carries a U8 parameter count. Exactly 2 reads a second unit value and builds
            // Scale2; any other count, including 0 or 3, reads only one unit value and builds
            // Scale1.
            val parameterCount = reader.readU8()
            val x = DynamicStyleUnitValue(reader.readF32(), reader.readU8())
            if (parameterCount == 2) {
              items.add(
                DynamicStyleTransformScale2Value(
                  x = x,
                  y = DynamicStyleUnitValue(reader.readF32(), reader.readU8())
                )
              )
            } else {
              items.add(DynamicStyleTransformScale1Value(x))
            }
          }
          9 -> items.add(DynamicStyleTransformScaleXValue(DynamicStyleUnitValue(reader.readF32(), reader.readU8())))
          10 -> items.add(DynamicStyleTransformScaleYValue(DynamicStyleUnitValue(reader.readF32(), reader.readU8())))
          11 -> items.add(DynamicStyleTransformScaleZValue(DynamicStyleUnitValue(reader.readF32(), reader.readU8())))
          12 -> items.add(
            DynamicStyleTransformScale3DValue(
              x = DynamicStyleUnitValue(reader.readF32(), reader.readU8()),
              y = DynamicStyleUnitValue(reader.readF32(), reader.readU8()),
              z = DynamicStyleUnitValue(reader.readF32(), reader.readU8())
            )
          )
          13 -> {
            // Skew always stores two values. With a count of 2 the second is read; otherwise y
            // becomes DynamicStyleUnitValue(0f, 0) without a read, so a count of 1 consumes six
            // bytes: the count, an F32 and a unit byte.
            val parameterCount = reader.readU8()
            val x = DynamicStyleUnitValue(reader.readF32(), reader.readU8())
            val y = if (parameterCount == 2) {
              DynamicStyleUnitValue(reader.readF32(), reader.readU8())
            } else {
              DynamicStyleUnitValue(0f, 0)
            }
            items.add(DynamicStyleTransformSkewValue(x, y))
          }
          14 -> items.add(DynamicStyleTransformSkewXValue(DynamicStyleUnitValue(reader.readF32(), reader.readU8())))
          15 -> items.add(DynamicStyleTransformSkewYValue(DynamicStyleUnitValue(reader.readF32(), reader.readU8())))
          16 -> {
            // Translate follows the same rule as skew: a missing second value becomes 0f with unit
            // byte 0, rather than a one-argument variant.
            val parameterCount = reader.readU8()
            val x = DynamicStyleUnitValue(reader.readF32(), reader.readU8())
            val y = if (parameterCount == 2) {
              DynamicStyleUnitValue(reader.readF32(), reader.readU8())
            } else {
              DynamicStyleUnitValue(0f, 0)
            }
            items.add(
              DynamicStyleTransformTranslateValue(x, y)
            )
          }
          17 -> items.add(DynamicStyleTransformTranslateXValue(DynamicStyleUnitValue(reader.readF32(), reader.readU8())))
          18 -> items.add(DynamicStyleTransformTranslateYValue(DynamicStyleUnitValue(reader.readF32(), reader.readU8())))
          19 -> items.add(DynamicStyleTransformTranslateZValue(DynamicStyleUnitValue(reader.readF32(), reader.readU8())))
          20 -> items.add(
            DynamicStyleTransformTranslate3DValue(
              x = DynamicStyleUnitValue(reader.readF32(), reader.readU8()),
              y = DynamicStyleUnitValue(reader.readF32(), reader.readU8()),
              z = DynamicStyleUnitValue(reader.readF32(), reader.readU8())
            )
          )
          else -> error("Unsupported dynamic style transform item type.")
        }
      }
      DynamicStyleTransformValue(items)
    }
    9 -> {
      // For transform-origin, counts 2 and 3 read two and three unit values. Every other count,
      // including 1, 0 or 4, reads one unit value and builds the one-value form.
      val valueCount = reader.readU8()
      val x = DynamicStyleUnitValue(reader.readF32(), reader.readU8())
      when (valueCount) {
        2 -> DynamicStyleTransformOrigin2Value(x, DynamicStyleUnitValue(reader.readF32(), reader.readU8()))
        3 -> DynamicStyleTransformOrigin3Value(
          x,
          DynamicStyleUnitValue(reader.readF32(), reader.readU8()),
          DynamicStyleUnitValue(reader.readF32(), reader.readU8())
        )
        else -> DynamicStyleTransformOrigin1Value(x)
      }
    }
    10 -> {
      // The presence flag is read first, but the I32 color comes last, after the three floats.
      // With the flag at 0 no color bytes are read and color stays null.
      val hasColor = reader.readU8() != 0
      val offsetX = reader.readF32()
      val offsetY = reader.readF32()
      val blurRadius = reader.readF32()
      val color = if (hasColor) reader.readI32() else null
      DynamicStyleTextShadowValue(offsetX, offsetY, blurRadius, color)
    }
    // Box shadow has a fixed layout: an inset byte (nonzero means true), four F32 values, then an
    // I32 color. The argument order here is the read order.
    11 -> DynamicStyleBoxShadowValue(
      isInset = reader.readU8() != 0,
      offsetX = reader.readF32(),
      offsetY = reader.readF32(),
      blurRadius = reader.readF32(),
      spreadRadius = reader.readF32(),
      color = reader.readI32()
    )
    12 -> {
      // A background image is a U8 direction, a U16 stop count, then for each stop an I32 color
      // and a U8 flag. A nonzero flag is followed by an F32 length; a stop with flag 0 gets a null
      // length and reads nothing more.
      val direction = reader.readU8()
      val colorStopCount = reader.readU16()
      val colorStops = ArrayList<DynamicStyleBackgroundImageColorStopValue>(colorStopCount)
      repeat(colorStopCount) {
        colorStops.add(
          DynamicStyleBackgroundImageColorStopValue(
            color = reader.readI32(),
            length = if (reader.readU8() != 0) {
              reader.readF32()
            } else {
              null
            }
          )
        )
      }
      DynamicStyleBackgroundImageValue(direction = direction, colorStops = colorStops)
    }
    13 -> {
      // Format 0 is a single U16 property id. Any other format byte reads a U16 count, then that
      // many U16 ids into an IntArray, so a count of 0 gives an empty array.
      val formatType = reader.readU8()
      if (formatType == 0) {
        DynamicStyleTransitionPropertySingleValue(reader.readU16())
      } else {
        val propertyCount = reader.readU16()
        val propertyIds = IntArray(propertyCount)
        repeat(propertyCount) { index ->
          propertyIds[index] = reader.readU16()
        }
        DynamicStyleTransitionPropertiesValue(propertyIds)
      }
    }
    14 -> {
      val formatType = reader.readU8()
      // Format 0 holds one timing function, and any other format reads a U16 count of them. In
      // both forms a function is a U8 type: types 0 to 4 carry no data, and type 5 is followed by
      // four F32 control points in the order x1, y1, x2, y2.
      if (formatType == 0) {
        when (reader.readU8()) {
          0 -> DynamicStyleTransitionTimingFunctionEaseValue
          1 -> DynamicStyleTransitionTimingFunctionEaseInValue
          2 -> DynamicStyleTransitionTimingFunctionEaseOutValue
          3 -> DynamicStyleTransitionTimingFunctionEaseInOutValue
          4 -> DynamicStyleTransitionTimingFunctionLinearValue
          5 -> DynamicStyleTransitionTimingFunctionCubicBezierValue(
            x1 = reader.readF32(),
            y1 = reader.readF32(),
            x2 = reader.readF32(),
            y2 = reader.readF32()
          )
          else -> error("Unsupported dynamic style timing function type.")
        }
      } else {
        val functionCount = reader.readU16()
        val timingFunctions = ArrayList<DynamicStyleTransitionTimingFunction>(functionCount)
        repeat(functionCount) {
          timingFunctions.add(
            when (reader.readU8()) {
              0 -> DynamicStyleTransitionTimingFunctionEaseValue
              1 -> DynamicStyleTransitionTimingFunctionEaseInValue
              2 -> DynamicStyleTransitionTimingFunctionEaseOutValue
              3 -> DynamicStyleTransitionTimingFunctionEaseInOutValue
              4 -> DynamicStyleTransitionTimingFunctionLinearValue
              5 -> DynamicStyleTransitionTimingFunctionCubicBezierValue(
                x1 = reader.readF32(),
                y1 = reader.readF32(),
                x2 = reader.readF32(),
                y2 = reader.readF32()
              )
              else -> error("Unsupported dynamic style timing function type.")
            }
          )
        }
        DynamicStyleTransitionTimingFunctionsValue(timingFunctions)
      }
    }
    // Border styles and border colors each read four I32 values in top, right, bottom, left order.
    15 -> DynamicStyleBorderStylesValue(
      top = reader.readI32(),
      right = reader.readI32(),
      bottom = reader.readI32(),
      left = reader.readI32()
    )
    16 -> DynamicStyleBorderColorsValue(
      top = reader.readI32(),
      right = reader.readI32(),
      bottom = reader.readI32(),
      left = reader.readI32()
    )
    17 -> {
      // Only a function count of exactly 1 is accepted. That single function is followed by one
      // unit value for the radius.
      val functionCount = reader.readU8()
      if (functionCount != 1) {
        error("Unsupported dynamic backdrop-filter type.")
      }
      DynamicStyleBackdropFilterValue(
        DynamicStyleUnitValue(reader.readF32(), reader.readU8())
      )
    }
    else -> error("Unsupported template render style const value kind.")
  }
  // The returned pair keeps the type id from the first when, so callers get both parts even when
  // the value is null.
  return DecodedTemplateRenderStyleConstValue(
    valueTypeId = valueTypeId,
    value = value
  )
}

/**
 * Reads a U16 count and then that many declarations in sequence. The result keeps stream order and
 * may hold the same property id more than once, since nothing here checks for duplicates.
 */
internal fun decodeDynamicStyleDeclarations(reader: TemplateRenderBinaryReader): List<DynamicStyleDeclarationPayload> {
  val declarationCount = reader.readU16()
  val declarations = ArrayList<DynamicStyleDeclarationPayload>(declarationCount)
  repeat(declarationCount) {
    val propertyId = reader.readU16()
    // Bit 0 is passed on as a boolean flag, bit 1 marks a custom property name.
    val flags = reader.readU8()
    // When bit 1 is set, a U16 length and the name string sit between the flag byte and the
    // constant. For example, flags 3 sets both bits and reads the name, while flags 1 reads no
    // name.
    val customPropertyName = if ((flags and 2) != 0) reader.readString(reader.readU16()) else null
    val decoded = decodeTemplateRenderStyleConstEntry(reader)
    val payload = DynamicStyleDeclarationPayload(
      propertyId,
      (flags and 1) != 0,
      customPropertyName,
      decoded.valueTypeId,
      decoded.value
    )
    // The check runs after the constant is read, so a failing declaration has already consumed its
    // bytes. A custom property must hold kind 3, the only kind that decodes to a String, so a null
    // value from kind 0 also fails.
    if (payload.customPropertyName != null && payload.value !is String) {
      error("Dynamic style custom property value must be a string.")
    }
    declarations.add(payload)
  }
  return declarations
}

/**
 * Consumes the same bytes as decodeTemplateRenderStyleConstEntry but drops the type id and returns
 * only the value.
 */
internal fun decodeTemplateRenderStyleConstValue(reader: TemplateRenderBinaryReader): Any? {
  return decodeTemplateRenderStyleConstEntry(reader).value
}

/**
 * Turns a decoded constant into the object the host uses. Null, Boolean, String, Float, Int, unit
 * values and both border value types pass through unchanged. Every other supported type is rebuilt
 * through styleHostFactory, with each unit value converted by createUniCSSUnitValue, and an
 * unmatched type fails with an error.
 */
internal fun materializeTemplateRenderStyleConstValue(
  value: Any?,
  styleHostFactory: ITemplateRenderStyleHostFactory
): Any? {
  // The transform branch maps items in list order to host functions, passing matrix fields e and f
  // as tx and ty. Kotlin requires that inner when to cover every item subtype, so a new item type
  // needs a branch there as well as in the decoder. A null text-shadow color and a null gradient
  // stop length are passed on to the factory as null.
  return when (value) {
    // A null value returns at once without calling the factory.
    null -> null
    is Boolean, is String, is Float, is Int -> value
    is DynamicStyleUnitValue -> value
    is DynamicStyleBorderColorsValue, is DynamicStyleBorderStylesValue -> value
    is DynamicStyleTransformValue -> styleHostFactory.createUniCSSTransform(
      functions = value.items.map { item ->
        when (item) {
          is DynamicStyleTransformMatrixValue -> styleHostFactory.createUniCSSTransformMatrix(
            a = item.a,
            b = item.b,
            c = item.c,
            d = item.d,
            tx = item.e,
            ty = item.f
          )
          is DynamicStyleTransformMatrix3DValue -> styleHostFactory.createUniCSSTransformMatrix3D(item.matrix)
          is DynamicStyleTransformPerspectiveValue -> styleHostFactory.createUniCSSTransformPerspective(
            styleHostFactory.createUniCSSUnitValue(item.value.value, item.value.unit)
          )
          is DynamicStyleTransformRotateValue -> styleHostFactory.createUniCSSTransformRotate(
            styleHostFactory.createUniCSSUnitValue(item.angle.value, item.angle.unit)
          )
          is DynamicStyleTransformRotateXValue -> styleHostFactory.createUniCSSTransformRotateX(
            styleHostFactory.createUniCSSUnitValue(item.angle.value, item.angle.unit)
          )
          is DynamicStyleTransformRotateYValue -> styleHostFactory.createUniCSSTransformRotateY(
            styleHostFactory.createUniCSSUnitValue(item.angle.value, item.angle.unit)
          )
          is DynamicStyleTransformRotateZValue -> styleHostFactory.createUniCSSTransformRotateZ(
            styleHostFactory.createUniCSSUnitValue(item.angle.value, item.angle.unit)
          )
          is DynamicStyleTransformRotate3DValue -> styleHostFactory.createUniCSSTransformRotate3D(
            x = item.x,
            y = item.y,
            z = item.z,
            angle = styleHostFactory.createUniCSSUnitValue(item.angle.value, item.angle.unit)
          )
          is DynamicStyleTransformScale1Value -> styleHostFactory.createUniCSSTransformScale1(
            styleHostFactory.createUniCSSUnitValue(item.x.value, item.x.unit)
          )
          is DynamicStyleTransformScale2Value -> styleHostFactory.createUniCSSTransformScale2(
            x = styleHostFactory.createUniCSSUnitValue(item.x.value, item.x.unit),
            y = styleHostFactory.createUniCSSUnitValue(item.y.value, item.y.unit)
          )
          is DynamicStyleTransformScaleXValue -> styleHostFactory.createUniCSSTransformScaleX(
            styleHostFactory.createUniCSSUnitValue(item.x.value, item.x.unit)
          )
          is DynamicStyleTransformScaleYValue -> styleHostFactory.createUniCSSTransformScaleY(
            styleHostFactory.createUniCSSUnitValue(item.y.value, item.y.unit)
          )
          is DynamicStyleTransformScaleZValue -> styleHostFactory.createUniCSSTransformScaleZ(
            styleHostFactory.createUniCSSUnitValue(item.z.value, item.z.unit)
          )
          is DynamicStyleTransformScale3DValue -> styleHostFactory.createUniCSSTransformScale3D(
            x = styleHostFactory.createUniCSSUnitValue(item.x.value, item.x.unit),
            y = styleHostFactory.createUniCSSUnitValue(item.y.value, item.y.unit),
            z = styleHostFactory.createUniCSSUnitValue(item.z.value, item.z.unit)
          )
          is DynamicStyleTransformSkewValue -> styleHostFactory.createUniCSSTransformSkew(
            x = styleHostFactory.createUniCSSUnitValue(item.x.value, item.x.unit),
            y = styleHostFactory.createUniCSSUnitValue(item.y.value, item.y.unit)
          )
          is DynamicStyleTransformSkewXValue -> styleHostFactory.createUniCSSTransformSkewX(
            styleHostFactory.createUniCSSUnitValue(item.x.value, item.x.unit)
          )
          is DynamicStyleTransformSkewYValue -> styleHostFactory.createUniCSSTransformSkewY(
            styleHostFactory.createUniCSSUnitValue(item.y.value, item.y.unit)
          )
          is DynamicStyleTransformTranslateValue -> styleHostFactory.createUniCSSTransformTranslate(
            x = styleHostFactory.createUniCSSUnitValue(item.x.value, item.x.unit),
            y = styleHostFactory.createUniCSSUnitValue(item.y.value, item.y.unit)
          )
          is DynamicStyleTransformTranslateXValue -> styleHostFactory.createUniCSSTransformTranslateX(
            styleHostFactory.createUniCSSUnitValue(item.x.value, item.x.unit)
          )
          is DynamicStyleTransformTranslateYValue -> styleHostFactory.createUniCSSTransformTranslateY(
            styleHostFactory.createUniCSSUnitValue(item.y.value, item.y.unit)
          )
          is DynamicStyleTransformTranslateZValue -> styleHostFactory.createUniCSSTransformTranslateZ(
            styleHostFactory.createUniCSSUnitValue(item.z.value, item.z.unit)
          )
          is DynamicStyleTransformTranslate3DValue -> styleHostFactory.createUniCSSTransformTranslate3D(
            x = styleHostFactory.createUniCSSUnitValue(item.x.value, item.x.unit),
            y = styleHostFactory.createUniCSSUnitValue(item.y.value, item.y.unit),
            z = styleHostFactory.createUniCSSUnitValue(item.z.value, item.z.unit)
          )
        }
      }
    )
    is DynamicStyleBackdropFilterValue -> styleHostFactory.createUniNativeBackdropFilterBlur(
      styleHostFactory.createUniCSSUnitValue(value.radius.value, value.radius.unit)
    )
    is DynamicStyleTransitionPropertySingleValue -> styleHostFactory.createUniCSSTransitionProperty(
      value.propertyId
    )
    is DynamicStyleTransitionPropertiesValue -> styleHostFactory.createUniCSSTransitionProperties(
      value.propertyIds
    )
    is DynamicStyleTransformOrigin1Value -> styleHostFactory.createUniCSSTransformOrigin(
      styleHostFactory.createUniCSSUnitValue(value.x.value, value.x.unit)
    )
    is DynamicStyleTransformOrigin2Value -> styleHostFactory.createUniCSSTransformOrigin(
      v1 = styleHostFactory.createUniCSSUnitValue(value.x.value, value.x.unit),
      v2 = styleHostFactory.createUniCSSUnitValue(value.y.value, value.y.unit)
    )
    is DynamicStyleTransformOrigin3Value -> styleHostFactory.createUniCSSTransformOrigin(
      v1 = styleHostFactory.createUniCSSUnitValue(value.x.value, value.x.unit),
      v2 = styleHostFactory.createUniCSSUnitValue(value.y.value, value.y.unit),
      v3 = styleHostFactory.createUniCSSUnitValue(value.z.value, value.z.unit)
    )
    is DynamicStyleTextShadowValue -> styleHostFactory.createUniCSSTextShadow(
      offsetX = value.offsetX,
      offsetY = value.offsetY,
      blurRadius = value.blurRadius,
      color = value.color
    )
    is DynamicStyleBackgroundImageValue -> styleHostFactory.createUniNativeLinearGradient(
      direction = value.direction,
      stops = value.colorStops.map { colorStop ->
        styleHostFactory.createUniNativeLinearGradientColorStop(
          color = colorStop.color,
          position = colorStop.length
        )
      }
    )
    is DynamicStyleTransitionTimingFunction -> toUniCSSTransitionTimingFunction(value, styleHostFactory)
    is DynamicStyleTransitionTimingFunctionsValue -> styleHostFactory.createUniCSSTransitionTimingFunctions(
      value.timingFunctions.map { timingFunction ->
        toUniCSSTransitionTimingFunction(timingFunction, styleHostFactory)
      }
    )
    is DynamicStyleBoxShadowValue -> styleHostFactory.createUniNativeBoxShadow(
      inset = value.isInset,
      offsetX = value.offsetX,
      offsetY = value.offsetY,
      blurRadius = value.blurRadius,
      spreadRadius = value.spreadRadius,
      color = value.color
    )
    else -> error("Unsupported template render style const value.")
  }
}

/**
 * Reads one U8 and returns it unchanged when it is between 1 and 15; 0 or anything above 15 raises
 * an error. The label only names the context in that message: label "x" with byte 16 reports both
 * 'x' and '16'.
 */
internal fun readTemplateRenderStyleValueTypeId(
  reader: TemplateRenderBinaryReader,
  label: String
): Int {
  val valueTypeId = reader.readU8()
  return when (valueTypeId) {
    1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 -> valueTypeId
    else -> error(
      "Unsupported template render runtime $label style valueType id '$valueTypeId'."
    )
  }
}

/**
 * Converts one decoded timing function into its host object. The five keyword forms call
 * no-argument factory methods, and cubic-bezier passes its four control points. The when has no
 * else branch, so Kotlin requires it to cover every subtype of
 * DynamicStyleTransitionTimingFunction, and adding a subtype means adding a branch here.
 */
internal fun toUniCSSTransitionTimingFunction(
  timingFunction: DynamicStyleTransitionTimingFunction,
  factory: ITemplateRenderStyleHostFactory
): Any? {
  return when (timingFunction) {
    is DynamicStyleTransitionTimingFunctionEaseValue -> factory.createUniCSSTransitionTimingFunctionEase()
    is DynamicStyleTransitionTimingFunctionEaseInValue -> factory.createUniCSSTransitionTimingFunctionEaseIn()
    is DynamicStyleTransitionTimingFunctionEaseOutValue -> factory.createUniCSSTransitionTimingFunctionEaseOut()
    is DynamicStyleTransitionTimingFunctionEaseInOutValue -> factory.createUniCSSTransitionTimingFunctionEaseInOut()
    is DynamicStyleTransitionTimingFunctionLinearValue -> factory.createUniCSSTransitionTimingFunctionLinear()
    is DynamicStyleTransitionTimingFunctionCubicBezierValue -> factory.createUniCSSTransitionTimingFunctionCubicBezier(
      x1 = timingFunction.x1,
      y1 = timingFunction.y1,
      x2 = timingFunction.x2,
      y2 = timingFunction.y2
    )
  }
}
