/*
 * Decodes a binary template section into a list of TemplateRenderFactory records and rejects any
 * input it cannot fully account for. decodeTemplateRenderFactorySectionBytes wraps the bytes in a
 * TemplateRenderBinaryReader, and decodeTemplateRenderFactorySection reads the templates from it
 * one after another. For each op, readOp maps a one-byte kind id through opKindsById, checks the
 * kind against the template's renderer with assertOpSupported, and then reads operands whose
 * layout depends on the kind. A per-template TemplateRenderFactoryReadContext carries the renderer
 * and node slot count to every operand reader, and every node index is bounds-checked against that
 * count. Every failure is an IllegalStateException, and nativeViewCounterHint later sums the
 * counter ops of a decoded factory.
 */
package io.dcloud.uniappxv.vue.dynamic

/**
 * Entry point for a raw buffer: it builds a fresh reader positioned at the start, so the buffer
 * must hold exactly one section and nothing after it.
 */
internal fun decodeTemplateRenderFactorySectionBytes(
    bytes: ByteArray
): List<TemplateRenderFactory> {
    return decodeTemplateRenderFactorySection(
        TemplateRenderBinaryReader(bytes)
    )
}

internal fun decodeTemplateRenderFactorySection(
    reader: TemplateRenderBinaryReader
): List<TemplateRenderFactory> {
    // The section starts with the template count; a count of 0 yields an empty list, as long as no
    // bytes follow it.
    val count = reader.readU16()
    val factories = ArrayList<TemplateRenderFactory>(count)

    // Each template is laid out as templateId, renderer byte, node slot count, root index array
    // and op array, and the reader is strictly sequential, so this read order must match the
    // encoder's order exactly.
    for (index in 0 until count) {
        val templateId = reader.readU16()
        val renderer = reader.readRenderer()
        // nodeIdCount bounds every node index read for this template and is kept as nodeSlotCount.
        // The context is built before the roots and ops so that their readers can use it.
        val nodeIdCount = reader.readU16()
        val context = TemplateRenderFactoryReadContext(
            renderer = renderer,
            nodeIdCount = nodeIdCount
        )
        val rootNodeIds = reader.readNodeIdIndexArray(nodeIdCount)
        // Ops are decoded after the roots, so a bad root index fails before any op is read.
        val ops = reader.readOpArray(context)

        factories.add(
            TemplateRenderFactory(
                templateId = templateId,
                renderer = renderer,
                rootNodeIds = rootNodeIds,
                ops = ops,
                nodeSlotCount = nodeIdCount
            )
        )
    }

    // The whole buffer must be consumed; this runs only after all templates decode, so an earlier
    // malformed template raises its own error first.
    if (reader.remaining() != 0) {
        throw IllegalStateException(
            "Template render runtime template section has trailing bytes."
        )
    }

    return factories
}

