package io.dcloud.uniappxv.vue.dynamic

internal data class TemplateRenderEffectGuardGroup(
  val flagGroup: Int,
  val mask: Int,
)
