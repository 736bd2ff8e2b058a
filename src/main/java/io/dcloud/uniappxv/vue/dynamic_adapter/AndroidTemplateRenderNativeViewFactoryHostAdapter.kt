/*
 * Creates native views for template rendering by forwarding each request to the page of the owner
 * context held by the base adapter. Counter updates and every kind of view creation go straight to
 * that page, and the views come back untyped.
 */
package io.dcloud.uniappxv.vue.dynamic_adapter

import io.dcloud.uniappxv.runtime.UniNativeScrollViewOptions
import io.dcloud.uniappxv.vue.dynamic.ITemplateRenderNativeViewFactoryHostAdapter

internal class AndroidTemplateRenderNativeViewFactoryHostAdapter(owner: TemplateRenderOwnerContext) : BaseTemplateRenderFactoryHostAdapter(owner), ITemplateRenderNativeViewFactoryHostAdapter {

    override fun increaseNativeViewCounter(count: Int) {
        owner.page.increaseNativeViewCounter(count)
    }

    override fun createNativeView(flatten: Boolean): Any? {
        return owner.page.createNativeView(flatten)
    }

    override fun createNativeTextView(flatten: Boolean): Any? {
        return owner.page.createNativeTextView(flatten)
    }

    override fun createNativeImageView(flatten: Boolean): Any? {
        return owner.page.createNativeImageView(flatten)
    }

    override fun createNativeRichTextNativeView(): Any? {
        return owner.page.createNativeRichTextNativeView()
    }

    override fun createNativeCustomView(): Any? {
        return owner.page.createNativeCustomView()
    }

    /**
     * The nested-scroll header is created as a sticky header view.
     */
    override fun createNativeNestedScrollHeaderView(): Any? {
        return owner.page.createNativeStickyHeaderView()
    }

    /**
     * The nested-scroll body has no dedicated page call and is created as a plain custom view.
     */
    override fun createNativeNestedScrollBodyView(): Any? {
        return owner.page.createNativeCustomView()
    }

    /**
     * The direction int is converted by toNativeScrollViewDirection and bundled with the refresher
     * flag into UniNativeScrollViewOptions.
     */
    override fun createNativeScrollView(direction: Int, refresherEnabled: Boolean): Any? {
        return owner.page.createNativeScrollView(UniNativeScrollViewOptions(toNativeScrollViewDirection(direction), refresherEnabled))
    }
}
