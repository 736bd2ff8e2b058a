package io.dcloud.uniappxv.vue.dynamic

/**
 * native-view 运行时使用的宿主绑定集合：helper、factory、property、style 适配器与共享数据字段追踪器。
 */
data class TemplateRenderNativeViewHostBindings(
    override val helperAdapter: ITemplateRenderNativeViewHelperHostAdapter,
    override val factoryAdapter: ITemplateRenderNativeViewFactoryHostAdapter,
    override val propertyAdapter: ITemplateRenderNativeViewPropertyHostAdapter,
    override val styleAdapter: ITemplateRenderNativeViewStyleHostAdapter,
    override val sharedDataFieldTracker: IDynamicSharedDataFieldTracker
) : ITemplateRenderNativeViewHostBindings
