/*
 * Bundles the native-view helper, property, style and factory adapters with the shared-data field
 * tracker into one bindings object.
 */
package io.dcloud.uniappxv.vue.dynamic

interface ITemplateRenderNativeViewHostBindings {
    val helperAdapter: ITemplateRenderNativeViewHelperHostAdapter

    val propertyAdapter: ITemplateRenderNativeViewPropertyHostAdapter

    val styleAdapter: ITemplateRenderNativeViewStyleHostAdapter

    val factoryAdapter: ITemplateRenderNativeViewFactoryHostAdapter

    val sharedDataFieldTracker: IDynamicSharedDataFieldTracker
}
