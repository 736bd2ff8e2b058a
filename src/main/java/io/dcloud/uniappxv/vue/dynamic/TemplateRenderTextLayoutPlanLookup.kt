/*
 * Resolves a prepared text-layout plan by fid and eid, or null.
 */
package io.dcloud.uniappxv.vue.dynamic

internal interface TemplateRenderTextLayoutPlanLookup {
   fun find(fid:Int,eid:Int):TemplateRenderTextLayoutPlan?
}
