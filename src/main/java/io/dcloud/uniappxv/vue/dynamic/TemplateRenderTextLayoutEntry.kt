package io.dcloud.uniappxv.vue.dynamic

data class TemplateRenderTextLayoutEntry(
  val fid: Int,
  val eid: Int,
  val ops: List<TemplateRenderTextLayoutOp>
)
