/*
 * Pairs a source value with a render block handle; data class equality compares both fields.
 */
package io.dcloud.uniappxv.vue.dynamic

data class TemplateRenderForSlotsSource(
    val source: Any?,
    val renderBlock: TemplateRenderBlockHandle
)
