/*
 * Routes one property write from the template render runtime to a host adapter. Each function
 * takes a numeric setter id and an untyped value, picks the adapter method for that id, coerces
 * the value to that method's parameter type, and calls it with the node passed through unchanged.
 * One function serves the kotlin-element renderer and the other the native-view renderer; their
 * accepted id sets do not overlap, and an id outside a function's set throws IllegalStateException
 * naming the id and renderer. Numbers may arrive as Float, Double, Int or Long and are narrowed to
 * Float, Int or a reinterpreted unsigned 32-bit Int, while Boolean and String values are cast
 * directly; no state is kept between calls.
 */
package io.dcloud.uniappxv.vue.dynamic

/**
 * Accepts ids 6, 7, 8, 23, 24, 25 and 30; node is never inspected here, so whatever the caller
 * passes, null included, reaches the adapter as is.
 */
fun applyTemplateRenderKotlinElementPropertySetter(
    propertyAdapter: ITemplateRenderKotlinElementPropertyHostAdapter,
    node: Any?,
    setterId: Int,
    value: Any?,
) {
    // Ids are matched by value, so the non-numeric order of the branches has no effect on which
    // one runs.
    when (setterId) {
        // Float-like coercion: a Float passes unchanged and Double, Int or Long go through
        // toFloat(), so Double 2.5 becomes 2.5f and Int 3 becomes 3.0f; null or any other type,
        // such as Short or String, falls to the else branch and throws.
        6 -> when (value) {
            is Float -> propertyAdapter.hoverStartTime(node, value)
            is Double -> propertyAdapter.hoverStartTime(node, value.toFloat())
            is Int -> propertyAdapter.hoverStartTime(node, value.toFloat())
            is Long -> propertyAdapter.hoverStartTime(node, value.toFloat())
            else -> throw IllegalStateException("Template render runtime property setter expected float-like value.")
        }
        7 -> when (value) {
            is Float -> propertyAdapter.hoverStayTime(node, value)
            is Double -> propertyAdapter.hoverStayTime(node, value.toFloat())
            is Int -> propertyAdapter.hoverStayTime(node, value.toFloat())
            is Long -> propertyAdapter.hoverStayTime(node, value.toFloat())
            else -> throw IllegalStateException("Template render runtime property setter expected float-like value.")
        }
        // Boolean and String ids use a plain cast, so a null or wrongly typed value fails in the
        // cast itself rather than with the IllegalStateException the numeric branches raise.
        8 -> propertyAdapter.hoverStopPropagation(node, value as Boolean)
        30 -> propertyAdapter.setText(node, value as String)
        23 -> propertyAdapter.setCustomTagName(node, value as String)
        24 -> propertyAdapter.setId(node, value as String)
        // The adapter takes a Float here even for a line count, so Int 3 arrives as 3.0f.
        25 -> when (value) {
            is Float -> propertyAdapter.setMaxLines(node, value)
            is Double -> propertyAdapter.setMaxLines(node, value.toFloat())
            is Int -> propertyAdapter.setMaxLines(node, value.toFloat())
            is Long -> propertyAdapter.setMaxLines(node, value.toFloat())
            else -> throw IllegalStateException("Template render runtime property setter expected float-like value.")
        }
        else -> throw IllegalStateException("Template render runtime template property setterId $setterId is unsupported for renderer kotlin-element.")
    }
}

/**
 * Accepts ids 0 to 3, 5, 9 to 22, 31 to 39, 44 and 45; id 4, ids 40 to 43 and the ids handled by
 * the kotlin-element function have no branch and throw.
 */
