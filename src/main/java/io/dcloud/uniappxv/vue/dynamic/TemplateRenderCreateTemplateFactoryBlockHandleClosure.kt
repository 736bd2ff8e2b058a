/*
 * Block handle that ignores its arguments and renders a template factory through the execution
 * context. The forms without an override use the captured shared data; the override form passes
 * the given instance instead.
 */
package io.dcloud.uniappxv.vue.dynamic

internal class TemplateRenderCreateTemplateFactoryBlockHandleClosure(
    private val context: TemplateRenderExecutionContext,
    private val executor: TemplateRenderFactoryExecutor,
    private val sharedData: IUniDynamicSharedData
) : TemplateRenderBlockHandle {
    override fun invoke(args: List<Any?>): Any? = context.renderTemplateFactory(executor, sharedData)

    override fun invoke0(): Any? = context.renderTemplateFactory(executor, sharedData)

    override fun invoke(
        args: List<Any?>,
        sharedDataInstance: IUniDynamicSharedData
    ): Any? = context.renderTemplateFactory(executor, sharedDataInstance = sharedDataInstance)
}
