/*
 * Builds the native views for one template by running a precompiled list of ops against adapters
 * taken from the native-view context. render picks a path by slot count, and either path runs
 * every op in array order. Creation ops fill node slots, setter ops read a slot back and push a
 * property or style value into it, and a counter op passes a count to the factory adapter. The
 * slots are the only state shared between ops in one render, so an op that reads a node must come
 * after the op that created it. When the ops are done, rootNodeIds and the slots go to a root
 * collector whose result is returned; the kotlin-element render path always throws.
 */
package io.dcloud.uniappxv.vue.dynamic

/**
 * Holds no mutable fields, because node slots live in locals of each run. Every render call builds
 * a fresh set of views from the same ops, and one instance can render its template again.
 */
internal class TemplateRenderNativeViewFactoryExecutor(
    val templateId: Int,
    val rootNodeIds: IntArray,
    val nodeSlotCount: Int,
    val ops: Array<TemplateRenderFactoryCompiledOp>,
) : TemplateRenderFactoryExecutor {
    /**
     * Required by the executor interface. This executor serves only native-view templates, so a
     * kotlin-element context is refused before any op runs.
     */
    override fun render(
        context: TemplateRenderKotlinElementTemplateRenderContext,
    ): Any? {
        // Thrown on every call, with templateId in the message; the context is never read.
        throw IllegalStateException(
            "Template render runtime kotlin-element context cannot render native-view template $templateId.",
        )
    }

    /**
     * Native-view entry point; returns whatever the root collector of the chosen path returns.
     */
    override fun render(
        context: TemplateRenderNativeViewTemplateRenderContext,
    ): Any? {
        // Both branches run the same ops with the same effects and differ only in where nodes are
        // kept. For example, nodeSlotCount 2 uses the node0 and node1 locals, while 5 allocates a
        // five-slot array. A count of 0 also takes the array path, where any node op indexes past
        // the empty array, and a negative count makes arrayOfNulls throw
        // NegativeArraySizeException.
        return when (nodeSlotCount) {
            1, 2, 3 -> executeSmallNodeOps(context)
            else -> executeNodeOps(
                context = context,
            )
        }
    }

    /**
     * Path for templates with one to three slots, keeping nodes in three locals instead of an
     * array. On creation, nodeId 0 and 1 pick node0 and node1, and every other id writes node2,
     * not only 2. Reads go through readTemplateRenderFactorySmallNode with the same three values,
     * so the slots it sees are the ones this loop filled.
     */
    fun executeSmallNodeOps(
        context: TemplateRenderNativeViewTemplateRenderContext,
    ): Any? {
        // Context members are read once into locals before the loop, so every op of this render
        // uses the same adapters, flatten data and style lookup.
        val factoryAdapter = context.factoryAdapter
        val propertyAdapter = context.propertyAdapter
        val styleAdapter = context.styleAdapter
        val flatten = context.flatten
        val styleHostFactory = context.styleHostFactory
        val runtimeBoundStylePayloadLookup = context.runtimeBoundStylePayloadLookup
        // All three start null on each call. A slot stays null until its creation op runs, and a
        // second creation op for the same nodeId replaces the earlier view in that slot.
        var node0: Any? = null
        var node1: Any? = null
        var node2: Any? = null
        // The index loop keeps array order, which is the order in which views are created and then
        // configured.
        for (index in ops.indices) {
            val op = ops[index]
            // Dispatch on compiledKind. Each creation branch repeats the same three-way nodeId
            // split, so a new view kind needs that split here and a single array store in
            // executeNodeOps.
            when (op.compiledKind) {
                0 ->
                    when (op.nodeId) {
                        // Kinds 0 to 2 pass the result of canResolveFlattenId, for this template
                        // and op.flattenId, to the factory. The other creation kinds take no
                        // flatten argument.
                        0 -> node0 = factoryAdapter.createNativeView(canResolveFlattenId(templateId, op.flattenId, flatten))
                        1 -> node1 = factoryAdapter.createNativeView(canResolveFlattenId(templateId, op.flattenId, flatten))
                        else -> node2 = factoryAdapter.createNativeView(canResolveFlattenId(templateId, op.flattenId, flatten))
                    }
                1 ->
                    when (op.nodeId) {
                        0 -> node0 = factoryAdapter.createNativeTextView(canResolveFlattenId(templateId, op.flattenId, flatten))
                        1 -> node1 = factoryAdapter.createNativeTextView(canResolveFlattenId(templateId, op.flattenId, flatten))
                        else -> node2 = factoryAdapter.createNativeTextView(canResolveFlattenId(templateId, op.flattenId, flatten))
                    }
                2 ->
                    when (op.nodeId) {
                        0 -> node0 = factoryAdapter.createNativeImageView(canResolveFlattenId(templateId, op.flattenId, flatten))
                        1 -> node1 = factoryAdapter.createNativeImageView(canResolveFlattenId(templateId, op.flattenId, flatten))
                        else -> node2 = factoryAdapter.createNativeImageView(canResolveFlattenId(templateId, op.flattenId, flatten))
                    }
                3 ->
                    when (op.nodeId) {
                        // Scroll views get direction and refresherEnabled from the op when
                        // created. Setters 3 and 15 can set the same properties again later from
                        // op.value.
                        0 -> node0 = factoryAdapter.createNativeScrollView(op.direction, op.refresherEnabled)
                        1 -> node1 = factoryAdapter.createNativeScrollView(op.direction, op.refresherEnabled)
                        else -> node2 = factoryAdapter.createNativeScrollView(op.direction, op.refresherEnabled)
                    }
                4 ->
                    when (op.nodeId) {
                        // Kinds 4 to 7 create their view with no arguments taken from the op.
                        0 -> node0 = factoryAdapter.createNativeCustomView()
                        1 -> node1 = factoryAdapter.createNativeCustomView()
                        else -> node2 = factoryAdapter.createNativeCustomView()
                    }
                5 ->
                    when (op.nodeId) {
                        0 -> node0 = factoryAdapter.createNativeNestedScrollHeaderView()
                        1 -> node1 = factoryAdapter.createNativeNestedScrollHeaderView()
                        else -> node2 = factoryAdapter.createNativeNestedScrollHeaderView()
                    }
                6 ->
                    when (op.nodeId) {
                        0 -> node0 = factoryAdapter.createNativeNestedScrollBodyView()
                        1 -> node1 = factoryAdapter.createNativeNestedScrollBodyView()
                        else -> node2 = factoryAdapter.createNativeNestedScrollBodyView()
                    }
                7 ->
                    when (op.nodeId) {
                        0 -> node0 = factoryAdapter.createNativeRichTextNativeView()
                        1 -> node1 = factoryAdapter.createNativeRichTextNativeView()
                        else -> node2 = factoryAdapter.createNativeRichTextNativeView()
                    }
                // Property setter. The target is whatever the slot holds at this point in the
                // loop, so the node's creation op must appear earlier in ops.
                8 -> {
                    val target = readTemplateRenderFactorySmallNode(op.nodeId, node0, node1, node2)
                    // setterId picks one propertyAdapter method and how op.value is coerced. An id
                    // with no branch here, such as 4, 6 or 23, throws IllegalStateException naming
                    // the id, and the casts below are the only type check on op.value.
                    when (op.setterId) {
                        // Boolean setters use a hard cast. A non-Boolean value throws
                        // ClassCastException and null also throws; numbers and strings are not
                        // coerced.
                        5 ->
                            propertyAdapter.fadeShow(target, op.value as Boolean)
                        0 ->
                            propertyAdapter.androidOverScroll(target, op.value as Boolean)
                        // int32-like coercion tries Int, then Float, Double and Long. Fractions
                        // are truncated toward zero, so 2.9 becomes 2 and -1.5 becomes -1. Float
                        // and Double beyond Int range clamp to Int.MIN_VALUE or Int.MAX_VALUE, and
                        // NaN becomes 0. Long keeps its low 32 bits, so 4294967297L becomes 1.
                        // Null or any other type reaches error().
                        1 ->
                            propertyAdapter.associativeContainer(
                                target,
                                op.value.let {
                                    (it as? Int)
                                        ?: (it as? Float)?.toInt()
                                        ?: (it as? Double)?.toInt()
                                        ?: (it as? Long)?.toInt()
                                        ?: error("Template render runtime property setter expected int32-like value.")
                                },
                            )
                        2 ->
                            propertyAdapter.bounces(target, op.value as Boolean)
                        // Same int32 coercion as setter 1, applied to the direction already given
                        // at scroll-view creation.
                        3 ->
                            propertyAdapter.direction(
                                target,
                                op.value.let {
                                    (it as? Int)
                                        ?: (it as? Float)?.toInt()
                                        ?: (it as? Double)?.toInt()
                                        ?: (it as? Long)?.toInt()
                                        ?: error("Template render runtime property setter expected int32-like value.")
                                },
                            )
                        // Unlike the other uint32 setters this one uses ?.let, so a null op.value
                        // reaches androidRefresherColor as null instead of failing. A non-null
                        // value of an unlisted type still throws.
                        44 ->
                            propertyAdapter.androidRefresherColor(
                                target,
                                op.value?.let {
                                    (it as? Int)?.toInt()
                                        ?: (it as? Float)?.toDouble()?.toUInt()?.toInt()
                                        ?: (it as? Double)?.toDouble()?.toUInt()?.toInt()
                                        ?: (it as? Long)?.toUInt()?.toInt()
                                        ?: error("Template render runtime property setter expected uint32-like value.")
                                },
                            )
                        45 ->
                            propertyAdapter.disableSplitScreenRender(target, op.value as Boolean)
                        // String setters cast directly, so a null or non-String value throws
                        // instead of being converted.
                        9 ->
                            propertyAdapter.html(target, op.value as String)
                        10 ->
                            propertyAdapter.lazyLoad(target, op.value as Boolean)
                        // float-like coercion tries Float first. A Double is narrowed to the
                        // nearest Float, and Int or Long convert with rounding above 2^24, so the
                        // Int 16777217 becomes 16777216.0f. Null or any other type throws.
                        11 ->
                            propertyAdapter.lowerThreshold(
                                target,
                                op.value.let {
                                    (it as? Float)
                                        ?: (it as? Double)?.toFloat()
                                        ?: (it as? Int)?.toFloat()
                                        ?: (it as? Long)?.toFloat()
                                        ?: error("Template render runtime property setter expected float-like value.")
                                },
                            )
                        12 ->
                            propertyAdapter.mode(
                                target,
                                op.value.let {
                                    (it as? Int)
                                        ?: (it as? Float)?.toInt()
                                        ?: (it as? Double)?.toInt()
                                        ?: (it as? Long)?.toInt()
                                        ?: error("Template render runtime property setter expected int32-like value.")
                                },
                            )
                        // uint32-like coercion keeps an Int bit for bit. A Float or Double is
                        // truncated to UInt, where negatives and NaN become 0 and values above
                        // 4294967295 clamp to it, and the UInt bits are then read as Int, so
                        // 4294967295.0 gives -1. A Long keeps its low 32 bits, so 4294967295L also
                        // gives -1. A null value throws here.
                        13 ->
                            propertyAdapter.refresherBackground(
                                target,
                                op.value.let {
                                    (it as? Int)?.toInt()
                                        ?: (it as? Float)?.toDouble()?.toUInt()?.toInt()
                                        ?: (it as? Double)?.toDouble()?.toUInt()?.toInt()
                                        ?: (it as? Long)?.toUInt()?.toInt()
                                        ?: error("Template render runtime property setter expected uint32-like value.")
                                },
                            )
                        // Same int32 coercion as setter 1: 1.0 or 1L both arrive as 1.
                        14 ->
                            propertyAdapter.refresherDefaultStyle(
                                target,
                                op.value.let {
                                    (it as? Int)
                                        ?: (it as? Float)?.toInt()
                                        ?: (it as? Double)?.toInt()
                                        ?: (it as? Long)?.toInt()
                                        ?: error("Template render runtime property setter expected int32-like value.")
                                },
                            )
                        15 ->
                            propertyAdapter.refresherEnabled(target, op.value as Boolean)
                        16 ->
                            propertyAdapter.refresherMaxDragDistance(
                                target,
                                op.value.let {
                                    (it as? Float)
                                        ?: (it as? Double)?.toFloat()
                                        ?: (it as? Int)?.toFloat()
                                        ?: (it as? Long)?.toFloat()
                                        ?: error("Template render runtime property setter expected float-like value.")
                                },
                            )
                        17 ->
                            propertyAdapter.refresherThreshold(
                                target,
                                op.value.let {
                                    (it as? Float)
                                        ?: (it as? Double)?.toFloat()
                                        ?: (it as? Int)?.toFloat()
                                        ?: (it as? Long)?.toFloat()
                                        ?: error("Template render runtime property setter expected float-like value.")
                                },
                            )
                        18 ->
                            propertyAdapter.refresherTriggered(target, op.value as Boolean)
                        // The string is handed to the adapter unchanged; no lookup happens here.
                        19 ->
                            propertyAdapter.scrollIntoView(target, op.value as String)
                        20 ->
                            propertyAdapter.scrollLeft(
                                target,
                                op.value.let {
                                    (it as? Float)
                                        ?: (it as? Double)?.toFloat()
                                        ?: (it as? Int)?.toFloat()
                                        ?: (it as? Long)?.toFloat()
                                        ?: error("Template render runtime property setter expected float-like value.")
                                },
                            )
                        21 ->
                            propertyAdapter.scrollTop(
                                target,
                                op.value.let {
                                    (it as? Float)
                                        ?: (it as? Double)?.toFloat()
                                        ?: (it as? Int)?.toFloat()
                                        ?: (it as? Long)?.toFloat()
                                        ?: error("Template render runtime property setter expected float-like value.")
                                },
                            )
                        22 ->
                            propertyAdapter.scrollWithAnimation(target, op.value as Boolean)
                        31 ->
                            propertyAdapter.showScrollbar(target, op.value as Boolean)
                        // slot, like setters 1, 3, 12, 14 and 34, accepts any of the four numeric
                        // boxes and truncates to Int.
                        32 ->
                            propertyAdapter.slot(
                                target,
                                op.value.let {
                                    (it as? Int)
                                        ?: (it as? Float)?.toInt()
                                        ?: (it as? Double)?.toInt()
                                        ?: (it as? Long)?.toInt()
                                        ?: error("Template render runtime property setter expected int32-like value.")
                                },
                            )
                        33 ->
                            propertyAdapter.src(target, op.value as String)
                        34 ->
                            propertyAdapter.type(
                                target,
                                op.value.let {
                                    (it as? Int)
                                        ?: (it as? Float)?.toInt()
                                        ?: (it as? Double)?.toInt()
                                        ?: (it as? Long)?.toInt()
                                        ?: error("Template render runtime property setter expected int32-like value.")
                                },
                            )
                        35 ->
                            propertyAdapter.upperThreshold(
                                target,
                                op.value.let {
                                    (it as? Float)
                                        ?: (it as? Double)?.toFloat()
                                        ?: (it as? Int)?.toFloat()
                                        ?: (it as? Long)?.toFloat()
                                        ?: error("Template render runtime property setter expected float-like value.")
                                },
                            )
                        36 ->
                            propertyAdapter.userSelect(target, op.value as Boolean)
                        // Both selection colors use the uint32 coercion, so a color given as a
                        // non-negative Double or Long above Int.MAX_VALUE still ends as the same
                        // 32 bits in an Int.
                        37 ->
                            propertyAdapter.selectionBackgroundColor(
                                target,
                                op.value.let {
                                    (it as? Int)?.toInt()
                                        ?: (it as? Float)?.toDouble()?.toUInt()?.toInt()
                                        ?: (it as? Double)?.toDouble()?.toUInt()?.toInt()
                                        ?: (it as? Long)?.toUInt()?.toInt()
                                        ?: error("Template render runtime property setter expected uint32-like value.")
                                },
                            )
                        38 ->
                            propertyAdapter.selectionHandleColor(
                                target,
                                op.value.let {
                                    (it as? Int)?.toInt()
                                        ?: (it as? Float)?.toDouble()?.toUInt()?.toInt()
                                        ?: (it as? Double)?.toDouble()?.toUInt()?.toInt()
                                        ?: (it as? Long)?.toUInt()?.toInt()
                                        ?: error("Template render runtime property setter expected uint32-like value.")
                                },
                            )
                        39 ->
                            propertyAdapter.androidScrollbarDraggable(target, op.value as Boolean)
                        else -> error("Template render runtime template property setterId ${op.setterId} is unsupported for renderer native-view.")
                    }
                }
                // Style setter. The slot is read at this point, as with property setters. op.value
                // is first passed to resolveStylePropertyValue with templateId, op.opIndex, the
                // runtime-bound payload lookup and styleHostFactory. Its result goes to
                // applyTemplateRenderNativeViewStyleSetter together with propertyId and
                // valueTypeId. op.opIndex is passed, not the loop index.
                9 ->
                    applyTemplateRenderNativeViewStyleSetter(
                        translatorAdapter = styleAdapter,
                        target = readTemplateRenderFactorySmallNode(op.nodeId, node0, node1, node2),
                        propertyId = op.propertyId,
                        valueTypeId = op.valueTypeId,
                        value = resolveStylePropertyValue(
                            templateId = templateId,
                            opOrdinal = op.opIndex,
                            value = op.value,
                            runtimeBoundStylePayloadLookup = runtimeBoundStylePayloadLookup,
                            styleHostFactory = styleHostFactory,
                        ),
                    )
                // Counter op. It creates no node and touches no slot; op.count goes straight to
                // the factory adapter.
                10 ->
                    factoryAdapter.increaseNativeViewCounter(op.count)
                else -> error("Template render runtime native-view template $templateId uses unknown compiled op ${op.compiledKind}.")
            }
        }
        // The result comes from the small-root collector over rootNodeIds and the three slots.
        // Slots never created are passed as null.
        return collectTemplateRenderFactorySmallRoots(rootNodeIds, node0, node1, node2)
    }

    /**
     * General path for any slot count outside 1 to 3. Nodes live in an array indexed by op.nodeId,
     * so an id outside 0 until nodeSlotCount throws ArrayIndexOutOfBoundsException instead of
     * folding into the last slot as the small path does. The op switch mirrors
     * executeSmallNodeOps; changing a kind or setter in only one of the two would make results
     * depend on slot count.
     */
    fun executeNodeOps(
        context: TemplateRenderNativeViewTemplateRenderContext,
    ): Any? {
        // Read once before the loop, as in the small path.
        val factoryAdapter = context.factoryAdapter
        val propertyAdapter = context.propertyAdapter
        val styleAdapter = context.styleAdapter
        val flatten = context.flatten
        val styleHostFactory = context.styleHostFactory
        val runtimeBoundStylePayloadLookup = context.runtimeBoundStylePayloadLookup
        // A fresh, all-null array is created per call with nodeSlotCount slots. A negative count
        // throws NegativeArraySizeException here, before any op runs.
        val nodes = arrayOfNulls<Any>(nodeSlotCount)
        // forEach keeps array order, just as the index loop does in the small path.
        ops.forEach { op ->
            when (op.compiledKind) {
                // A creation store overwrites the slot, so a repeated nodeId keeps only the latest
                // view.
                0 ->
                    nodes[op.nodeId] = factoryAdapter.createNativeView(canResolveFlattenId(templateId, op.flattenId, flatten))
                1 ->
                    nodes[op.nodeId] = factoryAdapter.createNativeTextView(canResolveFlattenId(templateId, op.flattenId, flatten))
                2 ->
                    nodes[op.nodeId] = factoryAdapter.createNativeImageView(canResolveFlattenId(templateId, op.flattenId, flatten))
                // Scroll views again take direction and refresherEnabled straight from the op.
                3 ->
                    nodes[op.nodeId] = factoryAdapter.createNativeScrollView(op.direction, op.refresherEnabled)
                4 ->
                    nodes[op.nodeId] = factoryAdapter.createNativeCustomView()
                5 ->
                    nodes[op.nodeId] = factoryAdapter.createNativeNestedScrollHeaderView()
                6 ->
                    nodes[op.nodeId] = factoryAdapter.createNativeNestedScrollBodyView()
                7 ->
                    nodes[op.nodeId] = factoryAdapter.createNativeRichTextNativeView()
                8 -> {
                    // Setter targets come from the array as it stands now, so the creation op for
                    // this nodeId must come earlier in ops.
                    val target = readTemplateRenderFactoryNode(op.nodeId, nodes)
                    // Same setterId table and coercions as in the small path; unlisted ids throw
                    // IllegalStateException naming the id.
                    when (op.setterId) {
                        5 ->
                            propertyAdapter.fadeShow(target, op.value as Boolean)
                        0 ->
                            propertyAdapter.androidOverScroll(target, op.value as Boolean)
                        1 ->
                            propertyAdapter.associativeContainer(
                                target,
                                op.value.let {
                                    (it as? Int)
                                        ?: (it as? Float)?.toInt()
                                        ?: (it as? Double)?.toInt()
                                        ?: (it as? Long)?.toInt()
                                        ?: error("Template render runtime property setter expected int32-like value.")
                                },
                            )
                        2 ->
                            propertyAdapter.bounces(target, op.value as Boolean)
                        3 ->
                            propertyAdapter.direction(
                                target,
                                op.value.let {
                                    (it as? Int)
                                        ?: (it as? Float)?.toInt()
                                        ?: (it as? Double)?.toInt()
                                        ?: (it as? Long)?.toInt()
                                        ?: error("Template render runtime property setter expected int32-like value.")
                                },
                            )
                        // Nullable pass-through as in the small path: null reaches
                        // androidRefresherColor unchanged.
                        44 ->
                            propertyAdapter.androidRefresherColor(
                                target,
                                op.value?.let {
                                    (it as? Int)?.toInt()
                                        ?: (it as? Float)?.toDouble()?.toUInt()?.toInt()
                                        ?: (it as? Double)?.toDouble()?.toUInt()?.toInt()
                                        ?: (it as? Long)?.toUInt()?.toInt()
                                        ?: error("Template render runtime property setter expected uint32-like value.")
                                },
                            )
                        45 ->
                            propertyAdapter.disableSplitScreenRender(target, op.value as Boolean)
                        9 ->
                            propertyAdapter.html(target, op.value as String)
                        10 ->
                            propertyAdapter.lazyLoad(target, op.value as Boolean)
                        // Same float coercion: the Double 0.1 becomes 0.1f, and large Int or Long
                        // values round to the nearest Float.
                        11 ->
                            propertyAdapter.lowerThreshold(
                                target,
                                op.value.let {
                                    (it as? Float)
                                        ?: (it as? Double)?.toFloat()
                                        ?: (it as? Int)?.toFloat()
                                        ?: (it as? Long)?.toFloat()
                                        ?: error("Template render runtime property setter expected float-like value.")
                                },
                            )
                        12 ->
                            propertyAdapter.mode(
                                target,
                                op.value.let {
                                    (it as? Int)
                                        ?: (it as? Float)?.toInt()
                                        ?: (it as? Double)?.toInt()
                                        ?: (it as? Long)?.toInt()
                                        ?: error("Template render runtime property setter expected int32-like value.")
                                },
                            )
                        // Same uint32 coercion: -5.0 becomes 0, and 4294967296.0 clamps to
                        // 4294967295u and ends as -1.
                        13 ->
                            propertyAdapter.refresherBackground(
                                target,
                                op.value.let {
                                    (it as? Int)?.toInt()
                                        ?: (it as? Float)?.toDouble()?.toUInt()?.toInt()
                                        ?: (it as? Double)?.toDouble()?.toUInt()?.toInt()
                                        ?: (it as? Long)?.toUInt()?.toInt()
                                        ?: error("Template render runtime property setter expected uint32-like value.")
                                },
                            )
                        14 ->
                            propertyAdapter.refresherDefaultStyle(
                                target,
                                op.value.let {
                                    (it as? Int)
                                        ?: (it as? Float)?.toInt()
                                        ?: (it as? Double)?.toInt()
                                        ?: (it as? Long)?.toInt()
                                        ?: error("Template render runtime property setter expected int32-like value.")
                                },
                            )
                        15 ->
                            propertyAdapter.refresherEnabled(target, op.value as Boolean)
                        16 ->
                            propertyAdapter.refresherMaxDragDistance(
                                target,
                                op.value.let {
                                    (it as? Float)
                                        ?: (it as? Double)?.toFloat()
                                        ?: (it as? Int)?.toFloat()
                                        ?: (it as? Long)?.toFloat()
                                        ?: error("Template render runtime property setter expected float-like value.")
                                },
                            )
                        17 ->
                            propertyAdapter.refresherThreshold(
                                target,
                                op.value.let {
                                    (it as? Float)
                                        ?: (it as? Double)?.toFloat()
                                        ?: (it as? Int)?.toFloat()
                                        ?: (it as? Long)?.toFloat()
                                        ?: error("Template render runtime property setter expected float-like value.")
                                },
                            )
                        18 ->
                            propertyAdapter.refresherTriggered(target, op.value as Boolean)
                        19 ->
                            propertyAdapter.scrollIntoView(target, op.value as String)
                        20 ->
                            propertyAdapter.scrollLeft(
                                target,
                                op.value.let {
                                    (it as? Float)
                                        ?: (it as? Double)?.toFloat()
                                        ?: (it as? Int)?.toFloat()
                                        ?: (it as? Long)?.toFloat()
                                        ?: error("Template render runtime property setter expected float-like value.")
                                },
                            )
                        21 ->
                            propertyAdapter.scrollTop(
                                target,
                                op.value.let {
                                    (it as? Float)
                                        ?: (it as? Double)?.toFloat()
                                        ?: (it as? Int)?.toFloat()
                                        ?: (it as? Long)?.toFloat()
                                        ?: error("Template render runtime property setter expected float-like value.")
                                },
                            )
                        22 ->
                            propertyAdapter.scrollWithAnimation(target, op.value as Boolean)
                        31 ->
                            propertyAdapter.showScrollbar(target, op.value as Boolean)
                        32 ->
                            propertyAdapter.slot(
                                target,
                                op.value.let {
                                    (it as? Int)
                                        ?: (it as? Float)?.toInt()
                                        ?: (it as? Double)?.toInt()
                                        ?: (it as? Long)?.toInt()
                                        ?: error("Template render runtime property setter expected int32-like value.")
                                },
                            )
                        33 ->
                            propertyAdapter.src(target, op.value as String)
                        // Same int32 truncation: 3.7 arrives as 3.
                        34 ->
                            propertyAdapter.type(
                                target,
                                op.value.let {
                                    (it as? Int)
                                        ?: (it as? Float)?.toInt()
                                        ?: (it as? Double)?.toInt()
                                        ?: (it as? Long)?.toInt()
                                        ?: error("Template render runtime property setter expected int32-like value.")
                                },
                            )
                        35 ->
                            propertyAdapter.upperThreshold(
                                target,
                                op.value.let {
                                    (it as? Float)
                                        ?: (it as? Double)?.toFloat()
                                        ?: (it as? Int)?.toFloat()
                                        ?: (it as? Long)?.toFloat()
                                        ?: error("Template render runtime property setter expected float-like value.")
                                },
                            )
                        36 ->
                            propertyAdapter.userSelect(target, op.value as Boolean)
                        37 ->
                            propertyAdapter.selectionBackgroundColor(
                                target,
                                op.value.let {
                                    (it as? Int)?.toInt()
                                        ?: (it as? Float)?.toDouble()?.toUInt()?.toInt()
                                        ?: (it as? Double)?.toDouble()?.toUInt()?.toInt()
                                        ?: (it as? Long)?.toUInt()?.toInt()
                                        ?: error("Template render runtime property setter expected uint32-like value.")
                                },
                            )
                        38 ->
                            propertyAdapter.selectionHandleColor(
                                target,
                                op.value.let {
                                    (it as? Int)?.toInt()
                                        ?: (it as? Float)?.toDouble()?.toUInt()?.toInt()
                                        ?: (it as? Double)?.toDouble()?.toUInt()?.toInt()
                                        ?: (it as? Long)?.toUInt()?.toInt()
                                        ?: error("Template render runtime property setter expected uint32-like value.")
                                },
                            )
                        39 ->
                            propertyAdapter.androidScrollbarDraggable(target, op.value as Boolean)
                        else -> error("Template render runtime template property setterId ${op.setterId} is unsupported for renderer native-view.")
                    }
                }
                // Style values are resolved per op on each render, from the same inputs as in the
                // small path.
                9 ->
                    applyTemplateRenderNativeViewStyleSetter(
                        translatorAdapter = styleAdapter,
                        target = readTemplateRenderFactoryNode(op.nodeId, nodes),
                        propertyId = op.propertyId,
                        valueTypeId = op.valueTypeId,
                        value = resolveStylePropertyValue(
                            templateId = templateId,
                            opOrdinal = op.opIndex,
                            value = op.value,
                            runtimeBoundStylePayloadLookup = runtimeBoundStylePayloadLookup,
                            styleHostFactory = styleHostFactory,
                        ),
                    )
                // Counter op as in the small path; no slot is read or written.
                10 ->
                    factoryAdapter.increaseNativeViewCounter(op.count)
                else -> error("Template render runtime native-view template $templateId uses unknown compiled op ${op.compiledKind}.")
            }
        }
        // The result comes from collectTemplateRenderFactoryRoots over rootNodeIds and the whole
        // array. Slots that were never created stay null.
        return collectTemplateRenderFactoryRoots(rootNodeIds, nodes)
    }
}
