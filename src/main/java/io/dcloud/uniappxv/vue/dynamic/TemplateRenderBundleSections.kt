/*
 * Holds the raw byte arrays for the three section kinds; null marks an absent section.
 */
package io.dcloud.uniappxv.vue.dynamic

internal data class TemplateRenderBundleSections(
  val sharedSchemaBytes: ByteArray?,
  val templateFactoryBytes: ByteArray?,
  val textLayoutBytes: ByteArray?
)
