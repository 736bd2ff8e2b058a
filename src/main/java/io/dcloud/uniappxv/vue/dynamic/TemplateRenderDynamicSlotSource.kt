package io.dcloud.uniappxv.vue.dynamic

internal data class TemplateRenderDynamicSlotSource(
  val slotName: String,
  val renderBlock: TemplateRenderBlockHandle,
)
