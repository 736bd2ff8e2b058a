/*
 * Holds the shared schema's class and field counts alongside their definition lists.
 */
package io.dcloud.uniappxv.vue.dynamic

data class TemplateRenderSharedSchema(
    val classCount: Int,
    val fieldCount: Int,
    val classes: List<DynamicSharedDataClassDefinition>,
    val fields: List<TemplateRenderSharedField>,
)
