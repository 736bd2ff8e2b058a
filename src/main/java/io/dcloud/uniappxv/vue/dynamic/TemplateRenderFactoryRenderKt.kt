/*
 * Turns a TemplateRenderFactory's op list into a compact array of compiled ops and wraps that
 * array in an executor picked by the factory's renderer code. The four renderTemplateFactory
 * overloads then hand a render context to that executor. Compilation checks each op when the
 * executor is created, so a missing required field or an unsupported op kind throws there, naming
 * the template. The other helpers serve rendering: they read node slots by id, gather roots into
 * null, a single node or a list, decide whether a create op flattens for a target, and resolve
 * style values. A compiledKind number only has meaning within its renderer; for example, 0 is a
 * native view in one table and a custom element in the other.
 */
package io.dcloud.uniappxv.vue.dynamic

import io.dcloud.uniappxv.TemplateNodeIds

/**
 * 判断创建操作的 flattenId 在给定目标下是否启用扁平化；未知 flattenId 直接报错。
 */
internal fun canResolveFlattenId(templateId: Int, flattenId: Int, target: Int): Boolean {
    // -1 is the default that both compilers store when an op has no flattenId, so it never
    // flattens. 2 flattens only for target 1, and 3 flattens for target 0 or 1. For example,
    // flattenId 3 with target 2 gives false, while any value outside -1..3, such as 4, throws.
    return when (flattenId) {
        -1, 0 -> false
        1 -> true
        2 -> target == 1
        3 -> target == 0 || target == 1
        else -> error("Template render runtime template $templateId create op references unknown flattenId.")
    }
}

/**
 * 收集根节点：无根返回 null，单根直接返回节点，多根返回列表。
 */
internal fun collectTemplateRenderFactoryRoots(rootNodeIds: IntArray, nodes: Array<Any?>): Any? {
    // With no roots the result is null rather than an empty list, so callers must handle null.
    if (rootNodeIds.isEmpty()) {
        return null
    }
    // A single root is returned bare, not wrapped in a list, so callers must tell one node apart
    // from a list of roots.
    if (rootNodeIds.size == 1) {
        return nodes[rootNodeIds[0]]
    }
    // Roots keep the order of rootNodeIds, and a repeated id adds the same node twice. For
    // example, ids [2, 0] give [nodes[2], nodes[0]]. An id outside the nodes array throws
    // ArrayIndexOutOfBoundsException.
    val roots = ArrayList<Any?>(rootNodeIds.size)
    for (index in rootNodeIds.indices) {
        roots.add(nodes[rootNodeIds[index]])
    }
    return roots
}

/**
 * 收集根节点（最多三个节点槽位的精简版本）。
 */
internal fun collectTemplateRenderFactorySmallRoots(
    rootNodeIds: IntArray,
    node0: Any?,
    node1: Any?,
    node2: Any?
): Any? {
    // Returns the same null, single-node or list shapes as collectTemplateRenderFactoryRoots, but
    // reads from three loose slots instead of an array.
    if (rootNodeIds.isEmpty()) {
        return null
    }
    if (rootNodeIds.size == 1) {
        // Every id other than 0 or 1 reads node2, so an id of 2 or higher never throws here.
        return readTemplateRenderFactorySmallNode(rootNodeIds[0], node0, node1, node2)
    }
    val roots = ArrayList<Any?>(rootNodeIds.size)
    for (index in rootNodeIds.indices) {
        roots.add(readTemplateRenderFactorySmallNode(rootNodeIds[index], node0, node1, node2))
    }
    return roots
}

/**
 * 读取节点槽位。
 */
internal fun readTemplateRenderFactoryNode(nodeId: Int, nodes: Array<Any?>): Any? {
    // Plain array indexing: an id outside 0 until nodes.size throws instead of returning null.
    return nodes[nodeId]
}

/**
 * 模板工厂执行器创建入口。
 */
