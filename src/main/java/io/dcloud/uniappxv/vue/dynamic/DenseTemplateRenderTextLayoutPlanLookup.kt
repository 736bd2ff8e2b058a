/*
 * Finds a text-layout plan by fid, then eid, in a jagged array. Any out-of-range index or null
 * inner array gives null.
 */
package io.dcloud.uniappxv.vue.dynamic

internal class DenseTemplateRenderTextLayoutPlanLookup(
    private val slots: Array<Array<TemplateRenderTextLayoutPlan?>?>,
) : TemplateRenderTextLayoutPlanLookup {
    override fun find(fid: Int, eid: Int): TemplateRenderTextLayoutPlan? {
        if (fid < 0 || fid >= slots.size) return null
        val fileSlots = slots[fid] ?: return null
        return fileSlots.getOrNull(eid)
    }
}
