/*
 * Connects template-render execution to a kotlin-element host. Element-building calls are
 * forwarded to helperAdapter, and numeric property setter ids are dispatched to propertyAdapter.
 * Callbacks come from executionData, and shared data comes from templateRenderContext. Most
 * methods are one-line delegations, and the only mutable fields declared here are the scratch and
 * effect-guard values exposed through overrides. renderTemplateFactory temporarily changes the
 * shared data and flatten value of templateRenderContext, so that context is shared mutable state
 * that is put back on every exit from the call.
 */
package io.dcloud.uniappxv.vue.dynamic

/**
 * requireTemplateFactoryExecutorById is called only by requireTemplateFactoryExecutor. What
 * happens for an unknown id is decided by that function, not by this class.
 */
internal class TemplateRenderKotlinElementExecutionContext(
    override val executionData: RendererPayloadExecutionData,
    val helperAdapter: ITemplateRenderKotlinElementHelperHostAdapter,
    val propertyAdapter: ITemplateRenderKotlinElementPropertyHostAdapter,
    override val sharedDataFieldTracker: IDynamicSharedDataFieldTracker,
    val templateRenderContext: TemplateRenderKotlinElementTemplateRenderContext,
    val requireTemplateFactoryExecutorById: (Int) -> TemplateRenderFactoryExecutor
) : TemplateRenderExecutionContext, TemplateRenderKotlinElementPayloadHelperHostAdapter {
    /**
     * Only initial values are set here: false, an empty array and zero, so a new context starts
     * with no leftover state. Nothing else in this class reads or writes these fields.
     */
    override var callbackParamScratchInUse: Boolean = false
    override var callbackParamScratch: Array<Any?> = emptyArray()
    /**
     * Both guard arrays start with length zero and the epoch starts at 0. Any sizing or stamping
     * happens through these overrides, outside this class.
     */
    override var effectGuardFlagValues: IntArray = IntArray(0)
    override var effectGuardFlagStamps: IntArray = IntArray(0)
    override var effectGuardFlagEpoch: Int = 0

    /**
     * This is read through executionData on every access rather than cached, so it always reflects
     * the current callbackSlots array.
     */
    override val callbacks: Array<TemplateRenderCallback?>
        get() = executionData.callbackSlots

    /**
     * This is also read on every access. During a nested renderTemplateFactory call with other
     * shared data, it returns the swapped-in instance.
     */
    override val sharedDataInstance: IUniDynamicSharedData
        get() = templateRenderContext.sharedDataInstance

    /**
     * An unknown setterId throws IllegalStateException through error. A value of the wrong runtime
     * type fails at the cast, and so does null for the String and Boolean setters. Float setters
     * also accept Double, Int or Long, so an Int 2 for setterId 25 reaches setMaxLines as 2.0f.
     */
    override fun applyPropertySetter(node: Any?, setterId: Int, value: Any?) {
        val adapter = propertyAdapter
        when (setterId) {
            23 -> adapter.setCustomTagName(node, value as String)
            24 -> adapter.setId(node, value as String)
            25 -> adapter.setMaxLines(node, value.asTemplateRenderFloatValue())
            30 -> adapter.setText(node, value as String)
            6 -> adapter.hoverStartTime(node, value.asTemplateRenderFloatValue())
            7 -> adapter.hoverStayTime(node, value.asTemplateRenderFloatValue())
            8 -> adapter.hoverStopPropagation(node, value as Boolean)
            else -> error("Template render runtime template property setterId $setterId is unsupported for renderer kotlin-element.")
        }
    }

    override fun childElement(node: Any?): Any? = helperAdapter.childElement(node)

    override fun createElementComponent(source: TemplateRenderComponentSource): Any? =
        helperAdapter.createElementComponent(source)

    override fun createElementComponentWithFallback(source: TemplateRenderComponentSource): Any? =
        helperAdapter.createElementComponentWithFallback(source)

    override fun createElementDynamicComponent(source: TemplateRenderDynamicComponentSource): Any? =
        helperAdapter.createElementDynamicComponent(source)

    override fun createElementDynamicSlot(
        slotName: String,
        renderBlock: TemplateRenderBlockHandle
    ): TemplateRenderDynamicSlotSource =
        helperAdapter.createElementDynamicSlot(slotName, renderBlock)

    override fun createElementDynamicSlotVector(value: Any?): TemplateRenderDynamicSlotVectorSource =
        helperAdapter.createElementDynamicSlotVector(value)

    override fun createElementFor(
        source: Any?,
        renderBlock: TemplateRenderBlockHandle,
        keyBlock: TemplateRenderBlockHandle?
    ): Any? = helperAdapter.createElementFor(source, renderBlock, keyBlock)

    override fun createElementForSlots(
        source: Any?,
        renderBlock: TemplateRenderBlockHandle
    ): TemplateRenderForSlotsSource =
        helperAdapter.createElementForSlots(source, renderBlock)

    override fun createElementIf(
        conditionBlock: TemplateRenderBlockHandle,
        positiveBlock: TemplateRenderBlockHandle,
        negativeBlock: TemplateRenderBlockHandle?
    ): Any? = helperAdapter.createElementIf(conditionBlock, positiveBlock, negativeBlock)

    override fun createElementKeyedFragment(
        keyBlock: TemplateRenderBlockHandle,
        renderBlock: TemplateRenderBlockHandle
    ): Any? = helperAdapter.createElementKeyedFragment(keyBlock, renderBlock)

    override fun createElementRecycleContext(): Any? =
        helperAdapter.createElementRecycleContext()

    override fun createElementRecycleFor(
        recycleContext: Any?,
        source: Any?,
        renderBlock: TemplateRenderBlockHandle,
        keyBlock: TemplateRenderBlockHandle?,
        typeBlock: TemplateRenderBlockHandle?,
        flags: Int
    ): Any? = helperAdapter.createElementRecycleFor(recycleContext, source, renderBlock, keyBlock, typeBlock, flags)

    override fun createElementSlot(
        node: Any?,
        slotName: String,
        getSlotPropsBlock: TemplateRenderBlockHandle?,
        fallbackBlock: TemplateRenderBlockHandle?
    ): Any? = helperAdapter.createElementSlot(node, slotName, getSlotPropsBlock, fallbackBlock)

    override fun createElementStaticFor(
        source: Any?,
        renderBlock: TemplateRenderBlockHandle
    ): Any? = helperAdapter.createElementStaticFor(source, renderBlock)

    override fun createElementTeleport(
        props: TemplateRenderTeleportProps,
        childrenBlock: TemplateRenderBlockHandle?
    ): Any? = helperAdapter.createElementTeleport(props, childrenBlock)

    override fun elementFactory(factory: TemplateRenderBlockHandle, root: Boolean): Any? =
        helperAdapter.elementFactory(factory, root)

    /**
     * There are two paths. If helperAdapter also implements the factory-result adapter, it
     * finalizes the block itself. Otherwise the block is wrapped by createStaticBlockHandle and
     * passed to elementFactory. Either way a result is produced, even when
     * supportsElementFactoryResultFinalize returns false.
     */
    override fun finalizeElementFactoryResult(block: Any?, root: Boolean): Any? {
        val adapter = helperAdapter as? ITemplateRenderKotlinElementFactoryResultHostAdapter
        if (adapter != null) {
            return adapter.finalizeElementFactoryResult(block, root)
        }
        return helperAdapter.elementFactory(createStaticBlockHandle(block), root)
    }

    override fun nextElement(node: Any?): Any? = helperAdapter.nextElement(node)

    override fun nthChildElement(node: Any?, index: Int): Any? =
        helperAdapter.nthChildElement(node, index)

    override fun renderEffect(callback: (Boolean) -> Any?, noLifecycle: Boolean) {
        helperAdapter.renderElementEffect(callback, noLifecycle)
    }

    override fun renderTemplateFactory(
        templateFactoryExecutor: TemplateRenderFactoryExecutor,
        sharedDataInstance: IUniDynamicSharedData
    ): Any? {
        // This is a reference-identity check. Passing the context's own instance skips the save
        // and restore entirely.
        if (sharedDataInstance === templateRenderContext.sharedDataInstance) {
            return renderTemplateFactory(templateFactoryExecutor, templateRenderContext)
        }
        // Render against the given shared data, then restore the previous context state.
        val savedSharedData = templateRenderContext.sharedDataInstance
        val savedFlatten = templateRenderContext.flatten
        templateRenderContext.sharedDataInstance = sharedDataInstance
        // flatten is taken from the incoming instance so it matches sharedDataInstance for the
        // whole nested render.
        templateRenderContext.flatten = sharedDataInstance.getFlatten()
        // The finally block restores both fields even if rendering throws. Nested calls unwind in
        // order, with each one restoring the values it saw on entry.
        return try {
            renderTemplateFactory(templateFactoryExecutor, templateRenderContext)
        } finally {
            templateRenderContext.sharedDataInstance = savedSharedData
            templateRenderContext.flatten = savedFlatten
        }
    }

    /**
     * The lookup is delegated to the constructor-supplied function.
     */
    override fun requireTemplateFactoryExecutor(templateId: Int): TemplateRenderFactoryExecutor =
        requireTemplateFactoryExecutorById(templateId)

    override fun setElementInsertionState(node: Any?, anchor: Any?) {
        helperAdapter.setElementInsertionState(node, anchor)
    }

    override fun setElementText(node: Any?, value: Any?) {
        helperAdapter.setElementText(node, value)
    }

    /**
     * Long values above the 2^24 range may lose precision when converted to Float. Null or any
     * other type throws IllegalStateException.
     */
    private fun Any?.asTemplateRenderFloatValue(): Float = when (this) {
        is Float -> this
        is Double -> toFloat()
        is Int -> toFloat()
        is Long -> toFloat()
        else -> error("Template render runtime property setter expected float-like value.")
    }

    /**
     * This uses the same type check that finalizeElementFactoryResult uses to choose its path.
     */
    override fun supportsElementFactoryResultFinalize(): Boolean =
        helperAdapter is ITemplateRenderKotlinElementFactoryResultHostAdapter

    override fun toDisplayString(value: Any?): Any? =
        helperAdapter.toDisplayString(value)

    override fun withElementVaporCtx(renderBlock: TemplateRenderBlockHandle): TemplateRenderBlockHandle =
        helperAdapter.withElementVaporCtx(renderBlock)
}
