/*
 * Adapts template render calls to the page's element-level Vue runtime functions by turning
 * TemplateRenderBlockHandle values into the lambdas those functions expect. Node arguments arrive
 * as Any? and are resolved, mostly through requireElementNode, before the matching
 * io.dcloud.uniappxv.vue function is called. Components, slots, conditionals, fragments and
 * teleports are built against owner.page. Each v-for variant renders items through
 * invokeTemplateRenderForBlock and normalizes the result, and recycled loops also derive string
 * keys and types. Slot-source methods only package their arguments. A private companion holds the
 * small adapters between runtime lambda signatures and block handles.
 */
package io.dcloud.uniappxv.vue.dynamic_adapter

import io.dcloud.uniappxv.shareddata.UniSharedData
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.vue.createElementSharedBlockVector
import io.dcloud.uniappxv.vue.dynamic.DynamicStyleDeclarationPayload
import io.dcloud.uniappxv.vue.dynamic.ITemplateRenderKotlinElementFactoryResultHostAdapter
import io.dcloud.uniappxv.vue.dynamic.ITemplateRenderKotlinElementHelperHostAdapter
import io.dcloud.uniappxv.vue.dynamic.TemplateRenderBlockHandle
import io.dcloud.uniappxv.vue.dynamic.TemplateRenderComponentSource
import io.dcloud.uniappxv.vue.dynamic.TemplateRenderDynamicComponentSource
import io.dcloud.uniappxv.vue.dynamic.TemplateRenderDynamicSlotSource
import io.dcloud.uniappxv.vue.dynamic.TemplateRenderDynamicSlotVectorSource
import io.dcloud.uniappxv.vue.dynamic.TemplateRenderForSlotsSource
import io.dcloud.uniappxv.vue.dynamic.TemplateRenderTeleportProps
import io.dcloud.uniappxv.vue.vapor.ElementRecycleContext
import io.dcloud.uniappxv.vue.vapor.UniSharedDataRunThread

