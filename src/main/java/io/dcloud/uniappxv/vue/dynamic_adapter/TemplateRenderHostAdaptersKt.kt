/*
 * Connects a dynamic template renderer to the Android element, native-view and text-layout hosts.
 * The binding factories each build one owner context from a shared-data component or page and hand
 * it to the adapters that need it. The rest converts what render blocks return: arrays and nulls
 * become block vectors, fragments and component instances resolve to single nodes, and slot
 * descriptions become slot maps, dynamic slot vectors or lazily evaluated slot lists. Raw values
 * are checked or coerced here, and anything of an unexpected shape fails with a descriptive error
 * rather than a silent default.
 */
package io.dcloud.uniappxv.vue.dynamic_adapter

import io.dcloud.uniappxv.runtime.UniCSSTransformFunction
import io.dcloud.uniappxv.runtime.UniCSSTransitionTimingFunction
import io.dcloud.uniappxv.runtime.UniCSSUnitValue
import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.UniTextLayout
import io.dcloud.uniappxv.shareddata.UniDynamicSharedDataComponent
import io.dcloud.uniappxv.shareddata.UniDynamicSharedDataPage
import io.dcloud.uniappxv.shareddata.UniSharedData
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.vue.createElementDynamicSlot
import io.dcloud.uniappxv.vue.createElementForSlots
import io.dcloud.uniappxv.vue.createElementSharedBlockVector
import io.dcloud.uniappxv.vue.createNativeViewDynamicSlot
import io.dcloud.uniappxv.vue.createNativeViewDynamicSlotVector
import io.dcloud.uniappxv.vue.createNativeViewForSlots
import io.dcloud.uniappxv.vue.createNativeViewSharedBlockVector
import io.dcloud.uniappxv.vue.toDisplayString
import io.dcloud.uniappxv.vue.dynamic.DynamicStyleDeclarationPayload
import io.dcloud.uniappxv.vue.dynamic.ITemplateRenderKotlinElementHostBindings
import io.dcloud.uniappxv.vue.dynamic.ITemplateRenderNativeViewHostBindings
import io.dcloud.uniappxv.vue.dynamic.ITemplateRenderTextLayoutHostBindings
import io.dcloud.uniappxv.vue.dynamic.IUniDynamicSharedData
import io.dcloud.uniappxv.vue.dynamic.TemplateRenderBlockHandle
import io.dcloud.uniappxv.vue.dynamic.TemplateRenderDynamicSlotSource
import io.dcloud.uniappxv.vue.dynamic.TemplateRenderDynamicSlotVectorSource
import io.dcloud.uniappxv.vue.dynamic.TemplateRenderForSlotsSource
import io.dcloud.uniappxv.vue.dynamic.TemplateRenderKotlinElementHostBindings
import io.dcloud.uniappxv.vue.dynamic.TemplateRenderNativeViewHostBindings
import io.dcloud.uniappxv.vue.dynamic.TemplateRenderRawSlots
import io.dcloud.uniappxv.vue.dynamic.TemplateRenderTeleportProps
import io.dcloud.uniappxv.vue.dynamic.TemplateRenderTextLayoutHostBindings
import io.dcloud.uniappxv.vue.dynamic.materializeTemplateRenderStyleConstValue
import io.dcloud.uniappxv.vue.dynamic.usesScopedSharedData
import io.dcloud.uniappxv.vue.vapor.BlockVector
import io.dcloud.uniappxv.vue.vapor.DynamicSlot
import io.dcloud.uniappxv.vue.vapor.TeleportRawProps
import io.dcloud.uniappxv.vue.vapor.UniText
import io.dcloud.uniappxv.vue.vapor.VaporFragment
import io.dcloud.uniappxv.vue.vapor.VueElement
import io.dcloud.uniappxv.vue.vapor.VueElementVaporComponentInstance
import io.dcloud.uniappxv.vue.vapor.VueNativeViewDynamicFragment
import io.dcloud.uniappxv.vue.vapor.VueNativeViewVaporComponentInstance
import io.dcloud.uts.UTSArray

/**
 * Builds text-layout bindings for a component owner, so the context carries the owner's page, its
 * _vueId and the component itself. Only the factory adapter receives the context; the property and
 * style adapters take none, and text layout has no helper adapter or shared-data field tracker.
 */
internal fun createTemplateRenderTextLayoutHostBindings(
    owner: UniDynamicSharedDataComponent
): ITemplateRenderTextLayoutHostBindings {
    val context = TemplateRenderOwnerContext(
        page = owner.get_page(),
        rawInstanceId = owner._vueId,
        component = owner
    )
    return TemplateRenderTextLayoutHostBindings(
        factoryAdapter = AndroidTemplateRenderTextLayoutFactoryHostAdapter(context),
        propertyAdapter = AndroidTemplateRenderTextLayoutPropertyHostAdapter(),
        styleAdapter = AndroidTemplateRenderTextLayoutStyleHostAdapter()
    )
}

/**
 * Builds Kotlin element bindings for a component owner. One context instance is shared by the
 * helper and factory adapters, so both see the same page, instance id and component; the property,
 * style and field-tracker adapters are created without it.
 */
internal fun createTemplateRenderKotlinElementHostBindings(
    owner: UniDynamicSharedDataComponent
): ITemplateRenderKotlinElementHostBindings {
    val context = TemplateRenderOwnerContext(
        page = owner.get_page(),
        rawInstanceId = owner._vueId,
        component = owner
    )
    return TemplateRenderKotlinElementHostBindings(
        helperAdapter = AndroidTemplateRenderKotlinElementHelperHostAdapter(context),
        factoryAdapter = AndroidTemplateRenderKotlinElementFactoryHostAdapter(context),
        propertyAdapter = AndroidTemplateRenderKotlinElementPropertyHostAdapter(),
        styleAdapter = AndroidTemplateRenderKotlinElementStyleHostAdapter(),
        sharedDataFieldTracker = AndroidTemplateRenderElementSharedDataFieldTracker()
    )
}

