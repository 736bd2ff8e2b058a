/*
 * Pairs a payload header with separate binary readers for its constant pool, callback metadata and
 * code.
 */
package io.dcloud.uniappxv.vue.dynamic

internal data class TemplateRenderBinaryPayloadBlobView(
    val header: TemplateRenderBinaryPayloadHeader,
    val constPoolReader: TemplateRenderBinaryReader,
    val callbackMetaReader: TemplateRenderBinaryReader,
    val codeReader: TemplateRenderBinaryReader
)
