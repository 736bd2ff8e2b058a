/*
 * Declares the element operations that a payload VM reaches, with nodes passed as untyped values.
 * They cover walking children and siblings, setting text and insertion state, and building
 * conditionals, loops, slots, teleports and components from TemplateRenderBlockHandle callbacks.
 * The builders receive blocks rather than values, so when and how often each block is invoked is
 * up to the implementation. Because it extends the factory-result adapter, an implementation must
 * handle factory results as well.
 */
package io.dcloud.uniappxv.vue.dynamic

/** The element helpers the payload VM calls, as the element execution context forwards them to the host. */
internal interface TemplateRenderKotlinElementPayloadHelperHostAdapter : ITemplateRenderKotlinElementFactoryResultHostAdapter {
    fun childElement(node: Any?): Any?
    fun nextElement(node: Any?): Any?
    fun nthChildElement(node: Any?, index: Int): Any?
    fun setElementText(node: Any?, value: Any?)
    fun setElementInsertionState(node: Any?, anchor: Any?)
    fun elementFactory(factory: TemplateRenderBlockHandle, root: Boolean): Any?
    fun supportsElementFactoryResultFinalize(): Boolean
    /**
     * Answers a block to use in place of renderBlock, so callers must invoke the returned handle,
     * not the one passed in.
     */
    fun withElementVaporCtx(renderBlock: TemplateRenderBlockHandle): TemplateRenderBlockHandle
    /**
     * Only the negative block may be null, which covers a condition with no else branch.
     */
    fun createElementIf(conditionBlock: TemplateRenderBlockHandle, positiveBlock: TemplateRenderBlockHandle, negativeBlock: TemplateRenderBlockHandle?): Any?
    fun createElementFor(source: Any?, renderBlock: TemplateRenderBlockHandle, keyBlock: TemplateRenderBlockHandle?): Any?
    fun createElementStaticFor(source: Any?, renderBlock: TemplateRenderBlockHandle): Any?
    fun createElementRecycleContext(): Any?
    fun createElementRecycleFor(recycleContext: Any?, source: Any?, renderBlock: TemplateRenderBlockHandle, keyBlock: TemplateRenderBlockHandle?, typeBlock: TemplateRenderBlockHandle?, flags: Int): Any?
    fun createElementKeyedFragment(keyBlock: TemplateRenderBlockHandle, renderBlock: TemplateRenderBlockHandle): Any?
    fun createElementTeleport(props: TemplateRenderTeleportProps, childrenBlock: TemplateRenderBlockHandle?): Any?
    fun createElementComponent(source: TemplateRenderComponentSource): Any?
    fun createElementComponentWithFallback(source: TemplateRenderComponentSource): Any?
    fun createElementDynamicComponent(source: TemplateRenderDynamicComponentSource): Any?
    fun createElementSlot(node: Any?, slotName: String, getSlotPropsBlock: TemplateRenderBlockHandle?, fallbackBlock: TemplateRenderBlockHandle?): Any?
    fun createElementDynamicSlot(slotName: String, renderBlock: TemplateRenderBlockHandle): TemplateRenderDynamicSlotSource
    fun createElementForSlots(source: Any?, renderBlock: TemplateRenderBlockHandle): TemplateRenderForSlotsSource
    fun createElementDynamicSlotVector(value: Any?): TemplateRenderDynamicSlotVectorSource
}
