/*
 * Read-only data class holding four kotlin-element host adapters and a shared data field tracker.
 * Each one overrides a property of ITemplateRenderKotlinElementHostBindings.
 */
package io.dcloud.uniappxv.vue.dynamic

data class TemplateRenderKotlinElementHostBindings(
  override val helperAdapter: ITemplateRenderKotlinElementHelperHostAdapter,
  override val factoryAdapter: ITemplateRenderKotlinElementFactoryHostAdapter,
  override val propertyAdapter: ITemplateRenderKotlinElementPropertyHostAdapter,
  override val styleAdapter: ITemplateRenderKotlinElementStyleHostAdapter,
  override val sharedDataFieldTracker: IDynamicSharedDataFieldTracker
) : ITemplateRenderKotlinElementHostBindings
