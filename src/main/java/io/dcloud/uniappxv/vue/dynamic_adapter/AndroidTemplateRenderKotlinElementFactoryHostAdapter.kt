/*
 * Creates page elements for dynamic template rendering and attaches children to them. Each create
 * call is forwarded to the owner's page, with flatten flags passed through unchanged. Comment and
 * text nodes are created with empty content. Child attachment first resolves the parent to an
 * element node. It accepts UniElement children, applies String children as text only on
 * UniTextElement parents, ignores null, and raises an error for any other kind of child.
 */
package io.dcloud.uniappxv.vue.dynamic_adapter

import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniTextElement
import io.dcloud.uniappxv.vue.dynamic.ITemplateRenderKotlinElementFactoryHostAdapter

internal class AndroidTemplateRenderKotlinElementFactoryHostAdapter(
    owner: TemplateRenderOwnerContext
) : BaseTemplateRenderFactoryHostAdapter(owner), ITemplateRenderKotlinElementFactoryHostAdapter {

    override fun createComment(): Any? = owner.page.createComment("")

    override fun createCustomNativeElement(tagName: String, flatten: Boolean): Any? {
        return owner.page.createCustomNativeElement(tagName, flatten)
    }

    override fun createImageElement(flatten: Boolean): Any? = owner.page.createImageElement(flatten)

    override fun createNativeViewElement(): Any? = owner.page.createNativeViewElement()

    override fun createNestedScrollBodyElement(): Any? = owner.page.createNestedScrollBodyElement()

    override fun createNestedScrollHeaderElement(): Any? = owner.page.createNestedScrollHeaderElement()

    override fun createRichTextNativeElement(): Any? = owner.page.createRichTextNativeElement()

    override fun createScrollViewElement(): Any? = owner.page.createScrollViewElement()

    override fun createTextElement(flatten: Boolean): Any? = owner.page.createTextElement(flatten)

    override fun createTextNode(): Any? = owner.page.createTextNode("")

    override fun createViewElement(flatten: Boolean): Any? = owner.page.createViewElement(flatten)

    override fun appendChild(parent: Any?, child: Any?) {
        // The parent is resolved before the child is examined, so requireElementNode runs even
        // when the child is null and nothing is appended.
        val target = requireElementNode(parent)
        when (child) {
            null -> Unit
            is UniElement -> target.appendChild(child)
            is String -> if (target is UniTextElement) {
                target.setText(child)
            }

            else -> error("Dynamic render data adapter expected a kotlin-element child.")
        }
    }
}
