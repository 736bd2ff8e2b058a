/*
 * Declares the native-view counterpart of the Kotlin element helper adapter. It covers
 * display-string conversion, reactive effects, dynamic props, and builders for loops,
 * conditionals, keyed fragments, teleports, components, slots and recycled lists. It has no
 * tree-navigation or text-setting methods; setNativeViewDynamicProps applies a value to a node
 * instead. Nodes and results are Any?, template code travels as TemplateRenderBlockHandle values,
 * and optional key, type and negative blocks default to null.
 */
package io.dcloud.uniappxv.vue.dynamic

interface ITemplateRenderNativeViewHelperHostAdapter {
    fun toDisplayString(value: Any?): Any?

    fun renderNativeViewEffect(
        callback: (Boolean) -> Any?,
        noLifecycle: Boolean = false,
    )

    /**
     * Both the node and the value are untyped, so how the props value is read is decided by the
     * host.
     */
    fun setNativeViewDynamicProps(node: Any?, value: Any?)

    /**
     * The keyBlock is optional here, while the static variant below takes no key block at all.
     */
    fun createNativeViewFor(
        source: Any?,
        renderBlock: TemplateRenderBlockHandle,
        keyBlock: TemplateRenderBlockHandle? = null,
    ): Any?

    fun nativeViewFactory(
        factory: TemplateRenderBlockHandle,
        root: Boolean,
    ): Any?

    fun createNativeViewIf(
        conditionBlock: TemplateRenderBlockHandle,
        positiveBlock: TemplateRenderBlockHandle,
        negativeBlock: TemplateRenderBlockHandle? = null,
    ): Any?

    fun createNativeViewKeyedFragment(
        keyBlock: TemplateRenderBlockHandle,
        renderBlock: TemplateRenderBlockHandle,
    ): Any?

    fun createNativeViewTeleport(
        props: TemplateRenderTeleportProps,
        childrenBlock: TemplateRenderBlockHandle? = null,
    ): Any?

    fun createNativeViewStaticFor(
        source: Any?,
        renderBlock: TemplateRenderBlockHandle,
    ): Any?

    fun createNativeViewComponent(source: TemplateRenderComponentSource): Any?

    fun createNativeViewComponentWithFallback(source: TemplateRenderComponentSource): Any?

    fun createNativeViewDynamicComponent(source: TemplateRenderDynamicComponentSource): Any?

    fun createNativeViewSlot(
        node: Any?,
        slotName: String,
        getSlotPropsBlock: TemplateRenderBlockHandle?,
        fallbackBlock: TemplateRenderBlockHandle?,
    ): Any?

    fun createNativeViewDynamicSlot(
        slotName: String,
        renderBlock: TemplateRenderBlockHandle,
    ): TemplateRenderDynamicSlotSource

    /**
     * This returns a typed slot source instead of Any?, as createNativeViewDynamicSlot and
     * createNativeViewDynamicSlotVector also do.
     */
    fun createNativeViewForSlots(
        source: Any?,
        renderBlock: TemplateRenderBlockHandle,
    ): TemplateRenderForSlotsSource

    fun createNativeViewDynamicSlotVector(value: Any?): TemplateRenderDynamicSlotVectorSource

    /**
     * The result is untyped, and createNativeViewRecycleFor takes a context as its first argument,
     * with flags defaulting to 0.
     */
    fun createNativeViewRecycleContext(): Any?

    fun createNativeViewRecycleFor(
        recycleContext: Any?,
        source: Any?,
        renderBlock: TemplateRenderBlockHandle,
        keyBlock: TemplateRenderBlockHandle? = null,
        typeBlock: TemplateRenderBlockHandle? = null,
        flags: Int = 0,
    ): Any?

    fun withNativeViewVaporCtx(renderBlock: TemplateRenderBlockHandle): TemplateRenderBlockHandle
}
