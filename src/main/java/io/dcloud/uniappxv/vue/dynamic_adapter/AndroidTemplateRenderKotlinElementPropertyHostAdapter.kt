/*
 * Applies element properties coming from template rendering onto runtime elements. Each method
 * first resolves the untyped node through requireElementNode. Id and custom tag name are set on
 * any element. Hover and text properties are applied only after a safe cast to
 * UniHoverClassElement or UniTextElement, and the call does nothing when the element is not of
 * that type.
 */
package io.dcloud.uniappxv.vue.dynamic_adapter

import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniHoverClassElement
import io.dcloud.uniappxv.runtime.UniTextElement
import io.dcloud.uniappxv.vue.dynamic.ITemplateRenderKotlinElementPropertyHostAdapter

internal class AndroidTemplateRenderKotlinElementPropertyHostAdapter : ITemplateRenderKotlinElementPropertyHostAdapter {
    override fun hoverStartTime(node: Any?, value: Float) {
        // If the node is not a hover-class element, the value is dropped without an error, so a
        // wrong element type goes unnoticed here.
        requireElementNode(node).let { elem -> (elem as? UniHoverClassElement)?.hoverStartTime(value) }
    }

    override fun hoverStayTime(node: Any?, value: Float) {
        requireElementNode(node).let { elem -> (elem as? UniHoverClassElement)?.hoverStayTime(value) }
    }

    override fun hoverStopPropagation(node: Any?, value: Boolean) {
        requireElementNode(node).let { elem -> (elem as? UniHoverClassElement)?.hoverStopPropagation(value) }
    }

    override fun setCustomTagName(node: Any?, value: String) {
        requireElementNode(node).setCustomTagName(value)
    }

    override fun setId(node: Any?, value: String) {
        requireElementNode(node).id = value
    }

    override fun setMaxLines(node: Any?, value: Float) {
        // Max lines arrives as a Float and is passed on unchanged; non-text elements ignore it.
        requireElementNode(node).let { elem -> (elem as? UniTextElement)?.setMaxLines(value) }
    }

    override fun setText(node: Any?, value: String) {
        requireElementNode(node).let { elem -> (elem as? UniTextElement)?.setText(value) }
    }
}
