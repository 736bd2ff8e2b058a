package io.dcloud.uniappxv.vue.dynamic

/**
 * Data-class equality compares bytes by array identity, not by contents.
 */
internal data class TemplateRenderBinarySection(
    val kind: Int,
    val length: Int,
    val bytes: ByteArray
)