// Op kinds indexed by their id in the binary template section.
private val opKindsById = listOf(
    TemplateRenderFactoryOpKind.CREATE_VIEW_ELEMENT,
    TemplateRenderFactoryOpKind.CREATE_TEXT_ELEMENT,
    TemplateRenderFactoryOpKind.CREATE_IMAGE_ELEMENT,
    TemplateRenderFactoryOpKind.CREATE_SCROLL_VIEW_ELEMENT,
    TemplateRenderFactoryOpKind.CREATE_NATIVE_VIEW_ELEMENT,
    TemplateRenderFactoryOpKind.CREATE_NESTED_SCROLL_HEADER_ELEMENT,
    TemplateRenderFactoryOpKind.CREATE_NESTED_SCROLL_BODY_ELEMENT,
    TemplateRenderFactoryOpKind.CREATE_RICH_TEXT_NATIVE_ELEMENT,
    TemplateRenderFactoryOpKind.CREATE_NATIVE_VIEW,
    TemplateRenderFactoryOpKind.CREATE_NATIVE_TEXT_VIEW,
    TemplateRenderFactoryOpKind.CREATE_NATIVE_IMAGE_VIEW,
    TemplateRenderFactoryOpKind.CREATE_NATIVE_SCROLL_VIEW,
    TemplateRenderFactoryOpKind.CREATE_NATIVE_CUSTOM_VIEW,
    TemplateRenderFactoryOpKind.CREATE_NATIVE_NESTED_SCROLL_HEADER_VIEW,
    TemplateRenderFactoryOpKind.CREATE_NATIVE_NESTED_SCROLL_BODY_VIEW,
    TemplateRenderFactoryOpKind.CREATE_NATIVE_RICH_TEXT_NATIVE_VIEW,
    TemplateRenderFactoryOpKind.CREATE_TEXT_NODE,
    TemplateRenderFactoryOpKind.CREATE_COMMENT,
    TemplateRenderFactoryOpKind.APPEND_CHILD,
    TemplateRenderFactoryOpKind.SET_ELEMENT_EXT_VUE_COMPONENT_ID,
    TemplateRenderFactoryOpKind.PROPERTY_SETTER,
    TemplateRenderFactoryOpKind.SET_STYLE_PROPERTY,
    TemplateRenderFactoryOpKind.SET_ELEMENT_EXT_STYLE,
    TemplateRenderFactoryOpKind.CREATE_TEXT_LAYOUT,
    TemplateRenderFactoryOpKind.INCREASE_NATIVE_VIEW_COUNTER,
    TemplateRenderFactoryOpKind.APPEND_NATIVE_VIEW_CHILD,
    TemplateRenderFactoryOpKind.CREATE_CUSTOM_NATIVE_ELEMENT,
    TemplateRenderFactoryOpKind.DEFINE_STYLE_VARIABLE,
    TemplateRenderFactoryOpKind.SET_STYLE_VARIABLE
)

