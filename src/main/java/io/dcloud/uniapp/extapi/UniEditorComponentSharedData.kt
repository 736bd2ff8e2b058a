/*
 * Shared data for an editor component whose only field "a" holds an optional child component. Both
 * render paths build one root, which is tagged "editor" in the element path. Each then reads "a"
 * with tracking and hands it to a create-with-fallback helper, so setting "a" through _setData
 * re-queues the render jobs that read it. The method returns the root built here, not the child.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.runtime.UniViewElement
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.shareddata.UniSharedDataComponentOptions
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.vue.reactivity.TrackOpTypes
import io.dcloud.uniappxv.vue.reactivity.VueReactivity
import io.dcloud.uniappxv.vue.__elementVueReactivity
import io.dcloud.uniappxv.vue.__nativeViewVueReactivity
import io.dcloud.uniappxv.vue.createElementComponentWithFallback
import io.dcloud.uniappxv.vue.createNativeViewComponentWithFallback
import io.dcloud.uniappxv.vue.elementFactory
import io.dcloud.uniappxv.vue.nativeViewFactory
import io.dcloud.uniappxv.vue.setElementInsertionState

class UniEditorComponentSharedData : UniSharedDataComponent {
    constructor(scope: UniSharedDataPage, options: UniSharedDataComponentOptions) : super(scope, options) {
    }
    override fun get_filename(): String = "uni_modules/uni-editor/components/editor/editor.uvue"
    /**
     * Stays null until _setData("a") assigns it.
     */
    var a: UniSharedDataComponent? = null
    fun get_a(r: VueReactivity): UniSharedDataComponent? {
        r.track(this, TrackOpTypes.GET, "a")
        return this.a
    }
    override fun `_setData`(key: String, value: Any?) {
            if (key == "a") {
                // A null value is accepted, and a non-component value throws ClassCastException.
                this.a = value as UniSharedDataComponent?
                this.`_queueJobs`("a")
                this.set_flag0(this.get_flag0().or(1))
            }
    }
    override fun `_renderKotlinElement`(): Any {
        val _ctx = this
        val page = _ctx.get_page()
        val renderReactivity: VueReactivity = __elementVueReactivity
        val elementFactory: () -> UniElement = elementFactory(page, fun(page: UniPage): UniElement {
            // The flatten test reduces to flatten == 1.
            val __el: UniViewElement = page.createViewElement(_ctx.get_flatten() != 0 && _ctx.get_flatten() == 1)
            __el.setCustomTagName("editor")
            return __el
        }
        , true)
        val __el: UniElement = elementFactory()
        setElementInsertionState(__el, null)
        // Reading through get_a makes this render depend on "a", even when the value is null.
        val _a = _ctx.get_a(renderReactivity)
        createElementComponentWithFallback(page, _a)
        return __el
    }
    override fun `_renderNativeView`(): Any {
        val _ctx = this
        val page = _ctx.get_page()
        val renderReactivity: VueReactivity = __nativeViewVueReactivity
        val nativeViewFactory: () -> Array<UniNativeBaseView> = nativeViewFactory(page, fun(page: UniPage): Array<UniNativeBaseView> {
            // Unlike the danmaku roots, this native root gets no position or overflow settings.
            val views = arrayOf<UniNativeBaseView>(page.createNativeView(_ctx.get_flatten() != 0 && _ctx.get_flatten() == 1))
            return views
        }
        , true)
        val __els: Array<UniNativeBaseView> = nativeViewFactory()
        val __el: UniNativeBaseView = __els[0]
        val _a = _ctx.get_a(renderReactivity)
        createNativeViewComponentWithFallback(page, _a)
        return __el
    }
}
