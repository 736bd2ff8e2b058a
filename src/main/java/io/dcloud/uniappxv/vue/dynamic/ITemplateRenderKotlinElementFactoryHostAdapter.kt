package io.dcloud.uniappxv.vue.dynamic

/**
 * Adapter surface used by the Kotlin element factories to create and link elements.
 */
interface ITemplateRenderKotlinElementFactoryHostAdapter {
    /** Creates a plain view element. */
    fun createViewElement(flatten: Boolean): Any?
    /** Creates a text element. */
    fun createTextElement(flatten: Boolean): Any?
    /** Creates a text node. */
    fun createTextNode(): Any?
    /** Appends a child into the parent. */
    fun appendChild(parent: Any?, child: Any?)
    /** Creates a scroll view element. */
    fun createScrollViewElement(): Any?
    /** Creates a native view element. */
    fun createNativeViewElement(): Any?
    /** Creates a nested-scroll header element. */
    fun createNestedScrollHeaderElement(): Any?
    /** Creates a nested-scroll body element. */
    fun createNestedScrollBodyElement(): Any?
    /** Creates an image element. */
    fun createImageElement(flatten: Boolean): Any?
    /** Creates a custom native element with the given tag name. */
    fun createCustomNativeElement(tagName: String, flatten: Boolean): Any?
    /** Creates a comment node. */
    fun createComment(): Any?
    /** Creates a native rich-text element. */
    fun createRichTextNativeElement(): Any?
}
