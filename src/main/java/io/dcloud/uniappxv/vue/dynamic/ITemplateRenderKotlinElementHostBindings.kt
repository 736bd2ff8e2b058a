/*
 * Bundles the four Kotlin element host adapters and a shared-data field tracker, so one bindings
 * object exposes every host entry point the element renderer needs.
 */
package io.dcloud.uniappxv.vue.dynamic

interface ITemplateRenderKotlinElementHostBindings {
    val helperAdapter: ITemplateRenderKotlinElementHelperHostAdapter

    val propertyAdapter: ITemplateRenderKotlinElementPropertyHostAdapter

    val styleAdapter: ITemplateRenderKotlinElementStyleHostAdapter

    val factoryAdapter: ITemplateRenderKotlinElementFactoryHostAdapter

    val sharedDataFieldTracker: IDynamicSharedDataFieldTracker
}
