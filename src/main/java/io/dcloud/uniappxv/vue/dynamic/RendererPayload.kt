/*
 * Immutable program for one renderer: a renderer id, a register count, and a constant pool, render
 * instructions and callbacks, which default to empty lists.
 */
package io.dcloud.uniappxv.vue.dynamic

data class RendererPayload(
    val renderer: Int,
    val regCount: Int,
    val constPool: List<Any?> = emptyList(),
    val render: List<TemplateRenderInstruction> = emptyList(),
    val callbacks: List<TemplateRenderCallback> = emptyList()
)
