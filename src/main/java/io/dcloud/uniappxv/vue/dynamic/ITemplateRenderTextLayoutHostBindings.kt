/*
 * Bundles the text-layout factory, property and style adapters, and unlike the other bindings it
 * carries no helper adapter or shared-data tracker.
 */
package io.dcloud.uniappxv.vue.dynamic

interface ITemplateRenderTextLayoutHostBindings {
    val factoryAdapter: ITemplateRenderTextLayoutFactoryHostAdapter

    val propertyAdapter: ITemplateRenderTextLayoutPropertyHostAdapter

    val styleAdapter: ITemplateRenderTextLayoutStyleHostAdapter
}
