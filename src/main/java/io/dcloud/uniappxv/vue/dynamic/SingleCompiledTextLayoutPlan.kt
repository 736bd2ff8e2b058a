/*
 * A text layout plan built from a single compiled op. Each execute call asks the factory adapter
 * for a new layout node for the given node id. It then applies the op's stored code and values to
 * that node through the property and style adapters, and returns the node. The op is read once at
 * construction, so every execute replays the same values.
 */
package io.dcloud.uniappxv.vue.dynamic

internal class SingleCompiledTextLayoutPlan(
    op: TemplateRenderTextLayoutCompiledOp
) : TemplateRenderTextLayoutPlan {
    /**
     * The op's fields are copied into the plan here, so later execute calls never go back to the
     * op itself.
     */
    private val code = op.code
    private val objectValue = op.objectValue
    private val intValue = op.intValue
    private val floatValue = op.floatValue

    override fun execute(
        nodeId: Int,
        factoryAdapter: ITemplateRenderTextLayoutFactoryHostAdapter,
        propertyAdapter: ITemplateRenderTextLayoutPropertyHostAdapter,
        styleAdapter: ITemplateRenderTextLayoutStyleHostAdapter,
        styleHostFactory: ITemplateRenderStyleHostFactory
    ): Any {
        // The !! throws NullPointerException if the factory returns null for this node id, before
        // any property or style is applied.
        val textLayout = factoryAdapter.createTextLayout(nodeId)!!
        applyTemplateRenderTextLayoutCompiledOp(
            code = code,
            objectValue = objectValue,
            intValue = intValue,
            floatValue = floatValue,
            node = textLayout,
            propertyAdapter = propertyAdapter,
            styleAdapter = styleAdapter,
            styleHostFactory = styleHostFactory
        )
        return textLayout
    }
}
