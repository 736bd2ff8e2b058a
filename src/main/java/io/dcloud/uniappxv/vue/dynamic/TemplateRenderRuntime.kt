/*
 * Ties one renderer id of a template bundle to an injected prepare function and an injected render
 * function, so a caller can warm the renderer up once and then render shared data many times.
 * Building the object looks up the renderer's payload and binds default render options at once.
 * render first checks that the shared data supports this renderer. It then hands the payload, the
 * data and either the cached options or newly bound ones to the render function.
 */
package io.dcloud.uniappxv.vue.dynamic

class TemplateRenderRuntime internal constructor(
    private val bundle: TemplateRenderBundle,
    private val rendererId: Int,
    private val styleHostFactory: ITemplateRenderStyleHostFactory,
    private val preparePayload: (RendererPayload) -> Unit,
    private val renderPayload: (RendererPayload, IUniDynamicSharedData, TemplateRenderOptions) -> TemplateRenderResult,
) {
    private val payload = bundle.requirePayload(rendererId)
    private val renderOptions = bundle.bindRenderOptions(
        rendererId,
        TemplateRenderOptions(
            styleHostFactory = styleHostFactory,
            initialRegisters = TEMPLATE_RENDER_EMPTY_RUNTIME_BASE_OPTIONS.initialRegisters,
        ),
    )

    internal fun templateRenderBundle(): TemplateRenderBundle = bundle

    fun renderer(): Int = rendererId

    fun warmup() {
        bundle.warmupRenderer(rendererId)
        bundle.requireSharedSchema()
        preparePayload(payload)
    }

    internal fun createRenderOptions(
        baseOptions: TemplateRenderRuntimeBaseOptions = TEMPLATE_RENDER_EMPTY_RUNTIME_BASE_OPTIONS,
    ): TemplateRenderOptions {
        // This is an identity check: only the shared default object reuses the cached options, and
        // an equal but distinct empty instance is bound again.
        return if (baseOptions === TEMPLATE_RENDER_EMPTY_RUNTIME_BASE_OPTIONS) {
            renderOptions
        } else {
            bundle.bindRenderOptions(
                rendererId,
                TemplateRenderOptions(
                    styleHostFactory = styleHostFactory,
                    initialRegisters = baseOptions.initialRegisters,
                ),
            )
        }
    }

    fun render(
        sharedDataInstance: IUniDynamicSharedData,
        baseOptions: TemplateRenderRuntimeBaseOptions = TEMPLATE_RENDER_EMPTY_RUNTIME_BASE_OPTIONS,
    ): TemplateRenderResult {
        sharedDataInstance.requireSupportedRenderer(rendererId)
        return renderPayload(
            payload,
            sharedDataInstance,
            createRenderOptions(baseOptions),
        )
    }
}