/**
 * Native-view counterpart of the element bindings. It has the same wiring, with one shared context
 * for the helper and factory adapters and native-view flavoured property, style and tracker
 * adapters.
 */
internal fun createTemplateRenderNativeViewHostBindings(
    owner: UniDynamicSharedDataComponent
): ITemplateRenderNativeViewHostBindings {
    val context = TemplateRenderOwnerContext(
        page = owner.get_page(),
        rawInstanceId = owner._vueId,
        component = owner
    )
    return TemplateRenderNativeViewHostBindings(
        helperAdapter = AndroidTemplateRenderNativeViewHelperHostAdapter(context),
        factoryAdapter = AndroidTemplateRenderNativeViewFactoryHostAdapter(context),
        propertyAdapter = AndroidTemplateRenderNativeViewPropertyHostAdapter(),
        styleAdapter = AndroidTemplateRenderNativeViewStyleHostAdapter(),
        sharedDataFieldTracker = AndroidTemplateRenderNativeViewSharedDataFieldTracker()
    )
}

/**
 * Page-owned variant of the text-layout bindings: the page is itself the owner, so the context's
 * component is null and only the page and its _vueId identify the instance.
 */
internal fun UniDynamicSharedDataPage.createTemplateRenderTextLayoutHostBindings(): ITemplateRenderTextLayoutHostBindings {
    val owner = this
    val context = TemplateRenderOwnerContext(
        page = owner.get_page(),
        rawInstanceId = owner._vueId,
        component = null
    )
    return TemplateRenderTextLayoutHostBindings(
        factoryAdapter = AndroidTemplateRenderTextLayoutFactoryHostAdapter(context),
        propertyAdapter = AndroidTemplateRenderTextLayoutPropertyHostAdapter(),
        styleAdapter = AndroidTemplateRenderTextLayoutStyleHostAdapter()
    )
}

/**
 * Page-owned element bindings, wired like the component form except that the context carries no
 * component.
 */
internal fun UniDynamicSharedDataPage.createTemplateRenderKotlinElementHostBindings(): ITemplateRenderKotlinElementHostBindings {
    val owner = this
    val context = TemplateRenderOwnerContext(
        page = owner.get_page(),
        rawInstanceId = owner._vueId,
        component = null
    )
    return TemplateRenderKotlinElementHostBindings(
        helperAdapter = AndroidTemplateRenderKotlinElementHelperHostAdapter(context),
        factoryAdapter = AndroidTemplateRenderKotlinElementFactoryHostAdapter(context),
        propertyAdapter = AndroidTemplateRenderKotlinElementPropertyHostAdapter(),
        styleAdapter = AndroidTemplateRenderKotlinElementStyleHostAdapter(),
        sharedDataFieldTracker = AndroidTemplateRenderElementSharedDataFieldTracker()
    )
}

/**
 * Page-owned native-view bindings, wired like the component form except that the context carries
 * no component.
 */
internal fun UniDynamicSharedDataPage.createTemplateRenderNativeViewHostBindings(): ITemplateRenderNativeViewHostBindings {
    val owner = this
    val context = TemplateRenderOwnerContext(
        page = owner.get_page(),
        rawInstanceId = owner._vueId,
        component = null
    )
    return TemplateRenderNativeViewHostBindings(
        helperAdapter = AndroidTemplateRenderNativeViewHelperHostAdapter(context),
        factoryAdapter = AndroidTemplateRenderNativeViewFactoryHostAdapter(context),
        propertyAdapter = AndroidTemplateRenderNativeViewPropertyHostAdapter(),
        styleAdapter = AndroidTemplateRenderNativeViewStyleHostAdapter(),
        sharedDataFieldTracker = AndroidTemplateRenderNativeViewSharedDataFieldTracker()
    )
}

/**
 * Reduces a rendered value to one element. Elements pass through, fragments recurse into their
 * nodes, and anything else is first normalized into an element block and then asked for its root
 * element.
 */
internal fun resolveElement(value: Any?): UniElement? {
    return when (value) {
        null -> null
        is UniElement -> value
        is VaporFragment<*> -> resolveElement(value.nodes)
        else -> VueElement.getRootElement(normalizeTemplateRenderElementBlock(value)!!)
    }
}

/**
 * Reduces a rendered value to one native view. Component instances and fragments are followed into
 * their block or nodes, a block vector yields a view only when exactly one child resolves, and
 * unrecognized values give null instead of failing.
 */
internal fun resolveNativeView(value: Any?): UniNativeBaseView? {
    return when (value) {
        null -> null
        is UniNativeBaseView -> value
        is VueNativeViewVaporComponentInstance -> {
            // A component instance that has not rendered yet gets an empty shared block vector
            // assigned here, so resolving mutates the instance, and the recursion then finds no
            // view and returns null.
            if (value.block == null) {
                value.block = createNativeViewSharedBlockVector()
            }
            resolveNativeView(value.block)
        }

        is VueNativeViewDynamicFragment -> resolveNativeView(value.nodes)
        is VaporFragment<*> -> resolveNativeView(value.nodes)
        is BlockVector<*> -> {
            // Only a block holding exactly one native view resolves to it.
            var result: UniNativeBaseView? = null
            // Children that resolve to null are skipped, so [null, view] resolves to that view,
            // while an empty vector or one with no resolvable child yields null.
            var index = 0
            val childCount = value.children.length.toInt()
            while (index < childCount) {
                val childView = resolveNativeView(value.children[index])
                if (childView == null) {
                    index += 1
                    continue
                }
                // A second resolvable child makes the block ambiguous: [viewA, viewB] returns null
                // at once, without looking at the remaining children.
                if (result != null) {
                    return null
                }
                result = childView
                index += 1
            }
            result
        }

        else -> null
    }
}

