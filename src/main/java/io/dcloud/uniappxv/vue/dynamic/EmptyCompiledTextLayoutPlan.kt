package io.dcloud.uniappxv.vue.dynamic

/**
 * Creates the text layout for the node without applying any properties or styles.
 */
internal class EmptyCompiledTextLayoutPlan : TemplateRenderTextLayoutPlan {
    /**
     * The property, style and style-host adapters are ignored. Only the result of the factory
     * adapter's createTextLayout is returned.
     */
    override fun execute(
        nodeId: Int,
        factoryAdapter: ITemplateRenderTextLayoutFactoryHostAdapter,
        propertyAdapter: ITemplateRenderTextLayoutPropertyHostAdapter,
        styleAdapter: ITemplateRenderTextLayoutStyleHostAdapter,
        styleHostFactory: ITemplateRenderStyleHostFactory,
    ): Any? = factoryAdapter.createTextLayout(nodeId)
}
