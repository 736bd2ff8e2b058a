/*
 * Carries initial register values and an optional factory lookup, both defaulting to empty or
 * absent.
 */
package io.dcloud.uniappxv.vue.dynamic

internal data class TemplateRenderBaseRenderOptions(
    val initialRegisters: List<Any?> = emptyList(),
    val templateFactoryLookup: TemplateRenderFactoryLookup? = null
)

internal val TEMPLATE_RENDER_EMPTY_BASE_RENDER_OPTIONS = TemplateRenderBaseRenderOptions()