/**
 * Always returns a function. A null handle gives a provider that yields null, while a present
 * handle is re-invoked on every call, so the props reflect the block's current output rather than
 * a snapshot.
 */
internal fun createSlotPropsProvider(handle: TemplateRenderBlockHandle?): () -> UniSharedData? {
    return if (handle == null) {
        { null }
    } else {
        {
            resolveSlotProps(handle)
        }
    }
}

// The slot-outlet props getter the vapor slot calls; a slot without a props block has none.
internal fun slotPropsProvider(handle: TemplateRenderBlockHandle?): (() -> UniSharedData)? {
    // Unlike createSlotPropsProvider, a missing handle gives no provider at all, and a present one
    // throws when its block yields null instead of passing null on.
    return handle?.let { propsBlock ->
        {
            resolveSlotProps(propsBlock)
                ?: error("Dynamic render data adapter expected slot props, the props block returned null.")
        }
    }
}

/**
 * A null block result passes through as null; any other non-UniSharedData result is treated as a
 * template error and throws.
 */
internal fun resolveSlotProps(handle: TemplateRenderBlockHandle): UniSharedData? {
    val value = invokeRenderBlock(handle) ?: return null
    return value as? UniSharedData
        ?: error(
            "Dynamic render data adapter expected slot props to be UniSharedData."
        )
}

/**
 * A null result means no target was given and passes through; a non-string value such as a number
 * throws.
 */
internal fun resolveTeleportTarget(handle: TemplateRenderBlockHandle): String? {
    val value = invokeRenderBlock(handle) ?: return null
    return value as? String
        ?: error(
            "Dynamic render data adapter expected a teleport target string."
        )
}

/**
 * There is no default here: a block that yields null fails in requireTeleportBoolean, so the
 * disabled handle should only exist when the prop was bound.
 */
internal fun resolveTeleportDisabled(handle: TemplateRenderBlockHandle): Boolean {
    return requireTeleportBoolean(invokeRenderBlock(handle), "disabled")
}

/**
 * Same rule as disabled: the defer block must yield a real Boolean, and null throws.
 */
internal fun resolveTeleportDefer(handle: TemplateRenderBlockHandle): Boolean {
    return requireTeleportBoolean(invokeRenderBlock(handle), "defer")
}

/**
 * With an empty argument list the call goes through the zero-argument entry invoke0, so the block
 * runs without any shared-data receiver.
 */
internal fun invokeRenderBlock(handle: TemplateRenderBlockHandle): Any? {
    val positionalArgs = emptyList<Any?>()
    return if (positionalArgs.isEmpty()) {
        handle.invoke0()
    } else {
        handle.invoke(positionalArgs)
    }
}

/**
 * Turns whatever a render block returned into an element block. Null becomes an empty shared block
 * vector, a one-item array unwraps to its normalized item, and any other array, including an empty
 * one, becomes a vector of normalized children. For example [a, [b, c]] becomes vector(a,
 * vector(b, c)), and [] becomes an empty vector.
 */
internal fun normalizeTemplateRenderElementBlock(value: Any?): Any? {
    return when (value) {
        null -> createElementSharedBlockVector()
        is UTSArray<*> -> {
            when (value.length.toInt()) {
                1 -> normalizeTemplateRenderElementBlock(value[0])
                else -> createElementSharedBlockVector(
                    *value.map { child -> normalizeTemplateRenderElementBlock(child) }.toTypedArray()
                )
            }
        }

        is List<*> -> {
            when (value.size) {
                1 -> normalizeTemplateRenderElementBlock(value[0])
                else -> createElementSharedBlockVector(
                    *value.map { child -> normalizeTemplateRenderElementBlock(child) }.toTypedArray()
                )
            }
        }

        is VueElementVaporComponentInstance -> {
            // Giving a not-yet-rendered component an empty block lets later root-element lookups
            // find a block; the same instance is returned, so the change is visible to every
            // holder.
            if (value.block == null) {
                value.block = createElementSharedBlockVector()
            }
            value
        }

        else -> {
            // Elements, fragments and other host values are already blocks and are returned
            // untouched.
            value
        }
    }
}

// Receiver forms of the two normalizers, as the shared-data owners and the element helper call them.
@JvmName("normalizeTemplateRenderElementBlockReceiver")
internal fun Any?.normalizeTemplateRenderElementBlock(): Any? = normalizeTemplateRenderElementBlock(this)

@JvmName("normalizeTemplateRenderNativeViewBlockReceiver")
internal fun Any?.normalizeTemplateRenderNativeViewBlock(): Any? = normalizeTemplateRenderNativeViewBlock(this)

/**
 * Native-view mirror of the element normalizer with the same cases: null becomes an empty vector,
 * single-item arrays unwrap and longer ones nest. Only the vector factory and the component type
 * differ, so the two must be kept in step.
 */
internal fun normalizeTemplateRenderNativeViewBlock(value: Any?): Any? {
    return when (value) {
        null -> createNativeViewSharedBlockVector()
        is UTSArray<*> -> {
            when (value.length.toInt()) {
                1 -> normalizeTemplateRenderNativeViewBlock(value[0])
                else -> createNativeViewSharedBlockVector(
                    *value.map { child -> normalizeTemplateRenderNativeViewBlock(child) }.toTypedArray()
                )
            }
        }

        is List<*> -> {
            when (value.size) {
                1 -> normalizeTemplateRenderNativeViewBlock(value[0])
                else -> createNativeViewSharedBlockVector(
                    *value.map { child -> normalizeTemplateRenderNativeViewBlock(child) }.toTypedArray()
                )
            }
        }

        is VueNativeViewVaporComponentInstance -> {
            // Same in-place block initialisation as for element components, so native-view
            // resolution of an unrendered component sees an empty block rather than null.
            if (value.block == null) {
                value.block = createNativeViewSharedBlockVector()
            }
            value
        }

        else -> {
            value
        }
    }
}

