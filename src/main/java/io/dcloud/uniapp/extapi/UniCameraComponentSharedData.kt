/*
 * Renders a camera component in two forms with no reactive state. The element form builds a custom
 * native element tagged "camera" that holds a native view element with a fixed id. The native-view
 * form builds a plain native view followed by a custom native view. Each form invokes its factory
 * once and returns only the outer node.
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
import io.dcloud.uniappxv.vue.childElement
import io.dcloud.uniappxv.vue.elementFactory
import io.dcloud.uniappxv.vue.nativeViewFactory

internal class UniCameraComponentSharedData(scope: UniSharedDataPage, options: UniSharedDataComponentOptions): UniSharedDataComponent(scope, options) {
    override fun get_filename(): String = "uni_modules/uni-camera/components/camera/camera.uvue"
    override fun _renderKotlinElement(): Any? {
        val page = this.get_page()
        val reactivity = __elementVueReactivity
        val elementFactoryInvoke = elementFactory(page, fun (page: UniPage): UniElement {
            // Flattening applies only when get_flatten() returns 1.
            val el = page.createCustomNativeElement("camera", this.get_flatten() != 0 && this.get_flatten() == 1)
            val ne = page.createNativeViewElement()
            ne.id = "uni-camera-bW5hdGl2ZS1jYW1lcmE="
            el.appendChild(ne as UniElement)
            return el
        }
        , true)?.invoke() as UniElement
        val elementChildNode = childElement(elementFactoryInvoke)
        return elementFactoryInvoke
    }
    override fun _renderNativeView(): Any? {
        val page = this.get_page()
        val reactivity = __nativeViewVueReactivity
        // Index 0 is the outer view returned to the caller, and index 1 is the custom view created
        // after it.
        val t0 = (nativeViewFactory(page, fun (page: UniPage): Array<UniNativeBaseView> {
            return arrayOf<UniNativeBaseView>(
                page.createNativeView(this.get_flatten() != 0 && this.get_flatten() == 1),
                page.createNativeCustomView()
            )
        }
        , true)?.invoke() as Array<UniNativeBaseView>)
        val el = t0[0]
        val ne = t0[1]
        return el
    }
}