internal fun createTemplateRenderFactoryExecutor(
    factory: TemplateRenderFactory
): TemplateRenderFactoryExecutor {
    // Renderer 1 gets the Kotlin-element op table and renderer 2 gets the native-view table. Ops
    // are compiled once here, and rootNodeIds are copied into an IntArray. Any other renderer code
    // throws, using resolveTemplateRendererName in the message.
    return when (factory.renderer) {
        1 -> TemplateRenderKotlinElementFactoryExecutor(
            templateId = factory.templateId,
            rootNodeIds = factory.rootNodeIds.toIntArray(),
            nodeSlotCount = factory.nodeSlotCount,
            ops = compileKotlinElementOps(factory)
        )

        2 -> TemplateRenderNativeViewFactoryExecutor(
            templateId = factory.templateId,
            rootNodeIds = factory.rootNodeIds.toIntArray(),
            nodeSlotCount = factory.nodeSlotCount,
            ops = compileNativeViewOps(factory)
        )

        else -> error(
            "Template render runtime Kotlin template decoder does not support ${factory.renderer.resolveTemplateRendererName()} templates."
        )
    }
}

/**
 * 根据执行器类型分派到 Kotlin Element 模板渲染。
 */
internal fun renderTemplateFactory(
    factory: TemplateRenderFactory,
    context: TemplateRenderKotlinElementTemplateRenderContext
): Any? {
    // Kotlin picks among these overloads by the static type of the context, and it picks the
    // executor's render overload the same way.
    return factory.executor.render(context)
}

/**
 * 根据执行器类型分派到 native-view 模板渲染。
 */
internal fun renderTemplateFactory(
    factory: TemplateRenderFactory,
    context: TemplateRenderNativeViewTemplateRenderContext
): Any? {
    return factory.executor.render(context)
}

/**
 * 根据执行器类型分派到 Kotlin Element 模板渲染。
 */
internal fun renderTemplateFactory(
    executor: TemplateRenderFactoryExecutor,
    context: TemplateRenderKotlinElementTemplateRenderContext
): Any? {
    // Same dispatch as the factory overloads, but it takes an executor that the caller already
    // holds instead of reading factory.executor.
    return executor.render(context)
}

/**
 * 根据执行器类型分派到 native-view 模板渲染。
 */
internal fun renderTemplateFactory(
    executor: TemplateRenderFactoryExecutor,
    context: TemplateRenderNativeViewTemplateRenderContext
): Any? {
    return executor.render(context)
}

/**
 * 解析 style 操作中的属性值：优先从绑定的样式负载查找，其次使用编译期常量。
 */
internal fun resolveStylePropertyValue(
    templateId: Int,
    opOrdinal: Int,
    value: Any?,
    runtimeBoundStylePayloadLookup: TemplateRenderRuntimeBoundTemplateStylePayloadLookup?,
    styleHostFactory: ITemplateRenderStyleHostFactory
): Any? {
    // The runtime payload is looked up by templateId and opOrdinal. If found, it wins over the
    // compile-time value even when that value is non-null, and its value is returned as is, even
    // if null. When the lookup itself is null, only the constant path is used.
    val payload = runtimeBoundStylePayloadLookup?.find(templateId, opOrdinal)
    if (payload != null) {
        return payload.value
    }
    // Only null, Boolean, String, Float, Int and the listed DynamicStyle value types are accepted
    // as constants. Any other type, such as Double or Long, falls through to the error below.
    if (
        value == null ||
        value is Boolean ||
        value is String ||
        value is Float ||
        value is Int ||
        value is DynamicStyleUnitValue ||
        value is DynamicStyleBorderColorsValue ||
        value is DynamicStyleBorderStylesValue ||
        value is DynamicStyleBackgroundImageValue ||
        value is DynamicStyleTransitionPropertyValue ||
        value is DynamicStyleTransitionTimingFunction ||
        value is DynamicStyleTransitionTimingFunctionsValue ||
        value is DynamicStyleTransformItem ||
        value is DynamicStyleTransformValue ||
        value is DynamicStyleTransformOriginValue ||
        value is DynamicStyleTextShadowValue ||
        value is DynamicStyleBoxShadowValue
    ) {
        return materializeTemplateRenderStyleConstValue(value, styleHostFactory)
    }
    error("Template render runtime template $templateId setStyleProperty requires style const payload.")
}

