/*
 * Holds one payload's header plus raw bytes for its constants, callback metadata and code.
 */
package io.dcloud.uniappxv.vue.dynamic

data class TemplateRenderBinaryPayloadBlob(
    val header: TemplateRenderBinaryPayloadHeader,
    val constPoolBytes: ByteArray,
    val callbackMetaBytes: ByteArray,
    val codeBytes: ByteArray
)
