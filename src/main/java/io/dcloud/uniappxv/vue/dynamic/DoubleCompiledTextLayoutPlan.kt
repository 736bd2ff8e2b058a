/*
 * Holds exactly two compiled text-layout ops in separate fields instead of arrays, and applies
 * both to a newly created text layout. Each execute call creates its own layout, so no layout is
 * shared between calls.
 */
package io.dcloud.uniappxv.vue.dynamic

internal class DoubleCompiledTextLayoutPlan(
    first: TemplateRenderTextLayoutCompiledOp,
    second: TemplateRenderTextLayoutCompiledOp,
) : TemplateRenderTextLayoutPlan {
    /**
     * Each op's code and operands are read once at construction. The object operand is stored as a
     * reference.
     */
    private val firstCode: Int = first.code
    private val firstObjectValue: Any? = first.objectValue
    private val firstIntValue: Int = first.intValue
    private val firstFloatValue: Float = first.floatValue

    private val secondCode: Int = second.code
    private val secondObjectValue: Any? = second.objectValue
    private val secondIntValue: Int = second.intValue
    private val secondFloatValue: Float = second.floatValue

    override fun execute(nodeId: Int, factoryAdapter: ITemplateRenderTextLayoutFactoryHostAdapter, propertyAdapter: ITemplateRenderTextLayoutPropertyHostAdapter, styleAdapter: ITemplateRenderTextLayoutStyleHostAdapter, styleHostFactory: ITemplateRenderStyleHostFactory): Any {
        // The !! throws NullPointerException if the factory returns null for this node id.
        val textLayout = factoryAdapter.createTextLayout(nodeId)!!
        // The first op always runs before the second, in constructor argument order.
        applyTemplateRenderTextLayoutCompiledOp(firstCode, firstObjectValue, firstIntValue, firstFloatValue, textLayout, propertyAdapter, styleAdapter, styleHostFactory)
        applyTemplateRenderTextLayoutCompiledOp(secondCode, secondObjectValue, secondIntValue, secondFloatValue, textLayout, propertyAdapter, styleAdapter, styleHostFactory)
        return textLayout
    }
}
