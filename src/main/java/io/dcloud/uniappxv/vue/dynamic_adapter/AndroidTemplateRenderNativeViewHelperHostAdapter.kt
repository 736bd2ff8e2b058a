/*
 * Builds the native-view render tree for dynamic templates. It turns TemplateRenderBlockHandle
 * values into the callbacks expected by the helpers in io.dcloud.uniappxv.vue, passing owner.page
 * wherever a page is needed. Conditions, keys, sources and item renderers are handed over as
 * lambdas, so blocks run when the helper calls them rather than when the node is created.
 * Component and loop-item results are passed through normalizeTemplateRenderNativeViewBlock.
 * Dynamic slots, slot vectors and for-slots are only wrapped in source objects for later use.
 * Factory results go through finalizeNativeViewFactoryResult, which marks root views and replaces
 * a null result.
 */
package io.dcloud.uniappxv.vue.dynamic_adapter

import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.shareddata.UniSharedData
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.vue.*
import io.dcloud.uniappxv.vue.dynamic.ITemplateRenderNativeViewFactoryResultHostAdapter
import io.dcloud.uniappxv.vue.dynamic.ITemplateRenderNativeViewHelperHostAdapter
import io.dcloud.uniappxv.vue.dynamic.TemplateRenderBlockHandle
import io.dcloud.uniappxv.vue.dynamic.TemplateRenderComponentSource
import io.dcloud.uniappxv.vue.dynamic.TemplateRenderDynamicComponentSource
import io.dcloud.uniappxv.vue.dynamic.TemplateRenderDynamicSlotSource
import io.dcloud.uniappxv.vue.dynamic.TemplateRenderDynamicSlotVectorSource
import io.dcloud.uniappxv.vue.dynamic.TemplateRenderForSlotsSource
import io.dcloud.uniappxv.vue.dynamic.TemplateRenderTeleportProps
import io.dcloud.uniappxv.vue.vapor.NativeViewRecycleContext

/**
 * Implements both the helper interface and the factory-result interface, so nativeViewFactory can
 * finalize its own result directly.
 */
