/*
 * Renders a canvas component with no reactive state. The element form is a single custom native
 * element tagged "canvas", flattened only when get_flatten() returns 1, and the native-view form
 * is a single custom native view. Each factory is invoked once as soon as it is made.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.shareddata.UniSharedDataComponentOptions
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.vue.__elementVueReactivity
import io.dcloud.uniappxv.vue.__nativeViewVueReactivity
import io.dcloud.uniappxv.vue.elementFactory
import io.dcloud.uniappxv.vue.nativeViewFactory

internal class UniCanvasComponentSharedData(scope: UniSharedDataPage, options: UniSharedDataComponentOptions): UniSharedDataComponent(scope, options) {
    override fun get_filename(): String = "uni_modules/uni-canvas-dom2/components/canvas/canvas.uvue"
    override fun _renderKotlinElement(): Any? {
        val page = this.get_page()
        val reactivity = __elementVueReactivity
        return (elementFactory(page, fun (page: UniPage): UniElement {
            return page.createCustomNativeElement("canvas", this.get_flatten() != 0 && this.get_flatten() == 1)
        }
        , true)?.invoke() as UniElement)
    }
    override fun _renderNativeView(): Any? {
        val page = this.get_page()
        val reactivity = __nativeViewVueReactivity
        // The array holds one custom view, so index 0 is the whole result; a null factory makes
        // the cast throw before indexing.
        return (nativeViewFactory(page, fun (page: UniPage): Array<UniNativeBaseView> {
            return arrayOf<UniNativeBaseView>(
                page.createNativeCustomView()
            )
        }
        , true)?.invoke() as Array<UniNativeBaseView>)[0]
    }
}
