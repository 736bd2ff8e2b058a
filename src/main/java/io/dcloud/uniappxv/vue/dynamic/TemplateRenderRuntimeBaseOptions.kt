/*
 * Holds the initial registers for a render; the shared empty instance selects the cached defaults.
 */
package io.dcloud.uniappxv.vue.dynamic

data class TemplateRenderRuntimeBaseOptions(
    val initialRegisters: List<Any?> = emptyList(),
)

val TEMPLATE_RENDER_EMPTY_RUNTIME_BASE_OPTIONS = TemplateRenderRuntimeBaseOptions()