/**
 * The label only appears in the error message; null and non-Boolean values both throw.
 */
internal fun requireTeleportBoolean(
    value: Any?,
    label: String
): Boolean {
    return value as? Boolean
        ?: error(
            "Dynamic render data adapter expected a teleport $label boolean."
        )
}

/**
 * Absent teleport props stay null in the raw props, while present ones become lambdas that re-run
 * their block each time the teleport reads them, so bound values can change between reads.
 */
internal fun toTeleportRawProps(
    props: TemplateRenderTeleportProps
): TeleportRawProps {
    return TeleportRawProps(
        to = props.to?.let { handle: TemplateRenderBlockHandle ->
            {
                resolveTeleportTarget(handle) ?: "" // no target and an empty target both leave the teleport unresolved
            }
        },
        disabled = props.disabled?.let { handle: TemplateRenderBlockHandle ->
            {
                resolveTeleportDisabled(handle)
            }
        },
        defer = props.defer?.let { handle: TemplateRenderBlockHandle ->
            {
                resolveTeleportDefer(handle)
            }
        }
    )
}

/**
 * A missing render block is replaced by one that always renders an empty native-view block, so the
 * resulting single-slot vector always has a callable slot function.
 */
internal fun createNativeViewSlotVector(
    slotName: String,
    renderBlock: TemplateRenderBlockHandle?
): UTSArray<DynamicSlot<UniNativeBaseView>> {
    val sharedDataRenderer = renderBlock?.toNativeViewSharedDataRenderer()
        ?: createEmptyNativeViewSlotBlock().toNativeViewSharedDataRenderer()
    return createNativeViewDynamicSlotVector(
        createNativeViewDynamicSlot(
            name = slotName,
            fn = sharedDataRenderer
        )
    )
}

/**
 * Element counterpart that builds its one-slot array by hand as UTSArray<Any?>, since the element
 * slot factory's result is stored untyped.
 */
internal fun createElementSlotVector(
    slotName: String,
    renderBlock: TemplateRenderBlockHandle?
): UTSArray<Any?> {
    val sharedDataRenderer = renderBlock?.toElementSharedDataRenderer()
        ?: createEmptyElementSlotBlock().toElementSharedDataRenderer()
    return UTSArray<Any?>().apply {
        add(
            createElementDynamicSlot(
                name = slotName,
                fn = sharedDataRenderer
            )
        )
    }
}

/**
 * Runs the dynamic-slot block with no arguments and flattens whatever it returns, whether a single
 * source, nested arrays or for-slots, into one array of native-view slots.
 */
internal fun collectNativeViewSlots(
    renderBlock: TemplateRenderBlockHandle
): UTSArray<Any?> {
    return collectNativeViewDynamicSlotsToArray(invokeRenderBlock(renderBlock))
}

/**
 * Element counterpart: evaluates the block once per call and flattens the result into element
 * slots.
 */
internal fun collectElementSlots(
    renderBlock: TemplateRenderBlockHandle
): UTSArray<Any?> {
    return collectElementDynamicSlotsToArray(invokeRenderBlock(renderBlock))
}

/**
 * Returns null when there is neither a named nor a dynamic slot, so callers can tell that no slots
 * were given. Named slots map from name to renderer, and dynamic sources sit under "$" as lambdas
 * that recollect on each call. For example, a default slot and two dynamic sources give {default:
 * fn, $: [fn1, fn2]}.
 */
internal fun nativeViewSlotMap(slots: TemplateRenderRawSlots): io.dcloud.uts.Map<String, Any?>? {
    if (slots.namedSlots.isEmpty() && slots.dynamicSources.isEmpty()) {
        return null
    }
    return io.dcloud.uts.Map<String, Any?>().apply {
        // A later named slot with the same name overwrites the earlier entry, so the last
        // declaration wins.
        slots.namedSlots.forEach { slot ->
            put(slot.slotName, slot.renderBlock.toNativeViewSharedDataRenderer())
        }
        if (slots.dynamicSources.isNotEmpty()) {
            put(
                "$",
                UTSArray<Any?>().apply {
                    slots.dynamicSources.forEach { handle ->
                        add({ collectNativeViewSlots(handle) } as Any?)
                    }
                }
            )
        }
    }
}

/**
 * Receiver form of nativeViewSlotMap for element hosts, with the same null result, "$" key and
 * lazy collection, but using element renderers.
 */
internal fun TemplateRenderRawSlots.elementSlotMap(): io.dcloud.uts.Map<String, Any?>? {
    val slots = this
    if (slots.namedSlots.isEmpty() && slots.dynamicSources.isEmpty()) {
        return null
    }
    return io.dcloud.uts.Map<String, Any?>().apply {
        slots.namedSlots.forEach { slot ->
            put(slot.slotName, slot.renderBlock.toElementSharedDataRenderer())
        }
        if (slots.dynamicSources.isNotEmpty()) {
            put(
                "$",
                UTSArray<Any?>().apply {
                    slots.dynamicSources.forEach { handle ->
                        add({ collectElementSlots(handle) } as Any?)
                    }
                }
            )
        }
    }
}

/**
 * The returned renderer gets the slot's shared data on each invocation and defers to
 * nativeViewSharedDataBlock, so the choice between scoped and plain rendering happens per render,
 * not when the renderer is created.
 */
