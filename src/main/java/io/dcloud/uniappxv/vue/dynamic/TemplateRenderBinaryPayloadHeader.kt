package io.dcloud.uniappxv.vue.dynamic

internal data class TemplateRenderBinaryPayloadHeader(
    val renderer: Int,
    val renderInstructionCount: Int,
    val callbackCount: Int,
    val regCount: Int,
    val constPoolByteLength: Int,
    val callbackMetaByteLength: Int,
    val codeByteLength: Int
)
