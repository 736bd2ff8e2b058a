/*
 * Builds the live pusher component's fixed structure, with no data fields and no render effects.
 * The element form is a live-pusher element holding a native view element, which in turn holds one
 * view. The native form creates three views in the same order and returns the first one. The
 * reactivity getters are called, but their results are not kept.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.shareddata.UniSharedDataComponentOptions
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.vue.childElement
import io.dcloud.uniappxv.vue.elementFactory
import io.dcloud.uniappxv.vue.get__elementVueReactivity
import io.dcloud.uniappxv.vue.get__nativeViewVueReactivity
import io.dcloud.uniappxv.vue.nativeViewFactory

class UniLivePusherComponentSharedData(scope: UniSharedDataPage, options: UniSharedDataComponentOptions) : UniSharedDataComponent(scope, options){
    override fun get_filename(): String {
        return "uni_modules/uni-live-pusher/components/live-pusher/live-pusher.uvue";
    }
    override fun _renderKotlinElement(): Any {
        val _ctx = this.get_page()
        get__elementVueReactivity();
        val root = elementFactory(_ctx, fun(page: UniPage): UniElement {
            // The flatten check is true only when get_flatten() returns 1.
            val live_pusher = page.createCustomNativeElement("live-pusher", this.get_flatten() != 0 && this.get_flatten() == 1);
            val nativeViewElement = page.createNativeViewElement();
            nativeViewElement.appendChild(page.createViewElement(false) as UniElement);
            live_pusher.appendChild(nativeViewElement as UniElement);
            return live_pusher;
        }, true).invoke() as UniElement
        // Walks root to its native view element and then to the inner view. The result is
        // discarded, so the tree shape and this walk must still agree.
        childElement(childElement(root));
        return root;
    }
    override fun _renderNativeView(): Any {
        val _ctx = this.get_page()
        get__nativeViewVueReactivity();
        // The array order of live_pusher, customView and view sets indices 0 to 2 below. No parent
        // links are set between these views in this method.
        val views = nativeViewFactory(_ctx, fun(page: UniPage): Array<UniNativeBaseView> {
            val live_pusher = page.createNativeView(this.get_flatten() != 0 && this.get_flatten() == 1);
            val customView = page.createNativeCustomView();
            val view = page.createNativeView(false);
            return arrayOf<UniNativeBaseView>(live_pusher, customView, view);
        }, true).invoke() as Array<UniNativeBaseView>
        val live_pusher = views[0]
        val customView = views[1]
        val view = views[2]
        return live_pusher;
    }
}
