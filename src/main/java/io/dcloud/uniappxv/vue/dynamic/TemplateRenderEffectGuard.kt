/*
 * Holds an ordered list of guard groups, each pairing a flag group with a mask.
 */
package io.dcloud.uniappxv.vue.dynamic

data class TemplateRenderEffectGuard(
  val groups: List<TemplateRenderEffectGuardGroup>,
)
