/*
 * Text layout plan that holds one entry and passes it, together with the node id and all four host
 * adapters, to executeTemplateRenderTextLayout.
 */
package io.dcloud.uniappxv.vue.dynamic

/** Delegates to the generic text-layout executor for the given entry. */
internal class GenericTextLayoutPlan(
    private val entry: TemplateRenderTextLayoutEntry,
) : TemplateRenderTextLayoutPlan {
    /**
     * Arguments go through unchanged and in the same order, and the executor's result, which may
     * be null, is returned as is.
     */
    override fun execute(
        nodeId: Int,
        factoryAdapter: ITemplateRenderTextLayoutFactoryHostAdapter,
        propertyAdapter: ITemplateRenderTextLayoutPropertyHostAdapter,
        styleAdapter: ITemplateRenderTextLayoutStyleHostAdapter,
        styleHostFactory: ITemplateRenderStyleHostFactory,
    ): Any? = executeTemplateRenderTextLayout(
        entry,
        nodeId,
        factoryAdapter,
        propertyAdapter,
        styleAdapter,
        styleHostFactory,
    )
}
