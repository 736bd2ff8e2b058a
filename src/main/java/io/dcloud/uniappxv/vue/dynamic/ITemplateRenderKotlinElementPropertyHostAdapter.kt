/*
 * Declares host setters for element properties: string values for id, text and custom tag name, a
 * Float for max lines, and hover timing and propagation settings.
 */
package io.dcloud.uniappxv.vue.dynamic

interface ITemplateRenderKotlinElementPropertyHostAdapter {
    fun setId(node: Any?, value: String)

    fun setText(node: Any?, value: String)

    fun setCustomTagName(node: Any?, value: String)

    fun setMaxLines(node: Any?, value: Float)

    fun hoverStartTime(node: Any?, value: Float)

    fun hoverStayTime(node: Any?, value: Float)

    fun hoverStopPropagation(node: Any?, value: Boolean)
}
