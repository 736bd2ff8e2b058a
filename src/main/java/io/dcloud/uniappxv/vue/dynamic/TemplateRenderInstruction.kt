package io.dcloud.uniappxv.vue.dynamic

/**
 * 模板渲染指令：操作码及三个操作数。
 *
 * @param op 操作码，标识具体操作类型
 * @param a 第一个操作数
 * @param b 第二个操作数
 * @param c 第三个操作数
 */
data class TemplateRenderInstruction(
    val op: Int,
    val a: Int,
    val b: Int,
    val c: Int
)