// Throws unless the op kind is supported by the context's renderer.
private fun assertOpSupported(
    context: TemplateRenderFactoryReadContext,
    kind: TemplateRenderFactoryOpKind
) {
    // Renderer 1 accepts element-creation kinds plus text node, comment, appendChild,
    // propertySetter, setStyleProperty and createCustomNativeElement. Renderer 2 accepts only
    // native-view creation, propertySetter, setStyleProperty and increaseNativeViewCounter. Any
    // kind or renderer that is not matched falls through to the throw below.
    when (context.renderer) {
        1 -> when (kind) {
            TemplateRenderFactoryOpKind.PROPERTY_SETTER,
            TemplateRenderFactoryOpKind.SET_STYLE_PROPERTY,
            TemplateRenderFactoryOpKind.CREATE_CUSTOM_NATIVE_ELEMENT,
            TemplateRenderFactoryOpKind.CREATE_VIEW_ELEMENT,
            TemplateRenderFactoryOpKind.CREATE_TEXT_ELEMENT,
            TemplateRenderFactoryOpKind.CREATE_IMAGE_ELEMENT,
            TemplateRenderFactoryOpKind.CREATE_SCROLL_VIEW_ELEMENT,
            TemplateRenderFactoryOpKind.CREATE_NATIVE_VIEW_ELEMENT,
            TemplateRenderFactoryOpKind.CREATE_NESTED_SCROLL_HEADER_ELEMENT,
            TemplateRenderFactoryOpKind.CREATE_NESTED_SCROLL_BODY_ELEMENT,
            TemplateRenderFactoryOpKind.CREATE_RICH_TEXT_NATIVE_ELEMENT,
            TemplateRenderFactoryOpKind.CREATE_TEXT_NODE,
            TemplateRenderFactoryOpKind.CREATE_COMMENT,
            TemplateRenderFactoryOpKind.APPEND_CHILD -> return
            else -> {}
        }
        2 -> when (kind) {
            TemplateRenderFactoryOpKind.PROPERTY_SETTER,
            TemplateRenderFactoryOpKind.SET_STYLE_PROPERTY,
            TemplateRenderFactoryOpKind.INCREASE_NATIVE_VIEW_COUNTER,
            TemplateRenderFactoryOpKind.CREATE_NATIVE_VIEW,
            TemplateRenderFactoryOpKind.CREATE_NATIVE_TEXT_VIEW,
            TemplateRenderFactoryOpKind.CREATE_NATIVE_IMAGE_VIEW,
            TemplateRenderFactoryOpKind.CREATE_NATIVE_SCROLL_VIEW,
            TemplateRenderFactoryOpKind.CREATE_NATIVE_CUSTOM_VIEW,
            TemplateRenderFactoryOpKind.CREATE_NATIVE_NESTED_SCROLL_HEADER_VIEW,
            TemplateRenderFactoryOpKind.CREATE_NATIVE_NESTED_SCROLL_BODY_VIEW,
            TemplateRenderFactoryOpKind.CREATE_NATIVE_RICH_TEXT_NATIVE_VIEW -> return
            else -> {}
        }
    }
    // This gives appendNativeViewChild on renderer 2 its own message ahead of the generic one.
    if (context.renderer == 2 && kind == TemplateRenderFactoryOpKind.APPEND_NATIVE_VIEW_CHILD) {
        throw IllegalStateException(
            "Template render runtime Android native-view template does not support appendNativeViewChild."
        )
    }
    val rendererName = context.renderer.resolveTemplateRendererName()
    // This is an exhaustive when over the enum, used as a value, so adding a kind to
    // TemplateRenderFactoryOpKind needs a name branch here or the file will not compile.
    val kindName = when (kind) {
        TemplateRenderFactoryOpKind.CREATE_VIEW_ELEMENT -> "createViewElement"
        TemplateRenderFactoryOpKind.CREATE_TEXT_ELEMENT -> "createTextElement"
        TemplateRenderFactoryOpKind.CREATE_IMAGE_ELEMENT -> "createImageElement"
        TemplateRenderFactoryOpKind.CREATE_SCROLL_VIEW_ELEMENT -> "createScrollViewElement"
        TemplateRenderFactoryOpKind.CREATE_NATIVE_VIEW_ELEMENT -> "createNativeViewElement"
        TemplateRenderFactoryOpKind.CREATE_NESTED_SCROLL_HEADER_ELEMENT -> "createNestedScrollHeaderElement"
        TemplateRenderFactoryOpKind.CREATE_NESTED_SCROLL_BODY_ELEMENT -> "createNestedScrollBodyElement"
        TemplateRenderFactoryOpKind.CREATE_RICH_TEXT_NATIVE_ELEMENT -> "createRichTextNativeElement"
        TemplateRenderFactoryOpKind.CREATE_NATIVE_VIEW -> "createNativeView"
        TemplateRenderFactoryOpKind.CREATE_NATIVE_TEXT_VIEW -> "createNativeTextView"
        TemplateRenderFactoryOpKind.CREATE_NATIVE_IMAGE_VIEW -> "createNativeImageView"
        TemplateRenderFactoryOpKind.CREATE_NATIVE_SCROLL_VIEW -> "createNativeScrollView"
        TemplateRenderFactoryOpKind.CREATE_NATIVE_CUSTOM_VIEW -> "createNativeCustomView"
        TemplateRenderFactoryOpKind.CREATE_NATIVE_NESTED_SCROLL_HEADER_VIEW -> "createNativeNestedScrollHeaderView"
        TemplateRenderFactoryOpKind.CREATE_NATIVE_NESTED_SCROLL_BODY_VIEW -> "createNativeNestedScrollBodyView"
        TemplateRenderFactoryOpKind.CREATE_NATIVE_RICH_TEXT_NATIVE_VIEW -> "createNativeRichTextNativeView"
        TemplateRenderFactoryOpKind.CREATE_TEXT_NODE -> "createTextNode"
        TemplateRenderFactoryOpKind.CREATE_COMMENT -> "createComment"
        TemplateRenderFactoryOpKind.APPEND_CHILD -> "appendChild"
        TemplateRenderFactoryOpKind.SET_ELEMENT_EXT_VUE_COMPONENT_ID -> "setElementExtVueComponentId"
        TemplateRenderFactoryOpKind.PROPERTY_SETTER -> "propertySetter"
        TemplateRenderFactoryOpKind.SET_STYLE_PROPERTY -> "setStyleProperty"
        TemplateRenderFactoryOpKind.SET_ELEMENT_EXT_STYLE -> "setElementExtStyle"
        TemplateRenderFactoryOpKind.CREATE_TEXT_LAYOUT -> "createTextLayout"
        TemplateRenderFactoryOpKind.INCREASE_NATIVE_VIEW_COUNTER -> "increaseNativeViewCounter"
        TemplateRenderFactoryOpKind.APPEND_NATIVE_VIEW_CHILD -> "appendNativeViewChild"
        TemplateRenderFactoryOpKind.CREATE_CUSTOM_NATIVE_ELEMENT -> "createCustomNativeElement"
        TemplateRenderFactoryOpKind.DEFINE_STYLE_VARIABLE -> "defineStyleVariable"
        TemplateRenderFactoryOpKind.SET_STYLE_VARIABLE -> "setStyleVariable"
    }
    // For example, APPEND_CHILD under renderer 2 matches no allowed branch and ends here with "...
    // does not support appendChild.", where the renderer name comes from
    // resolveTemplateRendererName.
    throw IllegalStateException(
        "Template render runtime $rendererName template does not support $kindName."
    )
}

