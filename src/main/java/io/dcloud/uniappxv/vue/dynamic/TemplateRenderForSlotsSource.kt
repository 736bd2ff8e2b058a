package io.dcloud.uniappxv.vue.dynamic

internal data class TemplateRenderForSlotsSource(
    val source: Any?,
    val renderBlock: TemplateRenderBlockHandle
)
