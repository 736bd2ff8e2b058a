package io.dcloud.uniappxv.vue.dynamic

/**
 * 渲染工厂读取上下文。
 */
internal data class TemplateRenderFactoryReadContext(
    val renderer: Int,
    /** nodeId 数量。 */
    val nodeIdCount: Int,
)
