/*
 * Wraps one possibly null style value bound to a template operation.
 */
package io.dcloud.uniappxv.vue.dynamic

internal data class TemplateRenderRuntimeBoundTemplateStylePayload(
    val value: Any?,
)
