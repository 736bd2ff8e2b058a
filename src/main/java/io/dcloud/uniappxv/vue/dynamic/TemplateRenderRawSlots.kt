package io.dcloud.uniappxv.vue.dynamic

data class TemplateRenderRawSlots(
    val namedSlots: List<TemplateRenderNamedSlotSource> = ArrayList(),
    val dynamicSources: List<TemplateRenderBlockHandle> = ArrayList(),
)
