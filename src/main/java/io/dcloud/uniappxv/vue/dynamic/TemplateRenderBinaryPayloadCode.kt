/*
 * Holds a payload's constant values, render instructions and callbacks as typed lists.
 */
package io.dcloud.uniappxv.vue.dynamic

data class TemplateRenderBinaryPayloadCode(
    val constPool: List<Any?>,
    val render: List<TemplateRenderInstruction>,
    val callbacks: List<TemplateRenderCallback>
)