internal fun TemplateRenderBlockHandle.toNativeViewSharedDataRenderer(): (UniSharedData?) -> Any? {
    return { value ->
        nativeViewSharedDataBlock(value)
    }
}

internal fun TemplateRenderBlockHandle.toElementSharedDataRenderer(): (UniSharedData?) -> Any? {
    return { value ->
        elementSharedDataBlock(value)
    }
}

/**
 * Dynamic shared data is passed both as the single positional argument and as the receiver, and
 * the block's output is normalized into a native-view block.
 */
private fun TemplateRenderBlockHandle.nativeViewSharedDataBlock(value: UniSharedData?): Any? {
    if (value is IUniDynamicSharedData) {
        val renderedValue = invoke(
            positionalArgs = listOf(value),
            thisValue = value
        )
        return normalizeTemplateRenderNativeViewBlock(renderedValue)
    }

    // A block that needs scoped shared data cannot run without it, so a missing or non-dynamic
    // value renders an empty block instead of invoking it.
    if (usesScopedSharedData()) {
        return createNativeViewSharedBlockVector()
    }

    // A block that needs no scope is invoked with no arguments, and the shared data passed in is
    // ignored.
    return normalizeTemplateRenderNativeViewBlock(invokeRenderBlock(this))
}

/**
 * Element mirror of nativeViewSharedDataBlock with the same three cases: a dynamic receiver, an
 * empty block for an unsatisfied scoped block, or a plain no-argument invoke.
 */
private fun TemplateRenderBlockHandle.elementSharedDataBlock(value: UniSharedData?): Any? {
    if (value is IUniDynamicSharedData) {
        val renderedValue = invoke(
            positionalArgs = listOf(value),
            thisValue = value
        )
        return normalizeTemplateRenderElementBlock(renderedValue)
    }

    if (usesScopedSharedData()) {
        return createElementSharedBlockVector()
    }

    return normalizeTemplateRenderElementBlock(invokeRenderBlock(this))
}

// A handle that renders an empty element block however it is invoked.
private fun createEmptyElementSlotBlock(): TemplateRenderBlockHandle {
    return object : TemplateRenderBlockHandle {
        override fun invoke0(): Any? = createElementSharedBlockVector()

        override fun invoke(positionalArgs: List<Any?>): Any? = createElementSharedBlockVector()

        override fun invoke(positionalArgs: List<Any?>, thisValue: IUniDynamicSharedData): Any? =
            createElementSharedBlockVector()

        override fun invoke3(item: Any?, key: Any?, index: Any?): Any? = createElementSharedBlockVector()

        override fun invoke3(item: Any?, key: Any?, index: Any?, thisValue: IUniDynamicSharedData): Any? =
            createElementSharedBlockVector()
    }
}

// A handle that renders an empty native-view block however it is invoked.
private fun createEmptyNativeViewSlotBlock(): TemplateRenderBlockHandle {
    return object : TemplateRenderBlockHandle {
        override fun invoke0(): Any? = createNativeViewSharedBlockVector()

        override fun invoke(positionalArgs: List<Any?>): Any? = createNativeViewSharedBlockVector()

        override fun invoke(positionalArgs: List<Any?>, thisValue: IUniDynamicSharedData): Any? =
            createNativeViewSharedBlockVector()

        override fun invoke3(item: Any?, key: Any?, index: Any?): Any? = createNativeViewSharedBlockVector()

        override fun invoke3(item: Any?, key: Any?, index: Any?, thisValue: IUniDynamicSharedData): Any? =
            createNativeViewSharedBlockVector()
    }
}

/**
 * Each call collects into a fresh array, so results from separate collections never share storage.
 */
internal fun collectNativeViewDynamicSlotsToArray(
    value: Any?
): UTSArray<Any?> {
    val output = UTSArray<Any?>()
    collectNativeViewDynamicSlots(output, value)
    return output
}

/**
 * Recursively flattens a dynamic slot description into output. Nulls are skipped, a slot source
 * adds one slot unless the factory returns null, and for-slots add each non-null slot they build.
 * Vector sources unwrap, arrays and lists recurse, and any other value throws. For example [src1,
 * VectorSource([src2, null])] yields [slot1, slot2].
 */
private fun collectNativeViewDynamicSlots(
    output: UTSArray<Any?>,
    value: Any?
) {
    when (value) {
        null -> return
        is TemplateRenderDynamicSlotSource -> {
            val slot = createNativeViewDynamicSlot(
                name = value.slotName,
                fn = value.renderBlock.toNativeViewSharedDataRenderer()
            ) ?: return
            output.add(slot)
        }

        is TemplateRenderForSlotsSource -> {
            buildNativeViewForSlots(value)?.forEach { slot ->
                if (slot != null) {
                    output.add(slot)
                }
            }
        }

        is TemplateRenderDynamicSlotVectorSource -> {
            collectNativeViewDynamicSlots(output, value.value)
        }

        is UTSArray<*> -> {
            value.forEach { item ->
                collectNativeViewDynamicSlots(output, item)
            }
        }

        is List<*> -> {
            value.forEach { item ->
                collectNativeViewDynamicSlots(output, item)
            }
        }

        else -> {
            error(
                "Dynamic render data adapter expected a native-view dynamic slot vector."
            )
        }
    }
}

/**
 * Expands a for-slots source. For each item the factory supplies, the block is called with item,
 * key and index, with dynamic shared-data items also passed as the receiver, and it must return a
 * slot source whose name and block become that item's slot.
 */