private fun TemplateRenderBinaryReader.readOpArray(
    context: TemplateRenderFactoryReadContext
): List<TemplateRenderFactoryOp> {
    // A count precedes the ops, and they are kept in stored order, which matters because later ops
    // refer to nodes created by earlier ones.
    val opCount = readU16()
    val ops = ArrayList<TemplateRenderFactoryOp>(opCount)

    for (opIndex in 0 until opCount) {
        ops.add(readOp(context))
    }

    return ops
}

private fun TemplateRenderBinaryReader.readOp(
    context: TemplateRenderFactoryReadContext
): TemplateRenderFactoryOp {
    // The kind is validated and checked against the renderer before any operand is read, so an
    // unsupported op fails without consuming its operands.
    val kindId = readU8()
    val kind = kindAt(kindId)
    assertOpSupported(context, kind)

    return when (kind) {
        TemplateRenderFactoryOpKind.CREATE_VIEW_ELEMENT,
        TemplateRenderFactoryOpKind.CREATE_TEXT_ELEMENT,
        TemplateRenderFactoryOpKind.CREATE_IMAGE_ELEMENT,
        TemplateRenderFactoryOpKind.CREATE_SCROLL_VIEW_ELEMENT,
        TemplateRenderFactoryOpKind.CREATE_NATIVE_VIEW_ELEMENT,
        TemplateRenderFactoryOpKind.CREATE_NESTED_SCROLL_HEADER_ELEMENT,
        TemplateRenderFactoryOpKind.CREATE_NESTED_SCROLL_BODY_ELEMENT,
        TemplateRenderFactoryOpKind.CREATE_RICH_TEXT_NATIVE_ELEMENT -> {
            // Every element kind starts with a node index. Only view, text and image elements (ids
            // 0 to 2) follow it with a flatten mode byte; the other element kinds, such as scroll
            // view with id 3, store a null flattenId and read nothing more.
            val nodeId = readNodeIdIndex(context.nodeIdCount)
            val flatMode = if (
                kind == TemplateRenderFactoryOpKind.CREATE_VIEW_ELEMENT ||
                kind == TemplateRenderFactoryOpKind.CREATE_TEXT_ELEMENT ||
                kind == TemplateRenderFactoryOpKind.CREATE_IMAGE_ELEMENT
            ) {
                readFlattenMode()
            } else {
                null
            }
            TemplateRenderFactoryOp(kind = kind, nodeId = nodeId, flattenId = flatMode)
        }

        TemplateRenderFactoryOpKind.CREATE_NATIVE_VIEW,
        TemplateRenderFactoryOpKind.CREATE_NATIVE_TEXT_VIEW,
        TemplateRenderFactoryOpKind.CREATE_NATIVE_IMAGE_VIEW,
        TemplateRenderFactoryOpKind.CREATE_NATIVE_CUSTOM_VIEW,
        TemplateRenderFactoryOpKind.CREATE_NATIVE_NESTED_SCROLL_HEADER_VIEW,
        TemplateRenderFactoryOpKind.CREATE_NATIVE_NESTED_SCROLL_BODY_VIEW,
        TemplateRenderFactoryOpKind.CREATE_NATIVE_RICH_TEXT_NATIVE_VIEW,
        TemplateRenderFactoryOpKind.CREATE_TEXT_NODE,
        TemplateRenderFactoryOpKind.CREATE_COMMENT -> {
            // Native views mirror the element case: only native view, text view and image view
            // (ids 8 to 10) carry a flatten mode byte. Text nodes and comments carry just their
            // node index.
            val nodeId = readNodeIdIndex(context.nodeIdCount)
            val flatMode = if (
                kind == TemplateRenderFactoryOpKind.CREATE_NATIVE_VIEW ||
                kind == TemplateRenderFactoryOpKind.CREATE_NATIVE_TEXT_VIEW ||
                kind == TemplateRenderFactoryOpKind.CREATE_NATIVE_IMAGE_VIEW
            ) {
                readFlattenMode()
            } else {
                null
            }
            TemplateRenderFactoryOp(kind = kind, nodeId = nodeId, flattenId = flatMode)
        }

        TemplateRenderFactoryOpKind.CREATE_NATIVE_SCROLL_VIEW -> {
            val nodeId = readNodeIdIndex(context.nodeIdCount)
            // The scroll direction byte must lie in 0..3, and it is followed by a strict boolean
            // byte for the refresher.
            val scrollDirection = readU8()
            if (scrollDirection < 0 || scrollDirection > 3) {
                throw IllegalStateException(
                    "Template render runtime template createNativeScrollView direction must be a UniNativeScrollViewDirectionType id in range 0..3."
                )
            }
            val refresherEnabled = readRefresherEnabled()
            TemplateRenderFactoryOp(
                kind = kind,
                nodeId = nodeId,
                direction = scrollDirection,
                refresherEnabled = refresherEnabled
            )
        }

        // Kotlin evaluates arguments in the order they are written at the call site, so the parent
        // index is read before the child index, and both are bounds-checked.
        TemplateRenderFactoryOpKind.APPEND_CHILD -> TemplateRenderFactoryOp(
            kind = kind,
            parentNodeId = readNodeIdIndex(context.nodeIdCount),
            childNodeId = readNodeIdIndex(context.nodeIdCount)
        )

        TemplateRenderFactoryOpKind.SET_ELEMENT_EXT_VUE_COMPONENT_ID -> TemplateRenderFactoryOp(
            kind = kind,
            nodeId = readNodeIdIndex(context.nodeIdCount)
        )

        TemplateRenderFactoryOpKind.PROPERTY_SETTER -> readPropertySetter(
            kind = kind,
            context = context
        )

        // Layout is node index, u16 property id, style value type id, then a constant value. The
        // last two are read by the shared style decoders with this same reader, so their byte
        // consumption must match the encoding.
        TemplateRenderFactoryOpKind.SET_STYLE_PROPERTY -> {
            val nodeId = readNodeIdIndex(context.nodeIdCount)
            val propertyId = readU16()
            val valueKindId = readTemplateRenderStyleValueTypeId(this, "template")
            val constValue = decodeTemplateRenderStyleConstValue(this)
            TemplateRenderFactoryOp(
                kind = kind,
                nodeId = nodeId,
                valueTypeId = valueKindId,
                value = constValue,
                propertyId = propertyId
            )
        }

        TemplateRenderFactoryOpKind.SET_ELEMENT_EXT_STYLE -> {
            val nodeId = readNodeIdIndex(context.nodeIdCount)
            val declarations = decodeDynamicStyleDeclarations(this)
            TemplateRenderFactoryOp(
                kind = kind,
                nodeId = nodeId,
                value = declarations
            )
        }

        // Argument order fixes the wire order here: a u16 fieldId, then a signed 16-bit elementId,
        // then the node index.
        TemplateRenderFactoryOpKind.CREATE_TEXT_LAYOUT -> TemplateRenderFactoryOp(
            kind = kind,
            fieldId = readU16(),
            elementId = readI16(),
            nodeId = readNodeIdIndex(context.nodeIdCount)
        )

        // The stored count is what nativeViewCounterHint adds up across a factory.
        TemplateRenderFactoryOpKind.INCREASE_NATIVE_VIEW_COUNTER -> TemplateRenderFactoryOp(
            kind = kind,
            count = readU16()
        )

        TemplateRenderFactoryOpKind.APPEND_NATIVE_VIEW_CHILD -> {
            throw IllegalStateException(
                "Template render runtime Android native-view template does not support appendNativeViewChild."
            )
        }

        // Layout is node index, flatten mode, then a u16 byte length followed by the string
        // itself. The length is read before readString is called because it is that call's
        // argument.
        TemplateRenderFactoryOpKind.CREATE_CUSTOM_NATIVE_ELEMENT -> TemplateRenderFactoryOp(
            kind = kind,
            nodeId = readNodeIdIndex(context.nodeIdCount),
            flattenId = readFlattenMode(),
            value = readString(readU16())
        )

        TemplateRenderFactoryOpKind.DEFINE_STYLE_VARIABLE -> {
            throw IllegalStateException(
                "Template render runtime ${context.renderer.resolveTemplateRendererName()} template does not support defineStyleVariable."
            )
        }

        TemplateRenderFactoryOpKind.SET_STYLE_VARIABLE -> {
            throw IllegalStateException(
                "Template render runtime ${context.renderer.resolveTemplateRendererName()} template does not support setStyleVariable."
            )
        }
    }
}

