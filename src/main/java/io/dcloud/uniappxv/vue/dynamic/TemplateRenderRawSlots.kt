/*
 * Holds raw slot data as two mutable lists, named slot sources and dynamic block handles, both
 * empty by default.
 */
package io.dcloud.uniappxv.vue.dynamic

data class TemplateRenderRawSlots(
    val namedSlots: MutableList<TemplateRenderNamedSlotSource> = ArrayList(),
    val dynamicSources: MutableList<TemplateRenderBlockHandle> = ArrayList(),
)