internal class AndroidTemplateRenderKotlinElementHelperHostAdapter(
    owner: TemplateRenderOwnerContext
) : BaseTemplateRenderElementHelperAdapter(owner),
    ITemplateRenderKotlinElementHelperHostAdapter,
    ITemplateRenderKotlinElementFactoryResultHostAdapter {

    /**
     * Runs the block handle first, then hands its raw result to finalizeElementFactoryResult, so
     * the caller gets back the block itself rather than a resolved element.
     */
    override fun elementFactory(factory: TemplateRenderBlockHandle, root: Boolean): Any? {
        return finalizeElementFactoryResult(invokeRenderBlock(factory), root)
    }

    override fun finalizeElementFactoryResult(block: Any?, root: Boolean): Any? {
        // Only root results are resolved, so resolveElement is never called for non-root blocks. A
        // resolved element gets "$root" set to true in its ext map, and the block is returned
        // unchanged in every case.
        val element = if (root) resolveElement(block) else null
        element?.ext?.put("\$root", true)
        return block
    }

    override fun setElementText(node: Any?, value: Any?) {
        // Both arguments are converted here, so the runtime setter receives a text target and
        // display text rather than raw Any? values.
        io.dcloud.uniappxv.vue.setElementText(node.requireElementTextTarget(), value.toDisplayText())
    }

    override fun setElementInsertionState(node: Any?, anchor: Any?) {
        // The anchor is passed through normalizeElementInsertionAnchor before use, while the node
        // must resolve to an element node.
        io.dcloud.uniappxv.vue.setElementInsertionState(requireElementNode(node), anchor.normalizeElementInsertionAnchor())
    }

    override fun setElementExtStyle(node: Any?, value: List<DynamicStyleDeclarationPayload>) {
        // The whole payload list is handed to materializeElementExtStyle on the resolved node.
        requireElementNode(node).materializeElementExtStyle(value)
    }

    /**
     * These navigation helpers only resolve the node and delegate, and index is forwarded
     * unchanged.
     */
    override fun nthChildElement(node: Any?, index: Int): Any? =
        io.dcloud.uniappxv.vue.nthChildElement(requireElementNode(node), index)

    override fun nextElement(node: Any?): Any? = io.dcloud.uniappxv.vue.nextElement(requireElementNode(node))

    override fun childElement(node: Any?): Any? = io.dcloud.uniappxv.vue.childElement(requireElementNode(node))

    override fun createElementSlot(
        node: Any?,
        slotName: String,
        getSlotPropsBlock: TemplateRenderBlockHandle?,
        fallbackBlock: TemplateRenderBlockHandle?,
    ): Any? {
        // Without a fallback block the slot falls back to an empty shared block vector.
        val fallback = fallbackBlock?.toElementSharedDataRenderer() ?: { _: UniSharedData? -> createElementSharedBlockVector() }
        // This check comes before the container shortcut, so a slot container given a
        // getSlotPropsBlock raises an error instead of falling through to a standalone slot.
        if (getSlotPropsBlock != null && isTemplateRenderSlotContainer(node)) {
            error("Dynamic render data adapter element slot containers do not support getSlotProps.")
        }
        // A non-null container without a props block registers the slot through addElementSlot
        // with the raw fallbackBlock, so the empty-vector default built above is not used on this
        // path.
        if (node != null && getSlotPropsBlock == null && isTemplateRenderSlotContainer(node)) {
            return addElementSlot(node, slotName, fallbackBlock)
        }
        // Any other case, including a null node, creates a standalone slot on the owner page. The
        // node is not passed on, and a null getSlotPropsBlock still goes through
        // slotPropsProvider.
        return io.dcloud.uniappxv.vue.createElementSlot(owner.page, slotName, slotPropsProvider(getSlotPropsBlock), fallback)
    }

    override fun createElementComponent(source: TemplateRenderComponentSource): Any? {
        // The component is passed on only when it is a UniSharedDataComponent, and null is passed
        // otherwise. Here requireElementComponent is asked with false, where the fallback variant
        // below uses true.
        val component = requireElementComponent(source.component, false)
        return io.dcloud.uniappxv.vue.createElementComponent(
            component as? UniSharedDataComponent,
            null,
            source.rawSlots.elementSlotMap(),
            source.isSingleRoot,
        ).normalizeTemplateRenderElementBlock()
    }

    override fun createElementComponentWithFallback(source: TemplateRenderComponentSource): Any? {
        // Unlike createElementComponent, this passes owner.page and the required component without
        // a cast.
        return io.dcloud.uniappxv.vue.createElementComponentWithFallback(
            owner.page,
            requireElementComponent(source.component, true),
            null,
            source.rawSlots.elementSlotMap(),
            source.isSingleRoot,
        ).normalizeTemplateRenderElementBlock()
    }

    override fun createElementDynamicComponent(source: TemplateRenderDynamicComponentSource): Any? {
        // The component comes as a supplier built from the source rather than a resolved value,
        // and source.once is forwarded. Unlike the other component builders, this result is not
        // normalized.
        return io.dcloud.uniappxv.vue.createElementDynamicComponent(
            owner.page,
            componentSupplier(source),
            null,
            source.rawSlots.elementSlotMap(),
            source.isSingleRoot,
            source.once,
        )
    }

    override fun createElementFor(
        source: Any?,
        renderBlock: TemplateRenderBlockHandle,
        keyBlock: TemplateRenderBlockHandle?,
    ): Any? {
        // The source is captured in a lambda that returns the same reference on every call. Item
        // renders are normalized, but keys from keyBlock are passed through raw, and a null
        // keyBlock passes no key function. The trailing 0 fills the last argument, where the
        // recycle variant passes its flags.
        return io.dcloud.uniappxv.vue.createElementFor(
            owner.page,
            { source.identity() },
            { item, index, collection ->
                renderNormalizedBlock(renderBlock, item, index, collection)
            },
            keyBlock?.let {
                { item: Any?, index: Any?, collection: Number? ->
                    invokeForBlock(it, item, index, collection)
                }
            },
            0,
        )
    }

    override fun createElementRecycleFor(
        recycleContext: Any?,
        source: Any?,
        renderBlock: TemplateRenderBlockHandle,
        keyBlock: TemplateRenderBlockHandle?,
        typeBlock: TemplateRenderBlockHandle?,
        flags: Int,
    ): Any? {
        // The recycle context is forwarded only when it is an ElementRecycleContext, and null is
        // passed otherwise. Keys and types are always strings. When keyBlock or typeBlock is null,
        // renderBlock runs again and its result becomes display text. For example, with typeBlock
        // null, each item's type is the display text of its rendered block.
        return io.dcloud.uniappxv.vue.createElementRecycleFor(
            owner.page,
            recycleContext as? ElementRecycleContext,
            { source.identityValue() },
            { item, index, collection ->
                renderNormalizedForBlock(renderBlock, item, index, collection)
            },
            { item, index, collection ->
                invokeDisplayBlockOrFallback(keyBlock, renderBlock, item, index, collection)
            },
            { item, index, collection ->
                invokeDisplayBlock(typeBlock, renderBlock, item, index, collection)
            },
            flags,
        )
    }

    override fun createElementStaticFor(
        source: Any?,
        renderBlock: TemplateRenderBlockHandle,
    ): Any? {
        // The source must pass requireStaticForSource, which receives the error text for a
        // non-number source. No page or key function is passed, so static loops are unkeyed.
        return io.dcloud.uniappxv.vue.createElementStaticFor(
            requireStaticForSource(source,
                "Dynamic render data adapter expected an element static v-for source number."
            ),
            { item, index, collection ->
                renderNormalizedStaticBlock(renderBlock, item, index, collection)
            },
        )
    }

    override fun createElementForSlots(
        source: Any?,
        renderBlock: TemplateRenderBlockHandle,
    ): TemplateRenderForSlotsSource {
        // Nothing is rendered here; the source and block are only packaged in a
        // TemplateRenderForSlotsSource.
        return TemplateRenderForSlotsSource(source, renderBlock)
    }

    override fun createElementIf(
        conditionBlock: TemplateRenderBlockHandle,
        positiveBlock: TemplateRenderBlockHandle,
        negativeBlock: TemplateRenderBlockHandle?,
    ): Any? {
        // The condition lambda runs conditionBlock each time the runtime calls it. A null
        // negativeBlock passes null, so the false branch gets no renderer.
        return io.dcloud.uniappxv.vue.createElementIf(
            owner.page,
            { conditionBlock.resolveFactoryBlock() },
            positiveBlock.toElementSharedDataRenderer(),
            negativeBlock?.toElementSharedDataRenderer(),
        )
    }

    override fun createElementKeyedFragment(
        keyBlock: TemplateRenderBlockHandle,
        renderBlock: TemplateRenderBlockHandle,
    ): Any? {
        // The key lambda re-runs keyBlock on each call and validates the result through
        // requireFragmentKey.
        return io.dcloud.uniappxv.vue.createElementKeyedFragment(
            owner.page,
            { keyBlock.requireFragmentKey() },
            renderBlock.toElementSharedDataRenderer(),
        )
    }

    override fun createElementDynamicSlot(
        slotName: String,
        renderBlock: TemplateRenderBlockHandle,
    ): TemplateRenderDynamicSlotSource {
        return TemplateRenderDynamicSlotSource(
            slotName,
            renderBlock,
        )
    }

    override fun createElementDynamicSlotVector(value: Any?): TemplateRenderDynamicSlotVectorSource {
        return TemplateRenderDynamicSlotVectorSource(value)
    }

    override fun createElementTeleport(
        props: TemplateRenderTeleportProps,
        childrenBlock: TemplateRenderBlockHandle?,
    ): Any? {
        // Props are converted by toTeleportRawProps, and a null childrenBlock passes null
        // children.
        return io.dcloud.uniappxv.vue.createElementTeleport(
            owner.page,
            toTeleportRawProps(props),
            childrenBlock?.toElementSharedDataRenderer(),
        )
    }

    override fun createElementRecycleContext(): Any? = io.dcloud.uniappxv.vue.createElementRecycleContext()

    override fun renderElementEffect(callback: (Boolean) -> Any?, noLifecycle: Boolean) {
        // The callback is wrapped in a new lambda and always scheduled on
        // UniSharedDataRunThread.DOM, with noLifecycle forwarded.
        io.dcloud.uniappxv.vue.renderElementEffect(
            fn = { callback(it) },
            runThread = UniSharedDataRunThread.DOM,
            noLifecycle = noLifecycle,
        )
    }

    override fun toDisplayString(value: Any?): Any? = io.dcloud.uniappxv.vue.toDisplayString(value)

    override fun withElementVaporCtx(renderBlock: TemplateRenderBlockHandle): TemplateRenderBlockHandle {
        // Returns a new handle from createElementVaporCtxBlockHandle instead of running the block.
        return createElementVaporCtxBlockHandle(renderBlock)
    }

    private companion object {
        /**
         * Both identity helpers return their receiver unchanged, so the loop source lambdas yield
         * the captured source object itself.
         */
        fun Any?.identity(): Any? = this

        fun Any?.identityValue(): Any? = this

        /**
         * Returns the raw result of invokeRenderBlock, which createElementIf uses as the condition
         * value.
         */
        fun TemplateRenderBlockHandle.resolveFactoryBlock(): Any? = invokeRenderBlock(this)

        /**
         * This has the same body as renderNormalizedForBlock and renderNormalizedStaticBlock: run
         * the for-block with item, index and collection, then normalize the result.
         */
        fun renderNormalizedBlock(
            handle: TemplateRenderBlockHandle,
            item: Any?,
            index: Any?,
            collection: Number?,
        ): Any? = invokeTemplateRenderForBlock(handle, item, index, collection).normalizeTemplateRenderElementBlock()

        /**
         * Returns the for-block result without normalization, which createElementFor uses for raw
         * keys.
         */
        fun invokeForBlock(
            handle: TemplateRenderBlockHandle,
            item: Any?,
            index: Any?,
            collection: Number?,
        ): Any? = invokeTemplateRenderForBlock(handle, item, index, collection)

        fun renderNormalizedForBlock(
            handle: TemplateRenderBlockHandle,
            item: Any?,
            index: Any?,
            collection: Number?,
        ): Any? {
            return invokeTemplateRenderForBlock(handle, item, index, collection)
                .normalizeTemplateRenderElementBlock()
        }

        fun renderNormalizedStaticBlock(
            handle: TemplateRenderBlockHandle,
            item: Any?,
            index: Any?,
            collection: Number?,
        ): Any? {
            return invokeTemplateRenderForBlock(handle, item, index, collection)
                .normalizeTemplateRenderElementBlock()
        }

        /**
         * This has the same body as invokeDisplayBlockOrFallback: it runs the handle, or the
         * fallback when the handle is null, and converts the result to display text.
         */
        fun invokeDisplayBlock(
            handle: TemplateRenderBlockHandle?,
            fallback: TemplateRenderBlockHandle,
            item: Any?,
            index: Any?,
            collection: Number?,
        ): String {
            return invokeTemplateRenderForBlock(handle ?: fallback, item, index, collection).toDisplayText()
        }

        fun invokeDisplayBlockOrFallback(
            handle: TemplateRenderBlockHandle?,
            fallback: TemplateRenderBlockHandle,
            item: Any?,
            index: Any?,
            collection: Number?,
        ): String {
            return invokeTemplateRenderForBlock(handle ?: fallback, item, index, collection).toDisplayText()
        }

        /**
         * Runs the block and passes its result, together with an error message, to
         * requireHostUpdateKey, returning whatever that call returns.
         */
        fun TemplateRenderBlockHandle.requireFragmentKey(): Any? {
            return requireHostUpdateKey(invokeRenderBlock(this),
                "Dynamic render data adapter expected a keyed fragment key for kotlin-element rendering."
            )
        }
    }
}