private fun buildNativeViewForSlots(
    value: TemplateRenderForSlotsSource
): UTSArray<DynamicSlot<UniNativeBaseView>>? {
    return createNativeViewForSlots(
        rawSource = value.source,
        getSlot = { iterableValue, key, index ->
            val renderBlock = value.renderBlock
            val renderedFields = if (iterableValue is IUniDynamicSharedData) {
                renderBlock.invoke3(iterableValue, key, index, iterableValue)
            } else {
                renderBlock.invoke3(iterableValue, key, index)
            }.let { nonNullRenderedFields ->
                nonNullRenderedFields as? TemplateRenderDynamicSlotSource
                    ?: error(
                        "Dynamic render data adapter expected a native-view dynamic slot source."
                    )
            }
            createNativeViewDynamicSlot(
                name = renderedFields.slotName,
                fn = renderedFields.renderBlock.toNativeViewSharedDataRenderer()
            )
        }
    )
}

internal fun collectElementDynamicSlotsToArray(
    value: Any?
): UTSArray<Any?> {
    val output = UTSArray<Any?>()
    collectElementDynamicSlots(output, value)
    return output
}

/**
 * Element mirror of collectNativeViewDynamicSlots, with the same skip, unwrap, recurse and fail
 * rules.
 */
private fun collectElementDynamicSlots(
    output: UTSArray<Any?>,
    value: Any?
) {
    when (value) {
        null -> return
        is TemplateRenderDynamicSlotSource -> {
            val slot = createElementDynamicSlot(
                name = value.slotName,
                fn = value.renderBlock.toElementSharedDataRenderer()
            ) ?: return
            output.add(slot)
        }

        is TemplateRenderForSlotsSource -> {
            buildElementForSlots(value)?.forEach { slot ->
                if (slot != null) {
                    output.add(slot)
                }
            }
        }

        is TemplateRenderDynamicSlotVectorSource -> {
            collectElementDynamicSlots(output, value.value)
        }

        is UTSArray<*> -> {
            value.forEach { item ->
                collectElementDynamicSlots(output, item)
            }
        }

        is List<*> -> {
            value.forEach { item ->
                collectElementDynamicSlots(output, item)
            }
        }

        else -> {
            error(
                "Dynamic render data adapter expected an element dynamic slot vector."
            )
        }
    }
}

/**
 * Appends one slot source to a container and returns the container to use from then on. UTSArray
 * and mutable lists are changed in place, read-only lists are copied, and a vector source is
 * rebuilt around the appended value. Null becomes [slotSource], and a lone value v becomes [v,
 * slotSource].
 */
private fun appendDynamicSlotSource(
    value: Any?,
    slotSource: TemplateRenderDynamicSlotSource
): Any {
    return when (value) {
        null -> {
            UTSArray<Any?>().apply {
                add(slotSource)
            }
        }

        is TemplateRenderDynamicSlotVectorSource -> {
            TemplateRenderDynamicSlotVectorSource(
                value = appendDynamicSlotSource(value.value, slotSource)
            )
        }

        is UTSArray<*> -> {
            @Suppress("UNCHECKED_CAST")
            val output = value as UTSArray<Any?>
            output.add(slotSource)
            output
        }

        is MutableList<*> -> {
            @Suppress("UNCHECKED_CAST")
            val output = value as MutableList<Any?>
            output.add(slotSource)
            output
        }

        is List<*> -> {
            val output = value.toMutableList()
            output.add(slotSource)
            output
        }

        else -> {
            UTSArray<Any?>().apply {
                add(value)
                add(slotSource)
            }
        }
    }
}

/**
 * Adds a named slot to any supported slot container, and callers must keep the return value, since
 * list-like targets come back wrapped in a new vector source. A map gets the renderer set in
 * place, replacing any slot with that name, and an array gets a lazily built one-slot vector.
 */
internal fun addNativeViewSlot(
    target: Any?,
    slotName: String,
    renderableBlock: TemplateRenderBlockHandle?
): Any? {
    return when (target) {
        is io.dcloud.uts.Map<*, *> -> {
            @Suppress("UNCHECKED_CAST")
            val mutableMap = target as io.dcloud.uts.Map<String, Any?>
            val renderBlock = renderableBlock ?: createEmptyNativeViewSlotBlock()
            mutableMap[slotName] = renderBlock.toNativeViewSharedDataRenderer()
            mutableMap
        }

        is UTSArray<*> -> {
            @Suppress("UNCHECKED_CAST")
            val output = target as UTSArray<Any?>
            // A null block is passed through on purpose, because createNativeViewSlotVector
            // substitutes the empty block when the lambda runs.
            output.add({ createNativeViewSlotVector(slotName, renderableBlock) })
            output
        }

        is TemplateRenderDynamicSlotSource,
        is TemplateRenderForSlotsSource,
        is TemplateRenderDynamicSlotVectorSource,
        is List<*> -> {
            // Unwrapping an existing vector source keeps repeated additions flat. Adding to src1
            // gives VectorSource([src1, new]), and adding again appends to that same array instead
            // of nesting one vector inside another.
            val dynamicSlotContainer = when (target) {
                is TemplateRenderDynamicSlotVectorSource -> target.value
                else -> target
            }
            val renderBlock = renderableBlock ?: createEmptyNativeViewSlotBlock()
            TemplateRenderDynamicSlotVectorSource(
                value = appendDynamicSlotSource(
                    value = dynamicSlotContainer,
                    slotSource = TemplateRenderDynamicSlotSource(
                        slotName = slotName,
                        renderBlock = renderBlock
                    )
                )
            )
        }

        else -> {
            error(
                "Dynamic render data adapter expected a slot container when creating a native-view slot."
            )
        }
    }
}

/**
 * Element mirror of addNativeViewSlot, with the same container cases, in-place mutation for maps
 * and arrays, and wrapping of list-like targets in a new vector source.
 */
