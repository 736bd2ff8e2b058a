package io.dcloud.uniappxv.vue.dynamic

data class TemplateRenderRuntimeBaseOptions(
    val initialRegisters: List<Any?> = emptyList(),
)
