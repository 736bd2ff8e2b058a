/*
 * Adapts one native-view render pass to the generic template-render runtime: it forwards numbered
 * property setters, effects and display-string conversion to host adapters and resolves template
 * factories through a supplied lookup. Numeric setter ids choose an adapter call, and each raw
 * value is coerced to that call's Boolean, String, Int or Float type. Rendering a template factory
 * against different shared data briefly rebinds the shared template render context and restores it
 * afterwards, so nested renders all go through the same mutable context object.
 */
package io.dcloud.uniappxv.vue.dynamic

internal class TemplateRenderNativeViewExecutionContext(
    override val executionData: RendererPayloadExecutionData,
    val helperAdapter: ITemplateRenderNativeViewHelperHostAdapter,
    val propertyAdapter: ITemplateRenderNativeViewPropertyHostAdapter,
    override val sharedDataFieldTracker: IDynamicSharedDataFieldTracker,
    val templateRenderContext: TemplateRenderNativeViewTemplateRenderContext,
    val requireTemplateFactoryExecutorById: (Int) -> TemplateRenderFactoryExecutor
) : TemplateRenderExecutionContext {
    /**
     * Effect-guard state starts empty with epoch 0; this class only stores these values and never
     * reads them itself.
     */
    override var effectGuardFlagValues: IntArray = IntArray(0)
    override var effectGuardFlagStamps: IntArray = IntArray(0)
    override var effectGuardFlagEpoch: Int = 0
    /**
     * The scratch buffer starts empty and the in-use flag starts false; both are kept here for the
     * runtime's callback parameter handling.
     */
    override var callbackParamScratch: Array<Any?> = emptyArray()
    override var callbackParamScratchInUse: Boolean = false

    /**
     * Read from executionData on every access rather than cached, so replacing the payload's slot
     * array is seen at once.
     */
    override val callbacks: Array<TemplateRenderCallback?>
        get() = executionData.callbackSlots

    /**
     * Follows the render context, so during a swapped renderTemplateFactory call this returns the
     * temporary shared data.
     */
    override val sharedDataInstance: IUniDynamicSharedData
        get() = templateRenderContext.sharedDataInstance

    /**
     * Each branch casts or coerces the untyped value; a null or wrong-typed value for a Boolean or
     * String setter makes the cast throw, and an unknown setterId raises IllegalStateException.
     */
    override fun applyPropertySetter(node: Any?, setterId: Int, value: Any?) {
        when (setterId) {
            5 -> {
                propertyAdapter.fadeShow(node, value as Boolean)
            }
            45 -> {
                propertyAdapter.disableSplitScreenRender(node, value as Boolean)
            }
            0 -> {
                propertyAdapter.androidOverScroll(node, value as Boolean)
            }
            44 -> {
                // Only this setter accepts null and passes it through; the uint32-like path turns
                // Float or Double into UInt, so -5.0 saturates to 0, then reinterprets the bits,
                // so 4294967295.0 becomes -1, while a Long keeps only its low 32 bits.
                propertyAdapter.androidRefresherColor(node, if (value == null) null else when (value) { is Int -> value; is Float -> value.toUInt().toInt(); is Double -> value.toUInt().toInt(); is Long -> value.toUInt().toInt(); else -> error("Template render runtime property setter expected uint32-like value.") })
            }
            39 -> {
                propertyAdapter.androidScrollbarDraggable(node, value as Boolean)
            }
            1 -> {
                // The int32-like path truncates toward zero, so 3.9 becomes 3, and a Long keeps
                // only its low 32 bits, so 4294967297 becomes 1; a null value falls into the error
                // branch.
                propertyAdapter.associativeContainer(node, when (value) { is Int -> value; is Long -> value.toInt(); is Float -> value.toInt(); is Double -> value.toInt(); else -> error("Template render runtime property setter expected int32-like value.") })
            }
            2 -> propertyAdapter.bounces(node, value as Boolean)
            3 -> propertyAdapter.direction(node, when (value) { is Int -> value; is Long -> value.toInt(); is Float -> value.toInt(); is Double -> value.toInt(); else -> error("Template render runtime property setter expected int32-like value.") })
            9 -> propertyAdapter.html(node, value as String)
            10 -> propertyAdapter.lazyLoad(node, value as Boolean)
            // The float-like path widens Int and Long and narrows Double, so large values can lose
            // precision.
            11 -> propertyAdapter.lowerThreshold(node, when (value) { is Float -> value; is Int -> value.toFloat(); is Long -> value.toFloat(); is Double -> value.toFloat(); else -> error("Template render runtime property setter expected float-like value.") })
            12 -> propertyAdapter.mode(node, when (value) { is Int -> value; is Long -> value.toInt(); is Float -> value.toInt(); is Double -> value.toInt(); else -> error("Template render runtime property setter expected int32-like value.") })
            // Unlike setter 44, a null colour here is not passed through and reaches the error
            // branch.
            13 -> propertyAdapter.refresherBackground(node, when (value) { is Int -> value; is Float -> value.toUInt().toInt(); is Double -> value.toUInt().toInt(); is Long -> value.toUInt().toInt(); else -> error("Template render runtime property setter expected uint32-like value.") })
            14 -> propertyAdapter.refresherDefaultStyle(node, when (value) { is Int -> value; is Long -> value.toInt(); is Float -> value.toInt(); is Double -> value.toInt(); else -> error("Template render runtime property setter expected int32-like value.") })
            15 -> propertyAdapter.refresherEnabled(node, value as Boolean)
            16 -> propertyAdapter.refresherMaxDragDistance(node, when (value) { is Float -> value; is Int -> value.toFloat(); is Long -> value.toFloat(); is Double -> value.toFloat(); else -> error("Template render runtime property setter expected float-like value.") })
            17 -> propertyAdapter.refresherThreshold(node, when (value) { is Float -> value; is Int -> value.toFloat(); is Long -> value.toFloat(); is Double -> value.toFloat(); else -> error("Template render runtime property setter expected float-like value.") })
            18 -> propertyAdapter.refresherTriggered(node, value as Boolean)
            19 -> propertyAdapter.scrollIntoView(node, value as String)
            20 -> propertyAdapter.scrollLeft(node, when (value) { is Float -> value; is Int -> value.toFloat(); is Long -> value.toFloat(); is Double -> value.toFloat(); else -> error("Template render runtime property setter expected float-like value.") })
            21 -> propertyAdapter.scrollTop(node, when (value) { is Float -> value; is Int -> value.toFloat(); is Long -> value.toFloat(); is Double -> value.toFloat(); else -> error("Template render runtime property setter expected float-like value.") })
            22 -> propertyAdapter.scrollWithAnimation(node, value as Boolean)
            31 -> propertyAdapter.showScrollbar(node, value as Boolean)
            32 -> propertyAdapter.slot(node, when (value) { is Int -> value; is Long -> value.toInt(); is Float -> value.toInt(); is Double -> value.toInt(); else -> error("Template render runtime property setter expected int32-like value.") })
            33 -> propertyAdapter.src(node, value as String)
            34 -> propertyAdapter.type(node, when (value) { is Int -> value; is Long -> value.toInt(); is Float -> value.toInt(); is Double -> value.toInt(); else -> error("Template render runtime property setter expected int32-like value.") })
            35 -> propertyAdapter.upperThreshold(node, when (value) { is Float -> value; is Int -> value.toFloat(); is Long -> value.toFloat(); is Double -> value.toFloat(); else -> error("Template render runtime property setter expected float-like value.") })
            36 -> propertyAdapter.userSelect(node, value as Boolean)
            37 -> propertyAdapter.selectionBackgroundColor(node, when (value) { is Int -> value; is Float -> value.toUInt().toInt(); is Double -> value.toUInt().toInt(); is Long -> value.toUInt().toInt(); else -> error("Template render runtime property setter expected uint32-like value.") })
            38 -> propertyAdapter.selectionHandleColor(node, when (value) { is Int -> value; is Float -> value.toUInt().toInt(); is Double -> value.toUInt().toInt(); is Long -> value.toUInt().toInt(); else -> error("Template render runtime property setter expected uint32-like value.") })
            else -> error("Template render runtime template property setterId ${setterId} is unsupported for renderer native-view.")
        }
    }

    /**
     * Both the callback and the lifecycle flag go unchanged to the helper adapter, which decides
     * how the effect runs.
     */
    override fun renderEffect(callback: (Boolean) -> Any?, noLifecycle: Boolean) {
        helperAdapter.renderNativeViewEffect(callback, noLifecycle)
    }

    override fun renderTemplateFactory(
        templateFactoryExecutor: TemplateRenderFactoryExecutor,
        sharedDataInstance: IUniDynamicSharedData
    ): Any? {
        // This is an identity check, so shared data that merely equals the current instance still
        // takes the swap path below.
        if (sharedDataInstance === templateRenderContext.sharedDataInstance) {
            return renderTemplateFactory(templateFactoryExecutor, templateRenderContext)
        }

        // Temporarily switch the render context to the given shared data, then restore it
        val previousContainer = templateRenderContext.sharedDataInstance
        // Flatten is saved and switched together with the shared data, so the pair stays
        // consistent for the nested render.
        val previousFlatten = templateRenderContext.flatten
        templateRenderContext.sharedDataInstance = sharedDataInstance
        templateRenderContext.flatten = sharedDataInstance.getFlatten()
        // The finally block restores both fields even if rendering throws, and nested calls unwind
        // in reverse order, leaving each outer render with its own shared data.
        try {
            return renderTemplateFactory(templateFactoryExecutor, templateRenderContext)
        } finally {
            templateRenderContext.sharedDataInstance = previousContainer
            templateRenderContext.flatten = previousFlatten
        }
    }

    /**
     * Lookup and failure handling belong entirely to the function passed to the constructor.
     */
    override fun requireTemplateFactoryExecutor(templateId: Int): TemplateRenderFactoryExecutor = requireTemplateFactoryExecutorById(templateId)

    /**
     * Conversion is delegated to the helper adapter, so its result type is whatever that adapter
     * returns.
     */
    override fun toDisplayString(value: Any?): Any? = helperAdapter.toDisplayString(value)
}
