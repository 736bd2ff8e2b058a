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

private class AndroidTemplateRenderKotlinElementHelperHostAdapter(
    owner: TemplateRenderOwnerContext
) : BaseTemplateRenderElementHelperAdapter(owner),
    ITemplateRenderKotlinElementHelperHostAdapter,
    ITemplateRenderKotlinElementFactoryResultHostAdapter {

    override fun elementFactory(factory: TemplateRenderBlockHandle, root: Boolean): Any? {
        return finalizeElementFactoryResult(factory.invokeRenderBlock(), root)
    }

    override fun finalizeElementFactoryResult(block: Any?, root: Boolean): Any? {
        val element = if (root) block.resolveElement() else null
        element?.ext?.put("\$root", true)
        return block
    }

    override fun setElementText(node: Any?, value: Any?) {
        io.dcloud.uniappxv.vue.setElementText(node.requireElementTextTarget(), value.toDisplayText())
    }

    override fun setElementInsertionState(node: Any?, anchor: Any?) {
        io.dcloud.uniappxv.vue.setElementInsertionState(node.requireElementNode(), anchor.normalizeElementInsertionAnchor())
    }

    override fun setElementExtStyle(node: Any?, value: List<DynamicStyleDeclarationPayload>) {
        node.requireElementNode().materializeElementExtStyle(value)
    }

    override fun nthChildElement(node: Any?, index: Int): Any? =
        io.dcloud.uniappxv.vue.nthChildElement(node.requireElementNode(), index)

    override fun nextElement(node: Any?): Any? = io.dcloud.uniappxv.vue.nextElement(node.requireElementNode())

    override fun childElement(node: Any?): Any? = io.dcloud.uniappxv.vue.childElement(node.requireElementNode())

    override fun createElementSlot(
        node: Any?,
        slotName: String,
        getSlotPropsBlock: TemplateRenderBlockHandle?,
        fallbackBlock: TemplateRenderBlockHandle?,
    ): Any? {
        // Without a fallback block the slot falls back to an empty shared block vector.
        val fallback = fallbackBlock?.elementSharedDataRenderer() ?: { _: UniSharedData -> createElementSharedBlockVector() }
        if (getSlotPropsBlock != null && node.isTemplateRenderSlotContainer()) {
            error("Dynamic render data adapter element slot containers do not support getSlotProps.")
        }
        if (node != null && getSlotPropsBlock == null && node.isTemplateRenderSlotContainer()) {
            return addElementSlot(node, slotName, fallbackBlock)
        }
        return io.dcloud.uniappxv.vue.createElementSlot(owner.page, slotName, getSlotPropsBlock.slotPropsProvider(), fallback)
    }

    override fun createElementComponent(source: TemplateRenderComponentSource): Any? {
        val component = requireElementComponent(source.component, false)
        return io.dcloud.uniappxv.vue.createElementComponent(
            component as? UniSharedDataComponent,
            null,
            source.rawSlots.elementSlotMap(),
            source.isSingleRoot,
        ).normalizeTemplateRenderElementBlock()
    }

    override fun createElementComponentWithFallback(source: TemplateRenderComponentSource): Any? {
        return io.dcloud.uniappxv.vue.createElementComponentWithFallback(
            owner.page,
            requireElementComponent(source.component, true),
            null,
            source.rawSlots.elementSlotMap(),
            source.isSingleRoot,
        ).normalizeTemplateRenderElementBlock()
    }

    override fun createElementDynamicComponent(source: TemplateRenderDynamicComponentSource): Any? {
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
        return io.dcloud.uniappxv.vue.createElementFor(
            owner.page,
            { source.identity() },
            { item, index, collection ->
                renderNormalizedBlock(renderBlock, item, index, collection)
            },
            keyBlock?.let {
                { item: Any?, index: Any?, collection: Number ->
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
        return io.dcloud.uniappxv.vue.createElementStaticFor(
            source.requireStaticForSource(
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
        return TemplateRenderForSlotsSource(source, renderBlock)
    }

    override fun createElementIf(
        conditionBlock: TemplateRenderBlockHandle,
        positiveBlock: TemplateRenderBlockHandle,
        negativeBlock: TemplateRenderBlockHandle?,
    ): Any? {
        return io.dcloud.uniappxv.vue.createElementIf(
            owner.page,
            { conditionBlock.resolveFactoryBlock() },
            positiveBlock.elementSharedDataRenderer(),
            negativeBlock?.elementSharedDataRenderer(),
        )
    }

    override fun createElementKeyedFragment(
        keyBlock: TemplateRenderBlockHandle,
        renderBlock: TemplateRenderBlockHandle,
    ): Any? {
        return io.dcloud.uniappxv.vue.createElementKeyedFragment(
            owner.page,
            { keyBlock.requireFragmentKey() },
            renderBlock.elementSharedDataRenderer(),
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
        return io.dcloud.uniappxv.vue.createElementTeleport(
            owner.page,
            props.toTeleportRawProps(),
            childrenBlock?.elementSharedDataRenderer(),
        )
    }

    override fun createElementRecycleContext(): Any? = io.dcloud.uniappxv.vue.createElementRecycleContext()

    override fun renderElementEffect(callback: (Boolean) -> Any?, noLifecycle: Boolean) {
        io.dcloud.uniappxv.vue.renderElementEffect(
            callback = { callback(it) },
            dom = UniSharedDataRunThread.DOM,
            noLifecycle = noLifecycle,
        )
    }

    override fun toDisplayString(value: Any?): Any? = io.dcloud.uniappxv.vue.toDisplayString(value)

    override fun withElementVaporCtx(renderBlock: TemplateRenderBlockHandle): TemplateRenderBlockHandle {
        return renderBlock.createElementVaporCtxBlockHandle()
    }

    private companion object {
        fun Any?.identity(): Any? = this

        fun Any?.identityValue(): Any? = this

        fun TemplateRenderBlockHandle.resolveFactoryBlock(): Any? = invokeRenderBlock()

        fun renderNormalizedBlock(
            handle: TemplateRenderBlockHandle,
            item: Any?,
            index: Any?,
            collection: Number,
        ): Any? = invokeTemplateRenderForBlock(handle, item, index, collection).normalizeTemplateRenderElementBlock()

        fun invokeForBlock(
            handle: TemplateRenderBlockHandle,
            item: Any?,
            index: Any?,
            collection: Number,
        ): Any? = invokeTemplateRenderForBlock(handle, item, index, collection)

        fun renderNormalizedForBlock(
            handle: TemplateRenderBlockHandle,
            item: Any?,
            index: Any?,
            collection: Number,
        ): Any? {
            return invokeTemplateRenderForBlock(handle, item, index, collection)
                .normalizeTemplateRenderElementBlock()
        }

        fun renderNormalizedStaticBlock(
            handle: TemplateRenderBlockHandle,
            item: Any?,
            index: Any?,
            collection: Number,
        ): Any? {
            return invokeTemplateRenderForBlock(handle, item, index, collection)
                .normalizeTemplateRenderElementBlock()
        }

        fun invokeDisplayBlock(
            handle: TemplateRenderBlockHandle?,
            fallback: TemplateRenderBlockHandle,
            item: Any?,
            index: Any?,
            collection: Number,
        ): String {
            return invokeTemplateRenderForBlock(handle ?: fallback, item, index, collection).toDisplayText()
        }

        fun invokeDisplayBlockOrFallback(
            handle: TemplateRenderBlockHandle?,
            fallback: TemplateRenderBlockHandle,
            item: Any?,
            index: Any?,
            collection: Number,
        ): String {
            return invokeTemplateRenderForBlock(handle ?: fallback, item, index, collection).toDisplayText()
        }

        fun TemplateRenderBlockHandle.requireFragmentKey(): Any? {
            return invokeRenderBlock().requireHostUpdateKey(
                "Dynamic render data adapter expected a keyed fragment key for kotlin-element rendering."
            )
        }
    }
}
