/*
 * Bundles the helper, view factory, property and style host adapters with a replaceable shared
 * data instance, a style host factory, an optional runtime-bound style payload lookup, and a
 * mutable flatten value that starts at 0.
 */
package io.dcloud.uniappxv.vue.dynamic

internal class TemplateRenderNativeViewTemplateRenderContext(
    val helperAdapter: ITemplateRenderNativeViewHelperHostAdapter,
    val factoryAdapter: ITemplateRenderNativeViewFactoryHostAdapter,
    val propertyAdapter: ITemplateRenderNativeViewPropertyHostAdapter,
    val styleAdapter: ITemplateRenderNativeViewStyleHostAdapter,
    var sharedDataInstance: IUniDynamicSharedData,
    val styleHostFactory: ITemplateRenderStyleHostFactory,
    val runtimeBoundStylePayloadLookup: TemplateRenderRuntimeBoundTemplateStylePayloadLookup? = null,
    var flatten: Int = 0,
)
