package io.dcloud.uniappxv.vue.dynamic_adapter

import io.dcloud.uniappxv.vue.dynamic.ITemplateRenderTextLayoutFactoryHostAdapter

/**
 * Android 端 textLayout 工厂 adapter，负责把 `createTextLayout` ABI 调用转发到当前 owner 对应的页面。  
 */
internal class AndroidTemplateRenderTextLayoutFactoryHostAdapter(
    private val owner: TemplateRenderOwnerContext,
) : ITemplateRenderTextLayoutFactoryHostAdapter {
    /**
     * The node id is forwarded unchanged, and the layout is created by the page the owner holds at
     * the time of the call.
     */
    override fun createTextLayout(nodeId: Int): Any {
        return owner.page.createTextLayout(nodeId)
    }
}
