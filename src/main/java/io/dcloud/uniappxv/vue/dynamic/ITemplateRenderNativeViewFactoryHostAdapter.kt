/*
 * Declares the host calls that create native views. The plain, text and image views take a flatten
 * flag, the scroll view takes a direction and a refresher flag, and the rich-text, nested-scroll
 * and custom views take no arguments.
 */
package io.dcloud.uniappxv.vue.dynamic

interface ITemplateRenderNativeViewFactoryHostAdapter {
    fun increaseNativeViewCounter(count: Int)

    fun createNativeView(flatten: Boolean): Any?

    fun createNativeTextView(flatten: Boolean): Any?

    fun createNativeImageView(flatten: Boolean): Any?

    fun createNativeScrollView(
        direction: Int,
        refresherEnabled: Boolean,
    ): Any?

    fun createNativeRichTextNativeView(): Any?

    fun createNativeNestedScrollBodyView(): Any?

    fun createNativeNestedScrollHeaderView(): Any?

    fun createNativeCustomView(): Any?
}
