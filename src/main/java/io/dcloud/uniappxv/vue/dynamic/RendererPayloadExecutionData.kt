/*
 * Execution tables built from one RendererPayload. The per-callback arrays are indexed by callback
 * id and hold null where an id has no entry.
 */
package io.dcloud.uniappxv.vue.dynamic

internal data class RendererPayloadExecutionData(
    val payload: RendererPayload,
    val renderInstructions: Array<TemplateRenderInstruction>,
    val callbackInstructionsById: Array<Array<TemplateRenderInstruction>?>,
    val callbackSlots: Array<TemplateRenderCallback?>,
    val callbackResetRegisterIndexesById: Array<IntArray?>,
    val registerIndexListByOperand: MutableMap<Int, IntArray>
)