internal class AndroidTemplateRenderNativeViewHelperHostAdapter(
    val owner: TemplateRenderOwnerContext,
) : ITemplateRenderNativeViewHelperHostAdapter, ITemplateRenderNativeViewFactoryResultHostAdapter {
    override fun createNativeViewDynamicComponent(
        source: TemplateRenderDynamicComponentSource,
    ): Any? {
        // The component is resolved lazily through resolveSharedDataComponent, which runs
        // source.getter each time the helper invokes the lambda.
        return createNativeViewDynamicComponent(
            owner.page,
            { resolveSharedDataComponent(source) },
            null,
            nativeViewSlotMap(source.rawSlots),
            source.isSingleRoot,
            source.once,
        )
    }

    override fun createNativeViewDynamicSlot(
        slotName: String,
        renderBlock: TemplateRenderBlockHandle,
    ): TemplateRenderDynamicSlotSource {
        return TemplateRenderDynamicSlotSource(slotName, renderBlock)
    }

    override fun createNativeViewComponent(source: TemplateRenderComponentSource): Any? {
        // Called with false here and with true in the fallback variant. A component that is not a
        // UniSharedDataComponent reaches the helper as null.
        val component = requireElementComponent(source.component, false)
        return normalizeTemplateRenderNativeViewBlock(createNativeViewComponent(
            component as? UniSharedDataComponent,
            null,
            nativeViewSlotMap(source.rawSlots),
            source.isSingleRoot,
        ))
    }

    override fun createNativeViewComponentWithFallback(source: TemplateRenderComponentSource): Any? {
        // The fallback variant passes the required component without the UniSharedDataComponent
        // cast and adds owner.page.
        return normalizeTemplateRenderNativeViewBlock(
            createNativeViewComponentWithFallback(
                owner.page,
                requireElementComponent(source.component, true),
                null,
                nativeViewSlotMap(source.rawSlots),
                source.isSingleRoot,
            )
        )
    }

    override fun createNativeViewDynamicSlotVector(value: Any?): TemplateRenderDynamicSlotVectorSource {
        return TemplateRenderDynamicSlotVectorSource(value)
    }

    override fun createNativeViewStaticFor(
        source: Any?,
        renderBlock: TemplateRenderBlockHandle,
    ): Any? {
        // The package-qualified name selects the top-level helper rather than this class's member
        // of the same name.
        return io.dcloud.uniappxv.vue.createNativeViewStaticFor(
            requireStaticForSource(source, "Dynamic render data adapter expected a native-view static v-for source number."),
        ) { value, key, index ->
            renderNativeViewBlockForStaticFor(renderBlock, value, key, index)
        }
    }

    override fun createNativeViewIf(
        conditionBlock: TemplateRenderBlockHandle,
        positiveBlock: TemplateRenderBlockHandle,
        negativeBlock: TemplateRenderBlockHandle?,
    ): Any? {
        // The condition is wrapped in a lambda so the helper can evaluate it again on each update.
        // A missing negative block stays null.
        return createNativeViewIf(
            owner.page,
            { evaluateRenderBlock(conditionBlock) },
            positiveBlock.toNativeViewSharedDataRenderer(),
            negativeBlock?.toNativeViewSharedDataRenderer(),
        )
    }

    override fun createNativeViewKeyedFragment(
        keyBlock: TemplateRenderBlockHandle,
        renderBlock: TemplateRenderBlockHandle,
    ): Any? {
        // The key is re-read through requireKeyedFragmentKey each time the helper asks for it.
        return createNativeViewKeyedFragment(
            owner.page,
            { requireKeyedFragmentKey(keyBlock) },
            renderBlock.toNativeViewSharedDataRenderer(),
        )
    }

    override fun createNativeViewSlot(
        node: Any?,
        slotName: String,
        getSlotPropsBlock: TemplateRenderBlockHandle?,
        fallbackBlock: TemplateRenderBlockHandle?,
    ): Any? {
        // Without a fallback block an empty slot renders an empty shared block vector.
        val rerenderBlock = fallbackBlock?.toNativeViewSharedDataRenderer()
            ?: { _: UniSharedData? -> createNativeViewSharedBlockVector() }
        // getSlotProps cannot be combined with a slot container. A container node with a props
        // block throws. A container without one takes the addNativeViewSlot path. A null or
        // non-container node falls through to createNativeViewSlot.
        if (getSlotPropsBlock != null && isTemplateRenderSlotContainer(node)) {
            throw IllegalStateException("Dynamic render data adapter native-view slot containers do not support getSlotProps.")
        }
        if (node != null && getSlotPropsBlock == null && isTemplateRenderSlotContainer(node)) {
            // addNativeViewSlot gets the raw fallback block, not the rerenderBlock built above.
            return addNativeViewSlot(node, slotName, fallbackBlock)
        }
        // The package-qualified call avoids resolving to this override.
        return io.dcloud.uniappxv.vue.createNativeViewSlot(
            owner.page,
            slotName,
            slotPropsProvider(getSlotPropsBlock),
            rerenderBlock,
        )
    }

    override fun createNativeViewFor(
        source: Any?,
        renderBlock: TemplateRenderBlockHandle,
        keyBlock: TemplateRenderBlockHandle?,
    ): Any? {
        // The source is captured once, so the lambda returns the same object on every call. The
        // key callback exists only when keyBlock is given and is null otherwise.
        return createNativeViewFor(
            owner.page,
            { source },
            { value, key, index ->
                renderNativeViewBlockForRecycleOrFor(renderBlock, value, key, index)
            },
            if (keyBlock != null) {
                { value, keyValue, index ->
                    invokeTemplateRenderForBlock(keyBlock, value, keyValue, index)
                }
            } else {
                null
            },
            0,
        )
    }

    override fun createNativeViewForSlots(source: Any?, renderBlock: TemplateRenderBlockHandle): TemplateRenderForSlotsSource {
        return TemplateRenderForSlotsSource(source, renderBlock)
    }

    override fun createNativeViewRecycleFor(
        recycleContext: Any?,
        source: Any?,
        renderBlock: TemplateRenderBlockHandle,
        keyBlock: TemplateRenderBlockHandle?,
        typeBlock: TemplateRenderBlockHandle?,
        flags: Int,
    ): Any? {
        // A recycleContext that is not a NativeViewRecycleContext becomes null. The key and type
        // callbacks both fall back to renderBlock when their own block is null, and they convert
        // the result to display text. So without a keyBlock, each item's key is the text of its
        // rendered block.
        return createNativeViewRecycleFor(
            owner.page,
            recycleContext as? NativeViewRecycleContext,
            { source },
            { value, key, index ->
                renderNativeViewBlockForRecycle(renderBlock, value, key, index)
            },
            { value, key, index ->
                renderDisplayTextWithFallback(keyBlock, renderBlock, value, key, index)
            },
            { value, key, index ->
                renderDisplayText(typeBlock, renderBlock, value, key, index)
            },
            flags,
        )
    }

    override fun createNativeViewRecycleContext(): Any? {
        // Qualified so the top-level helper is called, not this override.
        return io.dcloud.uniappxv.vue.createNativeViewRecycleContext()
    }

    override fun createNativeViewTeleport(props: TemplateRenderTeleportProps, childrenBlock: TemplateRenderBlockHandle?): Any? {
        return createNativeViewTeleport(owner.page, toTeleportRawProps(props), childrenBlock?.toNativeViewSharedDataRenderer())
    }

    override fun renderNativeViewEffect(callback: Function1<in Boolean, Any?>, noLifecycle: Boolean) {
        // The callback is wrapped in a lambda, and noLifecycle is forwarded by name.
        io.dcloud.uniappxv.vue.renderNativeViewEffect({ callback(it) }, noLifecycle = noLifecycle)
    }

    override fun finalizeNativeViewFactoryResult(block: Any?, root: Boolean): Any? {
        // A view is resolved only for root results. If the block resolves to no view, nothing is
        // flagged.
        val view: UniNativeBaseView? = if (root) resolveNativeView(block) else null
        if (view != null) {
            // The flag is written into the view's ext map under the literal key $root; the
            // backslash only escapes the dollar sign in the string.
            view.ext().put("\$root", true)
        }
        // A null block is replaced by a new empty shared block vector, so a factory that renders
        // nothing still yields a value.
        return block ?: createNativeViewSharedBlockVector()
    }

    override fun nativeViewFactory(factory: TemplateRenderBlockHandle, root: Boolean): Any? {
        // The factory block is run first, and its result is finalized with the root flag.
        return finalizeNativeViewFactoryResult(invokeRenderBlock(factory), root)
    }

    override fun setNativeViewDynamicProps(node: Any?, value: Any?) {
        // The node must resolve through requireNativeNode before the props are applied.
        applyNativeViewDynamicProps(requireNativeNode(node), value)
    }

    override fun toDisplayString(value: Any?): Any? {
        return io.dcloud.uniappxv.vue.toDisplayString(value)
    }

    override fun withNativeViewVaporCtx(renderBlock: TemplateRenderBlockHandle): TemplateRenderBlockHandle {
        return createNativeViewVaporCtxBlockHandle(renderBlock)
    }

    private fun resolveSharedDataComponent(source: TemplateRenderDynamicComponentSource): UniSharedDataComponent? {
        // Runs the getter block each time it is called. A result that is not a
        // UniSharedDataComponent becomes null.
        return requireElementComponent(invokeRenderBlock(source.getter), false) as? UniSharedDataComponent
    }

    private fun evaluateRenderBlock(renderBlock: TemplateRenderBlockHandle): Any? {
        return invokeRenderBlock(renderBlock)
    }

    private fun renderNativeViewBlockForRecycleOrFor(
        renderBlock: TemplateRenderBlockHandle,
        value: Any?,
        key: Any?,
        index: Number?,
    ): Any? {
        // Runs the item block with value, key and index, then normalizes it. This is the same
        // sequence as the recycle and static-for variants below.
        return normalizeTemplateRenderNativeViewBlock(invokeTemplateRenderForBlock(renderBlock, value, key, index))
    }

    private fun renderNativeViewBlockForRecycle(
        renderBlock: TemplateRenderBlockHandle,
        value: Any?,
        key: Any?,
        index: Number?,
    ): Any? {
        return normalizeTemplateRenderNativeViewBlock(invokeTemplateRenderForBlock(renderBlock, value, key, index))
    }

    private fun renderNativeViewBlockForStaticFor(
        renderBlock: TemplateRenderBlockHandle,
        value: Any?,
        key: Any?,
        index: Number?,
    ): Any? {
        return normalizeTemplateRenderNativeViewBlock(invokeTemplateRenderForBlock(renderBlock, value, key, index))
    }

    private fun renderDisplayText(
        typeBlock: TemplateRenderBlockHandle?,
        renderBlock: TemplateRenderBlockHandle,
        value: Any?,
        key: Any?,
        index: Number?,
    ): String {
        // With no type block, the item's render block output doubles as its type text.
        return invokeTemplateRenderForBlock(typeBlock ?: renderBlock, value, key, index).toDisplayText()
    }

    private fun renderDisplayTextWithFallback(
        keyBlock: TemplateRenderBlockHandle?,
        renderBlock: TemplateRenderBlockHandle,
        value: Any?,
        key: Any?,
        index: Number?,
    ): String {
        // With no key block, the item's render block output doubles as its key text.
        return invokeTemplateRenderForBlock(keyBlock ?: renderBlock, value, key, index).toDisplayText()
    }

    private fun requireKeyedFragmentKey(keyBlock: TemplateRenderBlockHandle): Any {
        // The key block's result must satisfy requireHostUpdateKey, otherwise the call fails with
        // the keyed-fragment message.
        return requireHostUpdateKey(
            invokeRenderBlock(keyBlock),
            "Dynamic render data adapter expected a keyed fragment key for native-view rendering.",
        )
    }
}
