/*
 * Describes one decoded callback: its identity, parent, register window for parameters, optional
 * guards and instruction list.
 */
package io.dcloud.uniappxv.vue.dynamic

data class TemplateRenderCallback(
  val id: Int,
  val parentId: Int?,
  val kind: TemplateRenderCallbackKind,
  val paramStartReg: Int,
  val paramCount: Int,
  val sharedDataParamIndex: Int?,
  val effectGuards: List<TemplateRenderEffectGuard> = emptyList(),
  val instructions: List<TemplateRenderInstruction>
)
