/*
 * Builds the two concrete runtimes over one bundle: renderer 1 draws through Kotlin element host
 * bindings and renderer 2 through native view host bindings. Both use the engine's preparePayload
 * as their warmup step. Each captures its host bindings in the render lambda, so the runtime
 * itself never holds them. A new default engine is made on each call unless one is passed in, so
 * two runtimes share an engine only when the caller supplies the same one.
 */
package io.dcloud.uniappxv.vue.dynamic

internal fun createTemplateRenderKotlinElementRuntime(
    templateRenderBundle: TemplateRenderBundle,
    hostBindings: ITemplateRenderKotlinElementHostBindings,
    styleHostFactory: ITemplateRenderStyleHostFactory,
    templateRenderEngine: TemplateRender = TemplateRender(),
): TemplateRenderRuntime {
    return TemplateRenderRuntime(
        bundle = templateRenderBundle,
        // renderer id of the Kotlin element renderer
        rendererId = 1,
        styleHostFactory = styleHostFactory,
        preparePayload = templateRenderEngine::preparePayload,
    ) { payload, data, options ->
        templateRenderEngine.renderKotlinElementPayload(payload, data, options, hostBindings)
    }
}

internal fun createTemplateRenderNativeViewRuntime(
    templateRenderBundle: TemplateRenderBundle,
    hostBindings: ITemplateRenderNativeViewHostBindings,
    styleHostFactory: ITemplateRenderStyleHostFactory,
    templateRenderEngine: TemplateRender = TemplateRender(),
): TemplateRenderRuntime {
    return TemplateRenderRuntime(
        bundle = templateRenderBundle,
        // renderer id of the native view renderer
        rendererId = 2,
        styleHostFactory = styleHostFactory,
        preparePayload = templateRenderEngine::preparePayload,
    ) { payload, data, options ->
        templateRenderEngine.renderNativeViewPayload(payload, data, options, hostBindings)
    }
}
