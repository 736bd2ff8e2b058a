/*
 * Host hooks that set the text and the max-lines value on a text layout node passed as an untyped
 * handle.
 */
package io.dcloud.uniappxv.vue.dynamic

interface ITemplateRenderTextLayoutPropertyHostAdapter {
    fun setText(node: Any, value: String)
    fun setMaxLines(node: Any, value: Float)
}
