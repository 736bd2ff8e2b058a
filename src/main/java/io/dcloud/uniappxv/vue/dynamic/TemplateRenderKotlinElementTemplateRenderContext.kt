/*
 * Bundles the host adapters, style factory and shared-data instance that element template
 * rendering reads. Only sharedDataInstance and flatten can be reassigned, and the style payload
 * lookup may be null.
 */
package io.dcloud.uniappxv.vue.dynamic

internal class TemplateRenderKotlinElementTemplateRenderContext(
    val helperAdapter: ITemplateRenderKotlinElementHelperHostAdapter,
    val factoryAdapter: ITemplateRenderKotlinElementFactoryHostAdapter,
    val propertyAdapter: ITemplateRenderKotlinElementPropertyHostAdapter,
    val styleAdapter: ITemplateRenderKotlinElementStyleHostAdapter,
    var sharedDataInstance: IUniDynamicSharedData,
    val styleHostFactory: ITemplateRenderStyleHostFactory,
    val runtimeBoundStylePayloadLookup: TemplateRenderRuntimeBoundTemplateStylePayloadLookup? = null,
    var flatten: Int = 0,
)
