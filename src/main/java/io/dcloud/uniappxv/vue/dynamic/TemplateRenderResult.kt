/*
 * Wraps the untyped value that a template render call returns, which may be null.
 */
package io.dcloud.uniappxv.vue.dynamic

data class TemplateRenderResult(
    val returnValue: Any?,
)
