/*
 * Render options hold a required style host factory, initial registers that default to empty, and
 * two lookups that default to null.
 */
package io.dcloud.uniappxv.vue.dynamic

internal data class TemplateRenderOptions(
    val styleHostFactory: ITemplateRenderStyleHostFactory,
    val initialRegisters: List<Any?> = emptyList(),
    val templateFactoryLookup: TemplateRenderFactoryLookup? = null,
    val runtimeBoundTemplateStylePayloadLookup: TemplateRenderRuntimeBoundTemplateStylePayloadLookup? = null,
)