/**
 * 将 native-view 模板工厂编译为紧凑指令数组。
 */
private fun compileNativeViewOps(
    factory: TemplateRenderFactory
): Array<TemplateRenderFactoryCompiledOp> {
    // Each source op yields exactly one compiled op, in the same order, so index i in the result
    // matches factory.ops[i].
    val ops = ArrayList<TemplateRenderFactoryCompiledOp>(factory.ops.size)
    for (opIndex in factory.ops.indices) {
        val op = factory.ops[opIndex]
        ops += when (op.kind) {
            // Create kinds 0 to 2 keep flattenId, which falls back to -1 when absent;
            // canResolveFlattenId treats -1 as not flattened.
            TemplateRenderFactoryOpKind.CREATE_NATIVE_VIEW -> TemplateRenderFactoryCompiledOp(
                compiledKind = 0,
                nodeId = TemplateNodeIds.unboxNodeId(op),
                flattenId = op.flattenId ?: -1
            )

            TemplateRenderFactoryOpKind.CREATE_NATIVE_TEXT_VIEW -> TemplateRenderFactoryCompiledOp(
                compiledKind = 1,
                nodeId = TemplateNodeIds.unboxNodeId(op),
                flattenId = op.flattenId ?: -1
            )

            TemplateRenderFactoryOpKind.CREATE_NATIVE_IMAGE_VIEW -> TemplateRenderFactoryCompiledOp(
                compiledKind = 2,
                nodeId = TemplateNodeIds.unboxNodeId(op),
                flattenId = op.flattenId ?: -1
            )

            // A scroll view has no flattenId but needs both direction and refresherEnabled. If
            // either is missing, compilation aborts with an error naming the template.
            TemplateRenderFactoryOpKind.CREATE_NATIVE_SCROLL_VIEW -> TemplateRenderFactoryCompiledOp(
                compiledKind = 3,
                nodeId = TemplateNodeIds.unboxNodeId(op),
                direction = op.direction ?: error(
                    "Template render runtime native-view template ${factory.templateId} createNativeScrollView requires direction."
                ),
                refresherEnabled = op.refresherEnabled ?: error(
                    "Template render runtime native-view template ${factory.templateId} createNativeScrollView requires refresherEnabled."
                )
            )

            // Kinds 4 to 7 keep only the node id, with no flattenId.
            TemplateRenderFactoryOpKind.CREATE_NATIVE_CUSTOM_VIEW -> TemplateRenderFactoryCompiledOp(
                compiledKind = 4,
                nodeId = TemplateNodeIds.unboxNodeId(op)
            )

            TemplateRenderFactoryOpKind.CREATE_NATIVE_NESTED_SCROLL_HEADER_VIEW -> TemplateRenderFactoryCompiledOp(
                compiledKind = 5,
                nodeId = TemplateNodeIds.unboxNodeId(op)
            )

            TemplateRenderFactoryOpKind.CREATE_NATIVE_NESTED_SCROLL_BODY_VIEW -> TemplateRenderFactoryCompiledOp(
                compiledKind = 6,
                nodeId = TemplateNodeIds.unboxNodeId(op)
            )

            TemplateRenderFactoryOpKind.CREATE_NATIVE_RICH_TEXT_NATIVE_VIEW -> TemplateRenderFactoryCompiledOp(
                compiledKind = 7,
                nodeId = TemplateNodeIds.unboxNodeId(op)
            )

            // setterId must be non-null or the !! throws NullPointerException. The value is passed
            // through unresolved.
            TemplateRenderFactoryOpKind.PROPERTY_SETTER -> TemplateRenderFactoryCompiledOp(
                compiledKind = 8,
                nodeId = TemplateNodeIds.unboxNodeId(op),
                setterId = op.setterId!!,
                value = op.value
            )

            // opIndex is the op's position among all of factory.ops, not among style ops only. For
            // example, a style op that follows four other ops gets opIndex 4.
            TemplateRenderFactoryOpKind.SET_STYLE_PROPERTY -> TemplateRenderFactoryCompiledOp(
                compiledKind = 9,
                nodeId = TemplateNodeIds.unboxNodeId(op),
                propertyId = op.propertyId!!,
                valueTypeId = op.valueTypeId!!,
                opIndex = opIndex,
                value = op.value
            )

            // The counter op has no node id, and a missing count becomes 0.
            TemplateRenderFactoryOpKind.INCREASE_NATIVE_VIEW_COUNTER -> TemplateRenderFactoryCompiledOp(
                compiledKind = 10,
                count = op.count ?: 0
            )

            // An append op makes the whole native-view compilation fail, not just this entry.
            TemplateRenderFactoryOpKind.APPEND_CHILD -> error(
                "Template render runtime native-view template ${factory.templateId} does not support appendChild."
            )

            TemplateRenderFactoryOpKind.APPEND_NATIVE_VIEW_CHILD -> error(
                "Template render runtime Android native-view template ${factory.templateId} does not support appendNativeViewChild."
            )

            else -> error(
                "Template render runtime native-view template ${factory.templateId} uses unsupported op ${op.kind}."
            )
        }
    }
    return ops.toTypedArray()
}

