/*
 * Builds kotlin-element nodes for one compiled template by running its ops array once, in order.
 * Create ops store a new node under its node id. Append ops then link a parent node to a child
 * node by their ids. Property and style ops write values onto a node read back by id. At the end,
 * the nodes named in rootNodeIds are gathered into the result. Because of this order, any op that
 * reads a node id must come after the op that created that node.
 */
package io.dcloud.uniappxv.vue.dynamic

internal class TemplateRenderKotlinElementFactoryExecutor(
    private val templateId: Int,
    private val rootNodeIds: IntArray,
    private val nodeSlotCount: Int,
    private val ops: Array<TemplateRenderFactoryCompiledOp>
) : TemplateRenderFactoryExecutor {
    // Templates with up to three node slots keep their nodes in locals instead of an array.
    override fun render(context: TemplateRenderKotlinElementTemplateRenderContext): Any? =
        when (nodeSlotCount) {
            // A nodeSlotCount of 0 or above 3 takes the array path, so zero slots gives an empty
            // array.
            1, 2, 3 -> renderIntoSlots(context)
            else -> renderIntoArray(context)
        }

    /**
     * Only the kotlin-element context is supported, so this overload always throws, naming the
     * template id.
     */
    override fun render(context: TemplateRenderNativeViewTemplateRenderContext): Any? {
        error(
            "Template render runtime native-view context cannot render " +
                "kotlin-element template $templateId."
        )
    }

    private fun renderIntoSlots(context: TemplateRenderKotlinElementTemplateRenderContext): Any? {
        // Each adapter and lookup is read from the context once, before the loop, and is then
        // reused by every op.
        val factoryAdapter = context.factoryAdapter
        val propertyAdapter = context.propertyAdapter
        val styleAdapter = context.styleAdapter
        val flatten = context.flatten
        val styleHostFactory = context.styleHostFactory
        val runtimeBoundStylePayloadLookup = context.runtimeBoundStylePayloadLookup
        // Every slot starts as null, so reading an id before its create op has run reads null.
        // Node ids are expected to be 0, 1 or 2, since any higher id shares node2 with id 2.
        var node0: Any? = null
        var node1: Any? = null
        var node2: Any? = null
        for (index in ops.indices) {
            val op = ops[index]
            // Kinds 0 to 10 create a node, 11 appends a child, 12 sets a property and 13 sets a
            // style. Any other kind throws and names the template id.
            when (op.compiledKind) {
                0 -> {
                    // op.value must be a String here, or the cast throws. The second argument is
                    // the result of canResolveFlattenId for this op's flattenId.
                    val created = factoryAdapter.createCustomNativeElement(
                        op.value as String,
                        canResolveFlattenId(templateId, op.flattenId, flatten)
                    )
                    // The three lambdas write to the matching local slot. Because
                    // assignFactorySmallNode is inline, no function objects are built for them.
                    assignFactorySmallNode(op.nodeId, created, { node0 = it }, { node1 = it }, { node2 = it })
                }
                1 -> {
                    // Kinds 1 to 3 also pass the canResolveFlattenId result, while kinds 4 to 10
                    // take no arguments.
                    val created = factoryAdapter.createViewElement(canResolveFlattenId(templateId, op.flattenId, flatten))
                    assignFactorySmallNode(op.nodeId, created, { node0 = it }, { node1 = it }, { node2 = it })
                }
                2 -> {
                    val created = factoryAdapter.createTextElement(canResolveFlattenId(templateId, op.flattenId, flatten))
                    assignFactorySmallNode(op.nodeId, created, { node0 = it }, { node1 = it }, { node2 = it })
                }
                3 -> {
                    val created = factoryAdapter.createImageElement(canResolveFlattenId(templateId, op.flattenId, flatten))
                    assignFactorySmallNode(op.nodeId, created, { node0 = it }, { node1 = it }, { node2 = it })
                }
                4 -> {
                    val created = factoryAdapter.createScrollViewElement()
                    assignFactorySmallNode(op.nodeId, created, { node0 = it }, { node1 = it }, { node2 = it })
                }
                5 -> {
                    val created = factoryAdapter.createNativeViewElement()
                    assignFactorySmallNode(op.nodeId, created, { node0 = it }, { node1 = it }, { node2 = it })
                }
                6 -> {
                    val created = factoryAdapter.createNestedScrollHeaderElement()
                    assignFactorySmallNode(op.nodeId, created, { node0 = it }, { node1 = it }, { node2 = it })
                }
                7 -> {
                    val created = factoryAdapter.createNestedScrollBodyElement()
                    assignFactorySmallNode(op.nodeId, created, { node0 = it }, { node1 = it }, { node2 = it })
                }
                8 -> {
                    val created = factoryAdapter.createRichTextNativeElement()
                    assignFactorySmallNode(op.nodeId, created, { node0 = it }, { node1 = it }, { node2 = it })
                }
                9 -> {
                    val created = factoryAdapter.createTextNode()
                    assignFactorySmallNode(op.nodeId, created, { node0 = it }, { node1 = it }, { node2 = it })
                }
                10 -> {
                    val created = factoryAdapter.createComment()
                    assignFactorySmallNode(op.nodeId, created, { node0 = it }, { node1 = it }, { node2 = it })
                }
                11 -> {
                    // Both the parent and the child must already be created by earlier ops, or a
                    // null from an unset slot is passed on.
                    factoryAdapter.appendChild(
                        readTemplateRenderFactorySmallNode(op.parentNodeId, node0, node1, node2),
                        readTemplateRenderFactorySmallNode(op.childNodeId, node0, node1, node2)
                    )
                }
                // The setter id and raw value go to
                // applyTemplateRenderKotlinElementPropertySetter, which checks the value's type
                // for that setter.
                12 -> {
                    applyTemplateRenderKotlinElementPropertySetter(
                        propertyAdapter,
                        readTemplateRenderFactorySmallNode(op.nodeId, node0, node1, node2),
                        op.setterId,
                        op.value
                    )
                }
                13 -> {
                    // The value is first resolved from templateId, opIndex and the raw value,
                    // together with the payload lookup and style host factory. The result is then
                    // applied with propertyId and valueTypeId.
                    applyTemplateRenderKotlinElementStyleSetter(
                        styleAdapter,
                        readTemplateRenderFactorySmallNode(op.nodeId, node0, node1, node2),
                        op.propertyId,
                        op.valueTypeId,
                        resolveStylePropertyValue(
                            templateId,
                            op.opIndex,
                            op.value,
                            runtimeBoundStylePayloadLookup,
                            styleHostFactory
                        )
                    )
                }
                else -> error(
                    "Template render runtime kotlin-element " +
                        "template $templateId uses unknown compiled op ${op.compiledKind}."
                )
            }
        }
        // Only the slots named in rootNodeIds are returned; nodes that are only children are
        // reached through their parents.
        return collectTemplateRenderFactorySmallRoots(rootNodeIds, node0, node1, node2)
    }

    private fun renderIntoArray(context: TemplateRenderKotlinElementTemplateRenderContext): Any? {
        val factoryAdapter = context.factoryAdapter
        val propertyAdapter = context.propertyAdapter
        val styleAdapter = context.styleAdapter
        val flatten = context.flatten
        val styleHostFactory = context.styleHostFactory
        val runtimeBoundStylePayloadLookup = context.runtimeBoundStylePayloadLookup
        // The array holds exactly nodeSlotCount entries, so a node id below 0 or at nodeSlotCount
        // or above throws an index error when it is stored.
        val nodes = arrayOfNulls<Any>(nodeSlotCount)
        for (index in ops.indices) {
            val op = ops[index]
            when (op.compiledKind) {
                0 ->
                    nodes[op.nodeId] = factoryAdapter.createCustomNativeElement(
                        op.value as String,
                        canResolveFlattenId(templateId, op.flattenId, flatten)
                    )
                1 ->
                    nodes[op.nodeId] = factoryAdapter.createViewElement(canResolveFlattenId(templateId, op.flattenId, flatten))
                2 ->
                    nodes[op.nodeId] = factoryAdapter.createTextElement(canResolveFlattenId(templateId, op.flattenId, flatten))
                3 ->
                    nodes[op.nodeId] = factoryAdapter.createImageElement(canResolveFlattenId(templateId, op.flattenId, flatten))
                4 ->
                    nodes[op.nodeId] = factoryAdapter.createScrollViewElement()
                5 ->
                    nodes[op.nodeId] = factoryAdapter.createNativeViewElement()
                6 ->
                    nodes[op.nodeId] = factoryAdapter.createNestedScrollHeaderElement()
                7 ->
                    nodes[op.nodeId] = factoryAdapter.createNestedScrollBodyElement()
                8 ->
                    nodes[op.nodeId] = factoryAdapter.createRichTextNativeElement()
                9 ->
                    nodes[op.nodeId] = factoryAdapter.createTextNode()
                10 ->
                    nodes[op.nodeId] = factoryAdapter.createComment()
                11 ->
                    factoryAdapter.appendChild(readTemplateRenderFactoryNode(op.parentNodeId, nodes), readTemplateRenderFactoryNode(op.childNodeId, nodes))
                12 ->
                    applyTemplateRenderKotlinElementPropertySetter(
                        propertyAdapter,
                        readTemplateRenderFactoryNode(op.nodeId, nodes),
                        op.setterId,
                        op.value
                    )
                13 ->
                    applyTemplateRenderKotlinElementStyleSetter(
                        styleAdapter,
                        readTemplateRenderFactoryNode(op.nodeId, nodes),
                        op.propertyId,
                        op.valueTypeId,
                        resolveStylePropertyValue(
                            templateId,
                            op.opIndex,
                            op.value,
                            runtimeBoundStylePayloadLookup,
                            styleHostFactory
                        )
                    )
                else -> error(
                    "Template render runtime kotlin-element " +
                        "template $templateId uses unknown compiled op ${op.compiledKind}."
                )
            }
        }
        // The roots are taken from the array in the order of rootNodeIds.
        return collectTemplateRenderFactoryRoots(rootNodeIds, nodes)
    }

    // Node id 0 and 1 go to their own slot, every other id to the third one.
    private inline fun assignFactorySmallNode(
        nodeId: Int,
        node: Any?,
        setNode0: (Any?) -> Unit,
        setNode1: (Any?) -> Unit,
        setNode2: (Any?) -> Unit
    ) {
        // For example, nodeId 4 would fall into the else branch and overwrite whatever node2 held.
        when (nodeId) {
            0 -> setNode0(node)
            1 -> setNode1(node)
            else -> setNode2(node)
        }
    }

    /**
     * Supported setter ids are 6, 7, 8, 23, 24, 25 and 30; any other id throws. Ids 6, 7 and 25
     * need a number, 8 needs a Boolean, and 23, 24 and 30 need a String, or the cast throws.
     */
    private inline fun applyTemplateRenderKotlinElementPropertySetter(
        propertyAdapter: ITemplateRenderKotlinElementPropertyHostAdapter,
        node: Any?,
        setterId: Int,
        value: Any?
    ) {
        when (setterId) {
            6 -> propertyAdapter.hoverStartTime(node, toFloatLikeValue(value))
            7 -> propertyAdapter.hoverStayTime(node, toFloatLikeValue(value))
            8 -> propertyAdapter.hoverStopPropagation(node, value as Boolean)
            30 -> propertyAdapter.setText(node, value as String)
            23 -> propertyAdapter.setCustomTagName(node, value as String)
            24 -> propertyAdapter.setId(node, value as String)
            25 -> propertyAdapter.setMaxLines(node, toFloatLikeValue(value))
            else -> error(
                "Template render runtime template property setterId $setterId " +
                    "is unsupported for renderer kotlin-element."
            )
        }
    }

    /**
     * Float is returned as is, while Double, Int and Long are converted; for example, Int 3
     * becomes 3.0f. A large Long or a precise Double can lose digits. Null and every other type,
     * including String and Short, throw.
     */
    private inline fun toFloatLikeValue(value: Any?): Float =
        when (value) {
            is Float -> value
            is Double -> value.toFloat()
            is Int -> value.toFloat()
            is Long -> value.toFloat()
            else -> error("Template render runtime property setter expected float-like value.")
        }
}
