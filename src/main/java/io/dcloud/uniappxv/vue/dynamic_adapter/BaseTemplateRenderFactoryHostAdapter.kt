package io.dcloud.uniappxv.vue.dynamic_adapter

/**
 * 描述动态模板工厂类 helper 共享的 owner 行为。
 */
internal open class BaseTemplateRenderFactoryHostAdapter(
    protected val owner: TemplateRenderOwnerContext,
)