/**
 * 将 Kotlin Element 模板工厂编译为紧凑指令数组。
 */
private fun compileKotlinElementOps(
    factory: TemplateRenderFactory
): Array<TemplateRenderFactoryCompiledOp> {
    val ops = ArrayList<TemplateRenderFactoryCompiledOp>(factory.ops.size)
    for (opIndex in factory.ops.indices) {
        val op = factory.ops[opIndex]
        ops += when (op.kind) {
            // value must be a non-empty String holding the tag name; null, a non-String or an
            // empty string throws.
            TemplateRenderFactoryOpKind.CREATE_CUSTOM_NATIVE_ELEMENT -> TemplateRenderFactoryCompiledOp(
                value = (op.value as? String)?.takeIf { it.isNotEmpty() } ?: error(
                    "Template render runtime kotlin-element template ${factory.templateId} createCustomNativeElement requires tagName."
                ),
                compiledKind = 0,
                nodeId = TemplateNodeIds.unboxNodeId(op),
                flattenId = op.flattenId ?: -1
            )

            // Kinds 1 to 3 keep flattenId with the same -1 default as kind 0. The kinds that
            // follow keep only their node id.
            TemplateRenderFactoryOpKind.CREATE_VIEW_ELEMENT -> TemplateRenderFactoryCompiledOp(
                compiledKind = 1,
                nodeId = TemplateNodeIds.unboxNodeId(op),
                flattenId = op.flattenId ?: -1
            )

            TemplateRenderFactoryOpKind.CREATE_TEXT_ELEMENT -> TemplateRenderFactoryCompiledOp(
                compiledKind = 2,
                nodeId = TemplateNodeIds.unboxNodeId(op),
                flattenId = op.flattenId ?: -1
            )

            TemplateRenderFactoryOpKind.CREATE_IMAGE_ELEMENT -> TemplateRenderFactoryCompiledOp(
                compiledKind = 3,
                nodeId = TemplateNodeIds.unboxNodeId(op),
                flattenId = op.flattenId ?: -1
            )

            TemplateRenderFactoryOpKind.CREATE_SCROLL_VIEW_ELEMENT -> TemplateRenderFactoryCompiledOp(
                compiledKind = 4,
                nodeId = TemplateNodeIds.unboxNodeId(op)
            )

            TemplateRenderFactoryOpKind.CREATE_NATIVE_VIEW_ELEMENT -> TemplateRenderFactoryCompiledOp(
                compiledKind = 5,
                nodeId = TemplateNodeIds.unboxNodeId(op)
            )

            TemplateRenderFactoryOpKind.CREATE_NESTED_SCROLL_HEADER_ELEMENT -> TemplateRenderFactoryCompiledOp(
                compiledKind = 6,
                nodeId = TemplateNodeIds.unboxNodeId(op)
            )

            TemplateRenderFactoryOpKind.CREATE_NESTED_SCROLL_BODY_ELEMENT -> TemplateRenderFactoryCompiledOp(
                compiledKind = 7,
                nodeId = TemplateNodeIds.unboxNodeId(op)
            )

            TemplateRenderFactoryOpKind.CREATE_RICH_TEXT_NATIVE_ELEMENT -> TemplateRenderFactoryCompiledOp(
                compiledKind = 8,
                nodeId = TemplateNodeIds.unboxNodeId(op)
            )

            TemplateRenderFactoryOpKind.CREATE_TEXT_NODE -> TemplateRenderFactoryCompiledOp(
                compiledKind = 9,
                nodeId = TemplateNodeIds.unboxNodeId(op)
            )

            TemplateRenderFactoryOpKind.CREATE_COMMENT -> TemplateRenderFactoryCompiledOp(
                compiledKind = 10,
                nodeId = TemplateNodeIds.unboxNodeId(op)
            )

            // Append uses parentNodeId and childNodeId instead of nodeId, and both are required
            // through !!.
            TemplateRenderFactoryOpKind.APPEND_CHILD -> TemplateRenderFactoryCompiledOp(
                compiledKind = 11,
                parentNodeId = op.parentNodeId!!,
                childNodeId = op.childNodeId!!
            )

            // The setter and style ops are numbered 12 and 13 here, but 8 and 9 in the native-view
            // table.
            TemplateRenderFactoryOpKind.PROPERTY_SETTER -> TemplateRenderFactoryCompiledOp(
                compiledKind = 12,
                nodeId = TemplateNodeIds.unboxNodeId(op),
                setterId = op.setterId!!,
                value = op.value
            )

            TemplateRenderFactoryOpKind.SET_STYLE_PROPERTY -> TemplateRenderFactoryCompiledOp(
                compiledKind = 13,
                nodeId = TemplateNodeIds.unboxNodeId(op),
                propertyId = op.propertyId!!,
                valueTypeId = op.valueTypeId!!,
                opIndex = opIndex,
                value = op.value
            )

            else -> error(
                "Template render runtime kotlin-element template ${factory.templateId} uses unsupported op ${op.kind}."
            )
        }
    }
    return ops.toTypedArray()
}

/**
 * 按槽位读取三个节点之一，槽位 0、1 以外都取第三个节点。
 */
internal fun readTemplateRenderFactorySmallNode(slot: Int, node0: Any?, node1: Any?, node2: Any?): Any? {
    // Any slot other than 0 or 1, including negative values, selects node2.
    return when (slot) {
        0 -> node0
        1 -> node1
        else -> node2
    }
}

/**
 * 把已渲染好的块包成块句柄：无论以何种参数调用，都返回该块。
 */
internal fun createStaticBlockHandle(block: Any?): TemplateRenderBlockHandle = object : TemplateRenderBlockHandle {
    // Both overloads ignore positionalArgs and thisValue and return the same block instance on
    // every call.
    override fun invoke(positionalArgs: List<Any?>): Any? = block

    override fun invoke(positionalArgs: List<Any?>, thisValue: IUniDynamicSharedData): Any? = block
}
