/*
 * Declares the host-side helpers that the Kotlin element renderer calls. They cover tree
 * navigation by first child, next sibling and nth child, text setting, reactive effects, and
 * builders for loops, conditionals, keyed fragments, teleports, components, slots and recycled
 * lists. Nodes, sources and most results are typed Any?, so the caller and the implementing host
 * must agree on the concrete types. Template code is passed as TemplateRenderBlockHandle values;
 * only the effect callback is a plain lambda. Optional key, type and negative blocks default to
 * null.
 */
package io.dcloud.uniappxv.vue.dynamic

interface ITemplateRenderKotlinElementHelperHostAdapter {
    fun childElement(node: Any?): Any?

    fun nextElement(node: Any?): Any?

    fun nthChildElement(node: Any?, index: Int): Any?

    fun renderElementEffect(
        callback: (Boolean) -> Any?,
        noLifecycle: Boolean = false,
    )

    fun setElementText(node: Any?, value: Any?)

    /**
     * Returns Any? rather than String, and setElementText above accepts Any?, so the result can be
     * handed to it without a cast.
     */
    fun toDisplayString(value: Any?): Any?

    fun createElementFor(
        source: Any?,
        renderBlock: TemplateRenderBlockHandle,
        keyBlock: TemplateRenderBlockHandle? = null,
    ): Any?

    fun elementFactory(
        factory: TemplateRenderBlockHandle,
        root: Boolean,
    ): Any?

    fun createElementIf(
        conditionBlock: TemplateRenderBlockHandle,
        positiveBlock: TemplateRenderBlockHandle,
        negativeBlock: TemplateRenderBlockHandle? = null,
    ): Any?

    fun createElementKeyedFragment(
        keyBlock: TemplateRenderBlockHandle,
        renderBlock: TemplateRenderBlockHandle,
    ): Any?

    fun createElementTeleport(
        props: TemplateRenderTeleportProps,
        childrenBlock: TemplateRenderBlockHandle? = null,
    ): Any?

    fun createElementStaticFor(
        source: Any?,
        renderBlock: TemplateRenderBlockHandle,
    ): Any?

    fun createElementComponent(source: TemplateRenderComponentSource): Any?

    fun createElementComponentWithFallback(source: TemplateRenderComponentSource): Any?

    fun createElementDynamicComponent(source: TemplateRenderDynamicComponentSource): Any?

    fun createElementSlot(
        node: Any?,
        slotName: String,
        getSlotPropsBlock: TemplateRenderBlockHandle?,
        fallbackBlock: TemplateRenderBlockHandle?,
    ): Any?

    fun createElementDynamicSlot(
        slotName: String,
        renderBlock: TemplateRenderBlockHandle,
    ): TemplateRenderDynamicSlotSource

    /**
     * Like createElementDynamicSlot above and createElementDynamicSlotVector below, this returns a
     * typed slot source instead of Any?.
     */
    fun createElementForSlots(
        source: Any?,
        renderBlock: TemplateRenderBlockHandle,
    ): TemplateRenderForSlotsSource

    fun createElementDynamicSlotVector(value: Any?): TemplateRenderDynamicSlotVectorSource

    /**
     * The result is untyped, and createElementRecycleFor takes a context as its first argument. In
     * that method flags default to 0 and the key and type blocks default to null.
     */
    fun createElementRecycleContext(): Any?

    fun createElementRecycleFor(
        recycleContext: Any?,
        source: Any?,
        renderBlock: TemplateRenderBlockHandle,
        keyBlock: TemplateRenderBlockHandle? = null,
        typeBlock: TemplateRenderBlockHandle? = null,
        flags: Int = 0,
    ): Any?

    fun setElementExtStyle(node: Any?, value: List<DynamicStyleDeclarationPayload>)

    /**
     * Both node and anchor are nullable at the type level, so any null handling is up to the
     * implementing host.
     */
    fun setElementInsertionState(node: Any?, anchor: Any?)

    /**
     * Returns a block handle rather than a node, so the result fits wherever a renderBlock is
     * expected, such as createElementFor or createElementDynamicSlot.
     */
    fun withElementVaporCtx(renderBlock: TemplateRenderBlockHandle): TemplateRenderBlockHandle
}
