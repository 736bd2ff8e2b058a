/*
 * Bundles the factory, property and style adapters into one ITemplateRenderTextLayoutHostBindings
 * value. The data class supplies equality and copy.
 */
package io.dcloud.uniappxv.vue.dynamic

internal data class TemplateRenderTextLayoutHostBindings(
  override val factoryAdapter: ITemplateRenderTextLayoutFactoryHostAdapter,
  override val propertyAdapter: ITemplateRenderTextLayoutPropertyHostAdapter,
  override val styleAdapter: ITemplateRenderTextLayoutStyleHostAdapter
) : ITemplateRenderTextLayoutHostBindings
