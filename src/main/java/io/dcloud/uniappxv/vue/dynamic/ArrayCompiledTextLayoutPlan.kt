/*
 * Runs compiled text-layout ops against a newly created text layout. The constructor unpacks each
 * op into four parallel arrays, so the op code and its object, int and float operands for op i all
 * sit at index i.
 */
package io.dcloud.uniappxv.vue.dynamic

internal class ArrayCompiledTextLayoutPlan(ops: Array<TemplateRenderTextLayoutCompiledOp>) : TemplateRenderTextLayoutPlan {
    private val opCodes = IntArray(ops.size)
    private val objectValues = arrayOfNulls<Any>(ops.size)
    private val intValues = IntArray(ops.size)
    private val floatValues = FloatArray(ops.size)

    /**
     * Reads each op once at construction, so execute reads only the primitive arrays.
     */
    init {
        ops.forEachIndexed { index, op ->
            opCodes[index] = op.code
            objectValues[index] = op.objectValue
            intValues[index] = op.intValue
            floatValues[index] = op.floatValue
        }
    }

    override fun execute(nodeId: Int, factoryAdapter: ITemplateRenderTextLayoutFactoryHostAdapter, propertyAdapter: ITemplateRenderTextLayoutPropertyHostAdapter, styleAdapter: ITemplateRenderTextLayoutStyleHostAdapter, styleHostFactory: ITemplateRenderStyleHostFactory): Any {
        // The !! throws NullPointerException if the factory returns null for this node id.
        val textLayout = factoryAdapter.createTextLayout(nodeId)!!
        // Ops run in their original array order. With an empty op array, the created layout is
        // returned untouched.
        for (index in opCodes.indices) {
            applyTemplateRenderTextLayoutCompiledOp(opCodes[index], objectValues[index], intValues[index], floatValues[index], textLayout, propertyAdapter, styleAdapter, styleHostFactory)
        }
        return textLayout
    }
}
