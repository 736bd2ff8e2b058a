/*
 * Groups a shared schema with optional template factories and text layouts and a required list of
 * renderer payloads.
 */
package io.dcloud.uniappxv.vue.dynamic

internal data class TemplateRenderDecodedBundle(
  val sharedSchema: TemplateRenderSharedSchema,
  val templateFactories: List<TemplateRenderFactory>?,
  val textLayouts: List<TemplateRenderTextLayoutEntry>? = null,
  @Suppress("MemberVisibilityCanBePrivate")
  val programs: List<RendererPayload>,
)