internal fun addElementSlot(
    target: Any?,
    slotName: String,
    renderableBlock: TemplateRenderBlockHandle?
): Any? {
    return when (target) {
        is io.dcloud.uts.Map<*, *> -> {
            @Suppress("UNCHECKED_CAST")
            val mutableMap = target as io.dcloud.uts.Map<String, Any?>
            val renderBlock = renderableBlock ?: createEmptyElementSlotBlock()
            mutableMap[slotName] = renderBlock.toElementSharedDataRenderer()
            mutableMap
        }

        is UTSArray<*> -> {
            @Suppress("UNCHECKED_CAST")
            val output = target as UTSArray<Any?>
            output.add({ createElementSlotVector(slotName, renderableBlock) })
            output
        }

        is TemplateRenderDynamicSlotSource,
        is TemplateRenderForSlotsSource,
        is TemplateRenderDynamicSlotVectorSource,
        is List<*> -> {
            val dynamicSlotContainer = when (target) {
                is TemplateRenderDynamicSlotVectorSource -> target.value
                else -> target
            }
            val renderBlock = renderableBlock ?: createEmptyElementSlotBlock()
            TemplateRenderDynamicSlotVectorSource(
                value = appendDynamicSlotSource(
                    value = dynamicSlotContainer,
                    slotSource = TemplateRenderDynamicSlotSource(
                        slotName = slotName,
                        renderBlock = renderBlock
                    )
                )
            )
        }

        else -> {
            error(
                "Dynamic render data adapter expected a slot container when creating a kotlin-element slot."
            )
        }
    }
}

/**
 * Element version of buildNativeViewForSlots: the per-item block must return a slot source,
 * otherwise building the item's slot throws.
 */
private fun buildElementForSlots(
    value: TemplateRenderForSlotsSource
): UTSArray<DynamicSlot<UniElement>>? {
    return createElementForSlots(
        rawSource = value.source,
        getSlot = { iterableValue, key, index ->
            val renderBlock = value.renderBlock
            val renderedFields = if (iterableValue is IUniDynamicSharedData) {
                renderBlock.invoke3(iterableValue, key, index, iterableValue)
            } else {
                renderBlock.invoke3(iterableValue, key, index)
            }.let { nonNullRenderedFields ->
                nonNullRenderedFields as? TemplateRenderDynamicSlotSource
                    ?: error(
                        "Dynamic render data adapter expected an element dynamic slot source."
                    )
            }
            createElementDynamicSlot(
                name = renderedFields.slotName,
                fn = renderedFields.renderBlock.toElementSharedDataRenderer()
            )
        }
    )
}

/**
 * Each string-keyed entry is applied in the map's iteration order through setAnyAttribute; entries
 * with non-string keys are skipped without error, while a props value that is not a map fails.
 */
internal fun applyNativeViewDynamicProps(view: UniNativeBaseView, props: Any?) {
    if (props !is Map<*, *>) {
        error("Dynamic render data adapter expected a dynamic props object.")
    }
    for ((key, value) in props) {
        val name = key as? String ?: continue
        view.setAnyAttribute(name, value)
    }
}

// Wraps a handle so that every block it renders is normalized into an element block.
internal fun createElementVaporCtxBlockHandle(handle: TemplateRenderBlockHandle): TemplateRenderBlockHandle {
    // Delegation forwards the invoke3 overloads unchanged, so for-item renders are not normalized
    // by this wrapper; only invoke0 and the two invoke forms are.
    return object : TemplateRenderBlockHandle by handle {
        override fun invoke0(): Any? = normalizeTemplateRenderElementBlock(handle.invoke0())

        override fun invoke(positionalArgs: List<Any?>): Any? =
            normalizeTemplateRenderElementBlock(handle.invoke(positionalArgs))

        override fun invoke(positionalArgs: List<Any?>, thisValue: IUniDynamicSharedData): Any? =
            normalizeTemplateRenderElementBlock(handle.invoke(positionalArgs, thisValue))
    }
}

// Wraps a handle so that every block it renders is normalized into a native-view block.
internal fun createNativeViewVaporCtxBlockHandle(handle: TemplateRenderBlockHandle): TemplateRenderBlockHandle {
    // As with the element wrapper, the invoke3 overloads pass straight through to the wrapped
    // handle without native-view normalization.
    return object : TemplateRenderBlockHandle by handle {
        override fun invoke0(): Any? = normalizeTemplateRenderNativeViewBlock(handle.invoke0())

        override fun invoke(positionalArgs: List<Any?>): Any? =
            normalizeTemplateRenderNativeViewBlock(handle.invoke(positionalArgs))

        override fun invoke(positionalArgs: List<Any?>, thisValue: IUniDynamicSharedData): Any? =
            normalizeTemplateRenderNativeViewBlock(handle.invoke(positionalArgs, thisValue))
    }
}

/**
 * Uses the same receiver rule as the for-slot builders: a dynamic shared-data item is also passed
 * as the receiver, and any other item is passed only as an argument.
 */
internal fun invokeTemplateRenderForBlock(
    handle: TemplateRenderBlockHandle,
    item: Any?,
    key: Any?,
    index: Any?
): Any? {
    if (item is IUniDynamicSharedData) {
        return handle.invoke3(item, key, index, item)
    }
    return handle.invoke3(item, key, index)
}

/**
 * Accepts exactly the target types that addNativeViewSlot and addElementSlot handle, so checking
 * here first avoids their container error.
 */
internal fun isTemplateRenderSlotContainer(value: Any?): Boolean {
    return value is io.dcloud.uts.Map<*, *> ||
        value is UTSArray<*> ||
        value is TemplateRenderDynamicSlotSource ||
        value is TemplateRenderForSlotsSource ||
        value is TemplateRenderDynamicSlotVectorSource ||
        value is List<*>
}

