/*
 * Holds the fid, eid and ordered ops run for one text layout.
 */
package io.dcloud.uniappxv.vue.dynamic

internal data class TemplateRenderTextLayoutEntry(
  val fid: Int,
  val eid: Int,
  val ops: List<TemplateRenderTextLayoutOp>
)