fun applyTemplateRenderNativeViewPropertySetter(
    propertyAdapter: ITemplateRenderNativeViewPropertyHostAdapter,
    node: Any?,
    setterId: Int,
    value: Any?,
) {
    when (setterId) {
        0 -> propertyAdapter.androidOverScroll(node, value as Boolean)
        // Int-like coercion: an Int passes unchanged; Float and Double use toInt(), which
        // truncates toward zero, clamps out-of-range values and maps NaN to 0, so 2.9 becomes 2
        // and -2.9 becomes -2; a Long keeps only its low 32 bits, so 4294967297L becomes 1.
        1 -> when (value) {
            is Int -> propertyAdapter.associativeContainer(node, value)
            is Float -> propertyAdapter.associativeContainer(node, value.toInt())
            is Double -> propertyAdapter.associativeContainer(node, value.toInt())
            is Long -> propertyAdapter.associativeContainer(node, value.toInt())
            else -> throw IllegalStateException("Template render runtime property setter expected int32-like value.")
        }
        2 -> propertyAdapter.bounces(node, value as Boolean)
        3 -> when (value) {
            is Int -> propertyAdapter.direction(node, value)
            is Float -> propertyAdapter.direction(node, value.toInt())
            is Double -> propertyAdapter.direction(node, value.toInt())
            is Long -> propertyAdapter.direction(node, value.toInt())
            else -> throw IllegalStateException("Template render runtime property setter expected int32-like value.")
        }
        5 -> propertyAdapter.fadeShow(node, value as Boolean)
        // Unlike ids 13, 37 and 38, this id accepts null and forwards it to the adapter unchanged;
        // numeric input goes through the same unsigned reinterpretation as id 13.
        44 -> when (value) {
            null -> propertyAdapter.androidRefresherColor(node, null)
            is Int -> propertyAdapter.androidRefresherColor(node, value.toUInt().toInt())
            is Float -> propertyAdapter.androidRefresherColor(node, value.toUInt().toInt())
            is Double -> propertyAdapter.androidRefresherColor(node, value.toUInt().toInt())
            is Long -> propertyAdapter.androidRefresherColor(node, value.toUInt().toInt())
            else -> throw IllegalStateException("Template render runtime property setter expected uint32-like value.")
        }
        45 -> propertyAdapter.disableSplitScreenRender(node, value as Boolean)
        9 -> propertyAdapter.html(node, value as String)
        10 -> propertyAdapter.lazyLoad(node, value as Boolean)
        11 -> when (value) {
            is Float -> propertyAdapter.lowerThreshold(node, value)
            is Double -> propertyAdapter.lowerThreshold(node, value.toFloat())
            is Int -> propertyAdapter.lowerThreshold(node, value.toFloat())
            is Long -> propertyAdapter.lowerThreshold(node, value.toFloat())
            else -> throw IllegalStateException("Template render runtime property setter expected float-like value.")
        }
        12 -> when (value) {
            is Int -> propertyAdapter.mode(node, value)
            is Float -> propertyAdapter.mode(node, value.toInt())
            is Double -> propertyAdapter.mode(node, value.toInt())
            is Long -> propertyAdapter.mode(node, value.toInt())
            else -> throw IllegalStateException("Template render runtime property setter expected int32-like value.")
        }
        // Uint32-like coercion: toUInt() then toInt() keeps the 32-bit pattern, so an Int passes
        // unchanged, a Long keeps its low 32 bits, and a Float or Double is truncated and clamped
        // to 0..4294967295 before its bits are read as signed. For example Double 4278190080.0
        // becomes 0xFF000000u and then Int -16777216, while -5.0 becomes 0. Null is not accepted
        // and throws.
        13 -> when (value) {
            is Int -> propertyAdapter.refresherBackground(node, value.toUInt().toInt())
            is Float -> propertyAdapter.refresherBackground(node, value.toUInt().toInt())
            is Double -> propertyAdapter.refresherBackground(node, value.toUInt().toInt())
            is Long -> propertyAdapter.refresherBackground(node, value.toUInt().toInt())
            else -> throw IllegalStateException("Template render runtime property setter expected uint32-like value.")
        }
        14 -> when (value) {
            is Int -> propertyAdapter.refresherDefaultStyle(node, value)
            is Float -> propertyAdapter.refresherDefaultStyle(node, value.toInt())
            is Double -> propertyAdapter.refresherDefaultStyle(node, value.toInt())
            is Long -> propertyAdapter.refresherDefaultStyle(node, value.toInt())
            else -> throw IllegalStateException("Template render runtime property setter expected int32-like value.")
        }
        15 -> propertyAdapter.refresherEnabled(node, value as Boolean)
        16 -> when (value) {
            is Float -> propertyAdapter.refresherMaxDragDistance(node, value)
            is Double -> propertyAdapter.refresherMaxDragDistance(node, value.toFloat())
            is Int -> propertyAdapter.refresherMaxDragDistance(node, value.toFloat())
            is Long -> propertyAdapter.refresherMaxDragDistance(node, value.toFloat())
            else -> throw IllegalStateException("Template render runtime property setter expected float-like value.")
        }
        17 -> when (value) {
            is Float -> propertyAdapter.refresherThreshold(node, value)
            is Double -> propertyAdapter.refresherThreshold(node, value.toFloat())
            is Int -> propertyAdapter.refresherThreshold(node, value.toFloat())
            is Long -> propertyAdapter.refresherThreshold(node, value.toFloat())
            else -> throw IllegalStateException("Template render runtime property setter expected float-like value.")
        }
        18 -> propertyAdapter.refresherTriggered(node, value as Boolean)
        19 -> propertyAdapter.scrollIntoView(node, value as String)
        // Scroll offsets take Float, so an Int offset of 120 is sent as 120.0f.
        20 -> when (value) {
            is Float -> propertyAdapter.scrollLeft(node, value)
            is Double -> propertyAdapter.scrollLeft(node, value.toFloat())
            is Int -> propertyAdapter.scrollLeft(node, value.toFloat())
            is Long -> propertyAdapter.scrollLeft(node, value.toFloat())
            else -> throw IllegalStateException("Template render runtime property setter expected float-like value.")
        }
        21 -> when (value) {
            is Float -> propertyAdapter.scrollTop(node, value)
            is Double -> propertyAdapter.scrollTop(node, value.toFloat())
            is Int -> propertyAdapter.scrollTop(node, value.toFloat())
            is Long -> propertyAdapter.scrollTop(node, value.toFloat())
            else -> throw IllegalStateException("Template render runtime property setter expected float-like value.")
        }
        22 -> propertyAdapter.scrollWithAnimation(node, value as Boolean)
        31 -> propertyAdapter.showScrollbar(node, value as Boolean)
        // A fractional slot value such as 1.7 is truncated to 1 before it reaches the adapter.
        32 -> when (value) {
            is Int -> propertyAdapter.slot(node, value)
            is Float -> propertyAdapter.slot(node, value.toInt())
            is Double -> propertyAdapter.slot(node, value.toInt())
            is Long -> propertyAdapter.slot(node, value.toInt())
            else -> throw IllegalStateException("Template render runtime property setter expected int32-like value.")
        }
        33 -> propertyAdapter.src(node, value as String)
        34 -> when (value) {
            is Int -> propertyAdapter.type(node, value)
            is Float -> propertyAdapter.type(node, value.toInt())
            is Double -> propertyAdapter.type(node, value.toInt())
            is Long -> propertyAdapter.type(node, value.toInt())
            else -> throw IllegalStateException("Template render runtime property setter expected int32-like value.")
        }
        35 -> when (value) {
            is Float -> propertyAdapter.upperThreshold(node, value)
            is Double -> propertyAdapter.upperThreshold(node, value.toFloat())
            is Int -> propertyAdapter.upperThreshold(node, value.toFloat())
            is Long -> propertyAdapter.upperThreshold(node, value.toFloat())
            else -> throw IllegalStateException("Template render runtime property setter expected float-like value.")
        }
        36 -> propertyAdapter.userSelect(node, value as Boolean)
        // Same unsigned reinterpretation as id 13; as there, Long 4294967296L wraps to 0 because
        // only its low 32 bits survive.
        37 -> when (value) {
            is Int -> propertyAdapter.selectionBackgroundColor(node, value.toUInt().toInt())
            is Float -> propertyAdapter.selectionBackgroundColor(node, value.toUInt().toInt())
            is Double -> propertyAdapter.selectionBackgroundColor(node, value.toUInt().toInt())
            is Long -> propertyAdapter.selectionBackgroundColor(node, value.toUInt().toInt())
            else -> throw IllegalStateException("Template render runtime property setter expected uint32-like value.")
        }
        38 -> when (value) {
            is Int -> propertyAdapter.selectionHandleColor(node, value.toUInt().toInt())
            is Float -> propertyAdapter.selectionHandleColor(node, value.toUInt().toInt())
            is Double -> propertyAdapter.selectionHandleColor(node, value.toUInt().toInt())
            is Long -> propertyAdapter.selectionHandleColor(node, value.toUInt().toInt())
            else -> throw IllegalStateException("Template render runtime property setter expected uint32-like value.")
        }
        39 -> propertyAdapter.androidScrollbarDraggable(node, value as Boolean)
        else -> throw IllegalStateException("Template render runtime template property setterId $setterId is unsupported for renderer native-view.")
    }
}
