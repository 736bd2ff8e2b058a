/*
 * Immutable value grouping a renderer value, three counts and three byte lengths.
 */
package io.dcloud.uniappxv.vue.dynamic

data class TemplateRenderBinaryPayloadHeader(
    val renderer: Int,
    val renderInstructionCount: Int,
    val callbackCount: Int,
    val regCount: Int,
    val constPoolByteLength: Int,
    val callbackMetaByteLength: Int,
    val codeByteLength: Int
)
