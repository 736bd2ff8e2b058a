/*
 * Pairs an integer flag group with an integer mask; both take part in equality.
 */
package io.dcloud.uniappxv.vue.dynamic

data class TemplateRenderEffectGuardGroup(
  val flagGroup: Int,
  val mask: Int,
)
