/*
 * Turns decoded text layout ops into compact compiled ops and replays them onto a node.
 * createTemplateRenderTextLayoutCompiledOp picks a numeric code from the setter id or style
 * property id, and for some properties also from the value type id. It coerces the raw value into
 * the one int, float or object slot that code reads. applyTemplateRenderTextLayoutCompiledOp takes
 * those slots unpacked and dispatches on the code to a single property or style adapter call. Both
 * functions share the code numbering 1 to 19, so a new code has to be added to both, and create
 * returns null for ids it does not map, leaving that case to its caller.
 */
@file:JvmName("TemplateRenderTextLayoutCompiledOpKt")

package io.dcloud.uniappxv.vue.dynamic

/**
 * Takes the compiled op's fields instead of the op object, so each slot is passed separately;
 * codes outside 1 to 19 fall to the empty else and change nothing.
 */
internal inline fun applyTemplateRenderTextLayoutCompiledOp(
    code: Int,
    objectValue: Any?,
    intValue: Int,
    floatValue: Float,
    node: Any,
    propertyAdapter: ITemplateRenderTextLayoutPropertyHostAdapter,
    styleAdapter: ITemplateRenderTextLayoutStyleHostAdapter,
    styleHostFactory: ITemplateRenderStyleHostFactory,
) {
    // Each code reads only the slots its creator filled. Codes 5, 9 and 11 pass the float number
    // together with its int unit. Codes 7 and 8 reach setFontWeight through its float and int
    // overloads, and codes 9 and 10 do the same for setLineHeight.
    when (code) {
        // Max lines arrives as a float, converted from any numeric input for setter id 25.
        1 -> propertyAdapter.setMaxLines(node, floatValue)
        // The object slot must hold a non-null String here; any other value fails the cast, so the
        // setter behind code 2 has to carry a string value.
        2 -> propertyAdapter.setText(node, objectValue as String)
        3 -> styleAdapter.setBackgroundColor(node, intValue)
        // Font family is passed through uncoerced from style property 68 and must likewise be a
        // String.
        4 -> styleAdapter.setFontFamily(node, objectValue as String)
        5 -> styleAdapter.setFontSize(node, floatValue, intValue)
        6 -> styleAdapter.setFontStyle(node, intValue)
        7 -> styleAdapter.setFontWeight(node, floatValue)
        8 -> styleAdapter.setFontWeight(node, intValue)
        9 -> styleAdapter.setLineHeight(node, floatValue, intValue)
        10 -> styleAdapter.setLineHeight(node, intValue)
        11 -> styleAdapter.setLetterSpacing(node, floatValue, intValue)
        12 -> styleAdapter.setColor(node, intValue)
        13 -> styleAdapter.setTextAlign(node, intValue)
        14 -> styleAdapter.setTextDecorationLine(node, intValue)
        15 -> styleAdapter.setTextOverflow(node, intValue)
        // The stored constant is materialized through the style host factory on every apply, and a
        // null result fails the non-null assertion.
        16 -> styleAdapter.setTextShadow(
            node,
            materializeTemplateRenderStyleConstValue(objectValue, styleHostFactory)!!,
        )
        17 -> styleAdapter.setWhiteSpace(node, intValue)
        18 -> styleAdapter.setDirection(node, intValue)
        19 -> styleAdapter.setWordBreak(node, intValue)
        else -> {}
    }
}

