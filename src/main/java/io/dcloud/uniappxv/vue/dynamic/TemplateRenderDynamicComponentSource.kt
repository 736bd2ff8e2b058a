/*
 * Pairs a block handle getter with raw slots, which default to empty, and two flags that default
 * to false.
 */
package io.dcloud.uniappxv.vue.dynamic

data class TemplateRenderDynamicComponentSource(
  val getter: TemplateRenderBlockHandle,
  override val rawSlots: TemplateRenderRawSlots = TemplateRenderRawSlots(),
  val isSingleRoot: Boolean = false,
  val once: Boolean = false,
) : TemplateRenderRawSlotsSource
