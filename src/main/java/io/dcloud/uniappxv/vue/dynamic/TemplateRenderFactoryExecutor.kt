/*
 * A sealed executor type with one render overload for each of the two context types.
 */
package io.dcloud.uniappxv.vue.dynamic

internal sealed interface TemplateRenderFactoryExecutor {
    fun render(context: TemplateRenderNativeViewTemplateRenderContext): Any?

    fun render(context: TemplateRenderKotlinElementTemplateRenderContext): Any?
}