/**
 * Only flatten mode ids 0 through 3 are accepted; any other byte throws.
 */
private fun TemplateRenderBinaryReader.readFlattenMode(): Int {
    val flatModeId = readU8()
    if (flatModeId != 0 && flatModeId != 1 && flatModeId != 2 && flatModeId != 3) {
        throw IllegalStateException(
            "Unsupported template render runtime template flatten mode id '$flatModeId'."
        )
    }
    return flatModeId
}

private fun TemplateRenderBinaryReader.readPropertySetter(
    kind: TemplateRenderFactoryOpKind,
    context: TemplateRenderFactoryReadContext
): TemplateRenderFactoryOp {
    // The setter id alone does not determine how many value bytes follow. The renderer's table
    // maps it to a value kind first, so a table change alters how every later byte in the template
    // is read.
    val nodeId = readNodeIdIndex(context.nodeIdCount)
    val setterId = readU16()
    val valueKindId = resolvePropertySetterValueKindId(
        renderer = context.renderer,
        setterId = setterId
    )

    return TemplateRenderFactoryOp(
        kind = kind,
        nodeId = nodeId,
        setterId = setterId,
        // Value kind ids: 1 string, 2 boolean, 3 float, 4 u16, 5 u32 as int.
        value = when (valueKindId) {
            // A string value has a u32 length prefix, converted to Int before the string bytes are
            // read.
            1 -> readString(readU32().toInt())
            // Only a byte equal to 1 decodes as true; every other byte decodes as false.
            2 -> readU8() == 1
            // For example, if the table maps a setter to kind 3, exactly one f32 is read as its
            // value.
            3 -> readF32()
            4 -> readU16()
            5 -> readU32().toInt()
            else -> throw IllegalStateException(
                "Unsupported template render runtime template property setter value kind."
            )
        }
    )
}

