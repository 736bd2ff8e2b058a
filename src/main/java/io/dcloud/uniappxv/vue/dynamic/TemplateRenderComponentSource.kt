/*
 * Wraps a component with its raw slots and a single-root flag, defaulting to empty slots.
 */
package io.dcloud.uniappxv.vue.dynamic

data class TemplateRenderComponentSource(
  val component: Any?,
  override val rawSlots: TemplateRenderRawSlots = TemplateRenderRawSlots(),
  val isSingleRoot: Boolean = false
) : TemplateRenderRawSlotsSource