// Maps setter and style property ids to the op codes handled by applyTemplateRenderTextLayoutCompiledOp.
internal fun createTemplateRenderTextLayoutCompiledOp(op: TemplateRenderTextLayoutOp): TemplateRenderTextLayoutCompiledOp? {
    // Property setter ops switch on setterId and style ops on propertyId. Each branch picks one
    // code and fills only the slots that code reads, leaving the others at null, 0 or 0f.
    return when (op.kind) {
        TemplateRenderTextLayoutOpKind.PROPERTY_SETTER -> when (op.setterId) {
            // Float-like conversion accepts Float, Double, Int and Long. Large Int or Long values
            // can lose precision, for example 16777217 becomes 16777216f, and any other type
            // throws IllegalStateException.
            25 -> TemplateRenderTextLayoutCompiledOp(
                code = 1,
                floatValue = when (val value = op.value) {
                    is Float -> value
                    is Double -> value.toFloat()
                    is Int -> value.toFloat()
                    is Long -> value.toFloat()
                    else -> error("Template render runtime textLayout compiled setter expected float-like value.")
                },
            )
            // The value is kept as is; the cast to String happens only when the op is applied.
            30 -> TemplateRenderTextLayoutCompiledOp(
                code = 2,
                objectValue = op.value,
            )
            else -> null
        }
        TemplateRenderTextLayoutOpKind.SET_STYLE_PROPERTY -> when (op.propertyId) {
            // Uint32-like conversion keeps all 32 bits. A Float or Double goes through UInt, so
            // values up to 4294967295 survive: for example, 4278190080.0 becomes UInt 4278190080
            // and then Int -16777216. Negatives and NaN saturate to 0, and a Long keeps its low 32
            // bits.
            65 -> TemplateRenderTextLayoutCompiledOp(
                code = 3,
                intValue = when (val value = op.value) {
                    is Int -> value
                    is Float -> value.toUInt().toInt()
                    is Double -> value.toUInt().toInt()
                    is Long -> value.toInt()
                    else -> error("Template render runtime textLayout compiled setter expected uint32-like value.")
                },
            )
            // Passed through uncoerced so that apply can cast it to String.
            68 -> TemplateRenderTextLayoutCompiledOp(
                code = 4,
                objectValue = op.value,
            )
            69 -> {
                // The value must be a DynamicStyleUnitValue, otherwise the cast throws; its number
                // goes to the float slot and its unit to the int slot.
                val unitValue = op.value as DynamicStyleUnitValue
                TemplateRenderTextLayoutCompiledOp(
                    code = 5,
                    intValue = unitValue.unit,
                    floatValue = unitValue.value,
                )
            }
            // Int32-like conversion truncates toward zero and saturates at the Int bounds. So 2.9
            // becomes 2, -2.9 becomes -2 and NaN becomes 0, while a Long keeps its low 32 bits.
            70 -> TemplateRenderTextLayoutCompiledOp(
                code = 6,
                intValue = when (val value = op.value) {
                    is Int -> value
                    is Float -> value.toInt()
                    is Double -> value.toInt()
                    is Long -> value.toInt()
                    else -> error("Template render runtime textLayout compiled setter expected int32-like value.")
                },
            )
            // The overload is chosen by valueTypeId: type 1 gives float code 7, type 3 gives int
            // code 8, and any other type returns null.
            71 -> when (op.valueTypeId) {
                1 -> TemplateRenderTextLayoutCompiledOp(
                    code = 7,
                    floatValue = when (val value = op.value) {
                        is Float -> value
                        is Double -> value.toFloat()
                        is Int -> value.toFloat()
                        is Long -> value.toFloat()
                        else -> error("Template render runtime textLayout compiled setter expected float-like value.")
                    },
                )
                3 -> TemplateRenderTextLayoutCompiledOp(
                    code = 8,
                    intValue = when (val value = op.value) {
                        is Int -> value
                        is Float -> value.toInt()
                        is Double -> value.toInt()
                        is Long -> value.toInt()
                        else -> error("Template render runtime textLayout compiled setter expected int32-like value.")
                    },
                )
                else -> null
            }
            // Line height splits the same way: type 7 carries a unit value for code 9, type 3 a
            // plain int for code 10, and anything else returns null.
            72 -> when (op.valueTypeId) {
                7 -> {
                    val unitValue = op.value as DynamicStyleUnitValue
                    TemplateRenderTextLayoutCompiledOp(
                        code = 9,
                        intValue = unitValue.unit,
                        floatValue = unitValue.value,
                    )
                }
                3 -> TemplateRenderTextLayoutCompiledOp(
                    code = 10,
                    intValue = when (val value = op.value) {
                        is Int -> value
                        is Float -> value.toInt()
                        is Double -> value.toInt()
                        is Long -> value.toInt()
                        else -> error("Template render runtime textLayout compiled setter expected int32-like value.")
                    },
                )
                else -> null
            }
            // Letter spacing does not look at valueTypeId and expects a unit value whatever type
            // id the op carries.
            73 -> {
                val unitValue = op.value as DynamicStyleUnitValue
                TemplateRenderTextLayoutCompiledOp(
                    code = 11,
                    intValue = unitValue.unit,
                    floatValue = unitValue.value,
                )
            }
            // Uses the same 32-bit coercion as property 65, so float inputs above Int.MAX_VALUE
            // keep their bits.
            75 -> TemplateRenderTextLayoutCompiledOp(
                code = 12,
                intValue = when (val value = op.value) {
                    is Int -> value
                    is Float -> value.toUInt().toInt()
                    is Double -> value.toUInt().toInt()
                    is Long -> value.toInt()
                    else -> error("Template render runtime textLayout compiled setter expected uint32-like value.")
                },
            )
            76 -> TemplateRenderTextLayoutCompiledOp(
                code = 13,
                intValue = when (val value = op.value) {
                    is Int -> value
                    is Float -> value.toInt()
                    is Double -> value.toInt()
                    is Long -> value.toInt()
                    else -> error("Template render runtime textLayout compiled setter expected int32-like value.")
                },
            )
            79 -> TemplateRenderTextLayoutCompiledOp(
                code = 14,
                intValue = when (val value = op.value) {
                    is Int -> value
                    is Float -> value.toInt()
                    is Double -> value.toInt()
                    is Long -> value.toInt()
                    else -> error("Template render runtime textLayout compiled setter expected int32-like value.")
                },
            )
            82 -> TemplateRenderTextLayoutCompiledOp(
                code = 15,
                intValue = when (val value = op.value) {
                    is Int -> value
                    is Float -> value.toInt()
                    is Double -> value.toInt()
                    is Long -> value.toInt()
                    else -> error("Template render runtime textLayout compiled setter expected int32-like value.")
                },
            )
            // Stored unmaterialized; apply converts it through the style host factory each time
            // the op runs.
            83 -> TemplateRenderTextLayoutCompiledOp(
                code = 16,
                objectValue = op.value,
            )
            84 -> TemplateRenderTextLayoutCompiledOp(
                code = 17,
                intValue = when (val value = op.value) {
                    is Int -> value
                    is Float -> value.toInt()
                    is Double -> value.toInt()
                    is Long -> value.toInt()
                    else -> error("Template render runtime textLayout compiled setter expected int32-like value.")
                },
            )
            113 -> TemplateRenderTextLayoutCompiledOp(
                code = 18,
                intValue = when (val value = op.value) {
                    is Int -> value
                    is Float -> value.toInt()
                    is Double -> value.toInt()
                    is Long -> value.toInt()
                    else -> error("Template render runtime textLayout compiled setter expected int32-like value.")
                },
            )
            114 -> TemplateRenderTextLayoutCompiledOp(
                code = 19,
                intValue = when (val value = op.value) {
                    is Int -> value
                    is Float -> value.toInt()
                    is Double -> value.toInt()
                    is Long -> value.toInt()
                    else -> error("Template render runtime textLayout compiled setter expected int32-like value.")
                },
            )
            else -> null
        }
    }
}
