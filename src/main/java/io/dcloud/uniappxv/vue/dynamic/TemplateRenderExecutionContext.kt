/*
 * Declares what template rendering code needs from its host: shared data and its field tracker,
 * execution data, and a callback table. It also exposes mutable callback scratch and effect-guard
 * state, plus operations to render a factory, look up an executor, stringify values, apply setters
 * and register render effects.
 */
package io.dcloud.uniappxv.vue.dynamic

internal interface TemplateRenderExecutionContext {
  val sharedDataInstance: IUniDynamicSharedData
  val sharedDataFieldTracker: IDynamicSharedDataFieldTracker
  val executionData: RendererPayloadExecutionData
  val callbacks: Array<TemplateRenderCallback?>

  var callbackParamScratch: Array<Any?>
  var callbackParamScratchInUse: Boolean

  var effectGuardFlagValues: IntArray
  var effectGuardFlagStamps: IntArray
  var effectGuardFlagEpoch: Int

  fun renderTemplateFactory(
    templateFactoryExecutor: TemplateRenderFactoryExecutor,
    sharedDataInstance: IUniDynamicSharedData,
  ): Any?
  fun requireTemplateFactoryExecutor(templateId: Int): TemplateRenderFactoryExecutor
  fun toDisplayString(value: Any?): Any?
  fun applyPropertySetter(node: Any?, setterId: Int, value: Any?)
  fun renderEffect(callback: (Boolean) -> Any?, noLifecycle: Boolean)
}
