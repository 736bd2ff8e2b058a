/*
 * Forwards text-layout property calls to the node returned by requireTextLayoutNode. Max lines
 * arrives as a Float and is truncated toward zero to Int, so 2.9 becomes 2.
 */
package io.dcloud.uniappxv.vue.dynamic_adapter

import io.dcloud.uniappxv.vue.dynamic.ITemplateRenderTextLayoutPropertyHostAdapter

/**
 * Android 端 textLayout 属性 adapter，负责把 ABI 语义映射到 `UniTextLayout` 的内容和排版属性。  
 */
internal class AndroidTemplateRenderTextLayoutPropertyHostAdapter : ITemplateRenderTextLayoutPropertyHostAdapter {
    override fun setText(node: Any, value: String) {
        node.requireTextLayoutNode().setText(value)
    }

    override fun setMaxLines(node: Any, value: Float) {
        node.requireTextLayoutNode().setMaxLines(value.toInt())
    }
}
