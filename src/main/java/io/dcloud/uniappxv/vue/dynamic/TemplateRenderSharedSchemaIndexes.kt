/*
 * Lookup tables over the shared schema: plain class and field lists plus nullable slot lists,
 * where a null entry means no class or field list is present.
 */
package io.dcloud.uniappxv.vue.dynamic

internal data class TemplateRenderSharedSchemaIndexes(
    val classes: List<DynamicSharedDataClassDefinition>,
    val classSlots: List<DynamicSharedDataClassDefinition?>,
    val fields: List<TemplateRenderSharedField>,
    val classFields: List<List<TemplateRenderSharedField>?>,
    val fieldSlots: List<List<TemplateRenderSharedField?>?>,
)
