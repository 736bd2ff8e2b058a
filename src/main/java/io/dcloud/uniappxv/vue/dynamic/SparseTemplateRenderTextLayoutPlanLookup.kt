/*
 * Map-backed lookup of text layout plans keyed by a Long built from fid and eid.
 */
package io.dcloud.uniappxv.vue.dynamic

internal class SparseTemplateRenderTextLayoutPlanLookup(
    private val plans: Map<Long, TemplateRenderTextLayoutPlan>
) : TemplateRenderTextLayoutPlanLookup {
    override fun find(fid: Int, eid: Int): TemplateRenderTextLayoutPlan? {
        // Negative ids return null at once instead of being folded into a key.
        if (fid < 0 || eid < 0) {
            return null
        }
        return plans[templateRenderTextLayoutEntryKey(fid, eid)]
    }
}
