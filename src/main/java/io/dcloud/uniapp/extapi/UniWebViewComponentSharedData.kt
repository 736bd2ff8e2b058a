/*
 * Describes a web-view component whose shared data has no reactive fields of its own. The element
 * path creates one custom native "web-view" element, and the native path creates one custom native
 * view and returns it.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.shareddata.UniSharedDataComponentOptions
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.vue.__elementVueReactivity
import io.dcloud.uniappxv.vue.__nativeViewVueReactivity
import io.dcloud.uniappxv.vue.elementFactory
import io.dcloud.uniappxv.vue.nativeViewFactory

class UniWebViewComponentSharedData : UniSharedDataComponent {
    constructor(scope: UniSharedDataPage, options: UniSharedDataComponentOptions) : super(scope, options) {}

    private val _filename = "uni_modules/uni-web-view/components/web-view/web-view.uvue"
    override fun get_filename(): String {
        return _filename
    }

    override fun _renderKotlinElement(): Any {
        val page = get_page()
        val r = __elementVueReactivity
        // The flatten argument is true only when get_flatten() returns exactly 1. Null or any
        // other value gives false.
        val _component_web_view_factory = elementFactory(page, { p: UniPage ->
            p.createCustomNativeElement("web-view", get_flatten() != null && get_flatten() == 1)
        }, true);
        val _component_web_view = _component_web_view_factory()
        return _component_web_view
    }

    override fun _renderNativeView(): Any {
        val page = get_page()
        val r = __nativeViewVueReactivity
        val _component_web_view_factory = nativeViewFactory(page, { p: UniPage ->
            arrayOf(p.createNativeCustomView())
        }, true);
        // The factory yields an array of one element, and that element becomes the returned view.
        val _component_web_view_arr = _component_web_view_factory() as Array<UniNativeBaseView>
        val _component_web_view = _component_web_view_arr[0]
        return _component_web_view
    }
}
