/*
 * Describes one callback: its id, optional parent, kind, instruction count, parameter register
 * span and effect guards.
 */
package io.dcloud.uniappxv.vue.dynamic

data class TemplateRenderBinaryCallbackMeta(
    val id: Int,
    val parentId: Int?,
    val kind: TemplateRenderCallbackKind,
    val instructionCount: Int,
    val paramStartReg: Int,
    val paramCount: Int,
    val sharedDataParamIndex: Int?,
    val effectGuards: List<TemplateRenderEffectGuard>
)