private fun resolvePropertySetterValueKindId(renderer: Int, setterId: Int): Int {
    // Renderer 0 is rejected here as well as in readRenderer, so this lookup never runs for it.
    if (renderer == 0) {
        throw IllegalStateException(
            "Template render runtime Kotlin template decoder does not support element templates."
        )
    }
    // The tables are indexed by setterId. An id past the end of the table yields null from
    // getOrNull instead of an index exception.
    val valueKindId = when (renderer) {
        1 -> TemplateRenderKotlinElementPropertySetterValueKindIds.IDS.getOrNull(setterId)
        2 -> TemplateRenderNativeViewPropertySetterValueKindIds.IDS.getOrNull(setterId)
        else -> throw IllegalStateException(
            "Unsupported template render runtime template renderer '$renderer'."
        )
    }
    // A missing entry and a zero entry both mean the setter is unsupported for this renderer.
    if (valueKindId == null || valueKindId == 0) {
        throw IllegalStateException(
            "Template render runtime ${renderer.resolveTemplateRendererName()} template does not support propertySetter setterId $setterId."
        )
    }
    return valueKindId
}

private fun TemplateRenderBinaryReader.readRenderer(): Int {
    // The renderer name is resolved before the check so that the error message for renderer 0 can
    // include it.
    val renderer = readU8()
    val rendererName = renderer.resolveTemplateRendererName()

    // Only 0 is refused here. Other values pass, and the per-op checks decide which ops each
    // renderer may use.
    if (renderer == 0) {
        throw IllegalStateException(
            "Template render runtime Kotlin template decoder does not support $rendererName templates."
        )
    }
    return renderer
}

