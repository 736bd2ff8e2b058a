package io.dcloud.uniappxv.vue.dynamic

internal data class TemplateRenderEffectGuard(
  val groups: List<TemplateRenderEffectGuardGroup>,
)
