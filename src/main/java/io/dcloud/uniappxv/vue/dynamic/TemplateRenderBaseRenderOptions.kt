package io.dcloud.uniappxv.vue.dynamic

data class TemplateRenderBaseRenderOptions(
    val initialRegisters: List<Any?> = emptyList(),
    val templateFactoryLookup: TemplateRenderFactoryLookup? = null
)