/**
 * Only declarations without a custom property name are applied; custom-property payloads are
 * skipped here. Each value is materialized through the shared-data style host factory and then
 * written by property id, in list order.
 */
internal fun UniElement.materializeElementExtStyle(
    declarations: List<DynamicStyleDeclarationPayload>
) {
    for (payload in declarations) {
        if (payload.customPropertyName == null) {
            updateStyle(
                payload.propertyId,
                materializeTemplateRenderStyleConstValue(
                    payload.value,
                    requireUniDynamicSharedDataStyleHostFactory()
                )
            )
        }
    }
}

// An anchor is either an element node or 0, which stands for "insert as first child".
internal fun Any?.normalizeElementInsertionAnchor(): Any? {
    return when (val anchor = this) {
        null -> null
        is UniElement -> anchor
        is Number -> {
            // The check truncates with toInt, so 0.5 counts as the sentinel as well and is
            // returned as the Int 0, while 1 or -2 throws.
            if (anchor.toInt() != 0) {
                error("Dynamic render data adapter expected an element insertion anchor node or the first-child sentinel.")
            }
            0
        }

        else -> {
            error("Dynamic render data adapter expected an element insertion anchor node or the first-child sentinel.")
        }
    }
}

/**
 * Null passes through as "no component" and shared-data components are returned as they are. A
 * string is allowed only when allowStringComponent is true, and every other value throws.
 */
internal fun requireElementComponent(value: Any?, allowStringComponent: Boolean): Any? {
    if (value == null) {
        return null
    }
    if (value is UniSharedDataComponent) {
        return value
    }
    if (value !is String || !allowStringComponent) {
        error("Dynamic render data adapter expected a component shared-data instance.")
    }
    return value
}

/**
 * Goes through resolveElement, so fragments, lists and component instances are accepted as long as
 * they reduce to one element.
 */
internal fun requireElementNode(value: Any?): UniElement {
    return resolveElement(value)
        ?: error("Dynamic render data adapter expected an element node.")
}

/**
 * UniText nodes are returned directly without resolution; any other value must resolve to an
 * element or the call throws.
 */
internal fun Any?.requireElementTextTarget(): Any {
    if (this is UniText) {
        return this
    }
    return resolveElement(this)
        ?: error("Dynamic render data adapter expected an element text target.")
}

/**
 * Only null is rejected; the caller supplies the message so that each update site reports its own
 * key.
 */
internal fun requireHostUpdateKey(value: Any?, message: String): Any {
    return value ?: error(message)
}

internal fun requireNativeNode(value: Any?): UniNativeBaseView {
    return resolveNativeView(value)
        ?: error("Dynamic render data adapter expected a native-view node.")
}

/**
 * Only a boxed Int is accepted, so a Long or Double count such as 3L or 3.0 fails with the
 * caller's message.
 */
internal fun requireStaticForSource(value: Any?, message: String): Int {
    return value as? Int ?: error(message)
}

/**
 * Does not resolve fragments or blocks: the value must already be a text-layout node.
 */
internal fun Any?.requireTextLayoutNode(): UniTextLayout {
    return this as? UniTextLayout
        ?: error("Dynamic render data adapter expected a text-layout node.")
}

internal fun Any?.toDisplayText(): String {
    return toDisplayString(this)
}

internal fun unitValue(value: Float, unit: Int): UniCSSUnitValue {
    return UniCSSUnitValue(value, unit)
}

// Copies the items of a UTSArray or List into a typed UTSArray; anything else fails with the message.
private inline fun <reified T> requireTypedUtsArray(value: Any?, message: String): UTSArray<T> {
    val output = UTSArray<T>()
    // Every item is cast to T, and an item that does not fit, or is null, throws. For Int, [1, 2]
    // copies fine but [1, "a"] fails at "a"; the input is never modified, since items go into a
    // new array.
    val append: (Any?) -> Unit = { item ->
        output.add(item as? T ?: error(message))
    }
    when (value) {
        is UTSArray<*> -> {
            for (item in value) {
                append(item)
            }
        }

        is List<*> -> {
            for (item in value) {
                append(item)
            }
        }

        else -> error(message)
    }
    return output
}

/**
 * Null means no transform and passes through as null; any other value must be an array or list of
 * transform functions.
 */
internal fun normalizeNativeTransform(value: Any?): UTSArray<UniCSSTransformFunction>? {
    if (value == null) {
        return null
    }
    return requireTypedUtsArray<UniCSSTransformFunction>(
        value,
        "Dynamic render data adapter expected a transform function list."
    )
}

/**
 * Null passes through; otherwise each entry must be an Int property id.
 */
internal fun normalizeNativeTransitionProperties(value: Any?): UTSArray<Int>? {
    if (value == null) {
        return null
    }
    return requireTypedUtsArray<Int>(
        value,
        "Dynamic render data adapter expected a transition-property list."
    )
}

/**
 * Unlike the two normalizers above, null is not allowed here and fails with the list message.
 */
internal fun requireNativeTransitionTimingFunctions(value: Any?): UTSArray<UniCSSTransitionTimingFunction> {
    return requireTypedUtsArray<UniCSSTransitionTimingFunction>(
        value,
        "Dynamic render data adapter expected a transition-timing-function list."
    )
}

// Only the direction codes 0 to 3 are supported; they map to themselves.
internal fun toNativeScrollViewDirection(direction: Int): Int {
    return when (direction) {
        0 -> 0
        1 -> 1
        2 -> 2
        3 -> 3
        else -> error(
            "Dynamic render data adapter received unsupported native-view scroll-view direction: $direction"
        )
    }
}