/**
 * Sums the count field of every increaseNativeViewCounter op, and a null count adds nothing; for
 * example, counter ops holding 3 and 5 give a hint of 8.
 */
internal fun TemplateRenderFactory.nativeViewCounterHint(): Int {
    val ops = ops
    var count = 0
    for (index in ops.indices) {
        val op = ops[index]
        if (op.kind == TemplateRenderFactoryOpKind.INCREASE_NATIVE_VIEW_COUNTER) {
            count += op.count ?: 0
        }
    }
    return count
}

private fun TemplateRenderBinaryReader.kindAt(index: Int): TemplateRenderFactoryOpKind {
    // Ids are positions in opKindsById, so valid ids run 0 to 28; for example, id 20 is
    // PROPERTY_SETTER, and id 29 or above throws.
    return opKindsById.getOrNull(index) ?: throw IllegalStateException(
        "Unsupported template render runtime template op kind id '$index'."
    )
}

private fun TemplateRenderBinaryReader.readNodeIdIndex(nodeIdCount: Int): Int {
    val nodeId = readU16()
    // Valid indexes are 0 to nodeIdCount - 1, so a count of 4 allows 0 to 3. With a count of 0
    // every index fails, which means such a template can hold neither roots nor node-referencing
    // ops.
    if (nodeId >= nodeIdCount) {
        throw IllegalStateException(
            "Unsupported template render runtime template node id index '$nodeId'."
        )
    }
    return nodeId
}

private fun TemplateRenderBinaryReader.readRefresherEnabled(): Boolean {
    // Unlike property-setter booleans, this byte must be exactly 0 or 1.
    return when (readU8()) {
        0 -> false
        1 -> true
        else -> throw IllegalStateException(
            "Template render runtime template createNativeScrollView.refresherEnabled must be boolean encoded as 0 or 1."
        )
    }
}

private fun TemplateRenderBinaryReader.readNodeIdIndexArray(nodeIdCount: Int): List<Int> {
    // The root list is a u16 count followed by that many node indexes, each one bounds-checked. A
    // count of 0 gives an empty list.
    val rootCount = readU16()
    val rootNodeIds = ArrayList<Int>(rootCount)
    for (index in 0 until rootCount) {
        rootNodeIds.add(readNodeIdIndex(nodeIdCount))
    }
    return rootNodeIds
}
