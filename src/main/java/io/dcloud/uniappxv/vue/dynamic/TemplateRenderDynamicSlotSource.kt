/*
 * Pairs a slot name string with a render block handle.
 */
package io.dcloud.uniappxv.vue.dynamic

data class TemplateRenderDynamicSlotSource(
  val slotName: String,
  val renderBlock: TemplateRenderBlockHandle,
)
