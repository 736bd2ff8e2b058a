/*
 * Renders the ad component as a single view with no reactive state. The Kotlin element path builds
 * one native view element through a factory that is invoked at once. The native view path builds
 * one custom native view and returns the only entry of the array its factory produced.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.shareddata.UniSharedDataComponentOptions
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.vue.*

class UniAdComponentSharedData : UniSharedDataComponent {
    constructor(scope: UniSharedDataPage, options: UniSharedDataComponentOptions) : super(
        scope,
        options
    ){}
    private val _filename = "uni_modules/uni-ad-dom2/components/ad/ad.uvue"
    override fun get_filename(): String {
        return _filename
    }
    override fun _renderKotlinElement(): Any? {
        val _ctx = get_page()
        val _cache = get__elementVueReactivity()
        val _el_v1 = (elementFactory(_ctx, { __page: UniPage ->
            val _nE = __page.createNativeViewElement()
            _nE
            
        } as UniElementDefine, true))()
        // The !! makes a null result from the factory throw here instead of returning null.
        return _el_v1!!
    }
    override fun _renderNativeView(): Any? {
        val _ctx = get_page()
        val _cache = get__nativeViewVueReactivity()
        val _el = (nativeViewFactory(_ctx, { __page: UniPage ->
            val _nE = __page.createNativeCustomView()
            arrayOf(_nE)
        } as UniNativeViewDefine, true))()
        return _el[0]
    }
}
