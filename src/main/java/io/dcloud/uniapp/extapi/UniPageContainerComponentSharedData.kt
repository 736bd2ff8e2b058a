/*
 * Renders a page container as two conditional blocks combined into one shared block vector. One
 * block shows an empty view while a is true; the other shows a view holding the default slot while
 * d is true. _setData stores each Boolean, queues jobs and sets bit 0 for a or bit 3 for d in
 * flag0. Both render paths read the fields through tracked getters inside their conditions.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.shareddata.UniSharedDataComponentOptions
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.vue.reactivity.TrackOpTypes
import io.dcloud.uniappxv.vue.reactivity.VueReactivity
import io.dcloud.uniappxv.vue.createElementIf
import io.dcloud.uniappxv.vue.createElementSharedBlockVector
import io.dcloud.uniappxv.vue.createElementSlot
import io.dcloud.uniappxv.vue.createNativeViewIf
import io.dcloud.uniappxv.vue.createNativeViewSharedBlockVector
import io.dcloud.uniappxv.vue.createNativeViewSlot
import io.dcloud.uniappxv.vue.elementFactory
import io.dcloud.uniappxv.vue.get__elementVueReactivity
import io.dcloud.uniappxv.vue.get__nativeViewVueReactivity
import io.dcloud.uniappxv.vue.nativeViewFactory
import io.dcloud.uniappxv.vue.setElementInsertionState

class UniPageContainerComponentSharedData : UniSharedDataComponent {
    override fun get_filename(): String {
        return "uni_modules/uni-page-container/components/page-container/page-container.uvue"
    }

    constructor(scope: UniSharedDataPage, options: UniSharedDataComponentOptions) : super(scope, options) {}

    /**
     * Both fields start as false, so neither block shows until _setData turns one on.
     */
    var a: Boolean = false
    fun get_a(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "a")
        return this.a
    }

    var d: Boolean = false
    fun get_d(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "d")
        return this.d
    }

    /**
     * Unknown keys are ignored, and a non-Boolean or null value makes the cast throw. Key a adds 1
     * and key d adds 8, so setting both raises flag0 by 9.
     */
    override fun _setData(key: String, value: Any?) {
        when (key) {
            "a" -> {
                this.a = value as (Boolean)
                this._queueJobs(key)
                this.set_flag0(this.get_flag0() or (1 shl 0))
            }
            "d" -> {
                this.d = value as (Boolean)
                this._queueJobs(key)
                this.set_flag0(this.get_flag0() or (1 shl 3))
            }
        }
    }

    override fun _renderKotlinElement(): Any? {
        val page = this.get_page()
        val reactivity = get__elementVueReactivity()
        // The factory is invoked separately inside each branch rather than once up front.
        val factory = elementFactory(page, factory@ fun(uniPage: UniPage): UniElement {
            return uniPage.createViewElement(false) as UniElement
        })
        return createElementSharedBlockVector(
        createElementIf(page, fun(): Boolean {
            return this.get_a(reactivity)
        }, fun(): Any? {
            return factory.invoke() as UniElement
        }),
        createElementIf(page, fun(): Boolean {
            return this.get_d(reactivity)
        }, fun(): Any? {
            val rootElement = factory.invoke() as UniElement
            // Sets rootElement as the insertion target, with no anchor, immediately before the
            // default slot is created.
            setElementInsertionState(rootElement, null)
            createElementSlot(page, "default", null)
            return rootElement
        }),
    )
    }

    override fun _renderNativeView(): Any? {
        val page = this.get_page()
        val reactivity = get__nativeViewVueReactivity()
        val factory = nativeViewFactory(page, factory@ fun(uniPage: UniPage): Array<UniNativeBaseView> {
            return arrayOf(uniPage.createNativeView(false) as UniNativeBaseView)
        })
        // Mirrors the element path using single-view arrays, where [0] takes that view.
        return createNativeViewSharedBlockVector(
        createNativeViewIf(page, fun(): Boolean {
            return this.get_a(reactivity)
        }, fun(): Any? {
            return factory.invoke()[0]
        }),
        createNativeViewIf(page, fun(): Boolean {
            return this.get_d(reactivity)
        }, fun(): Any? {
            val rootView = factory.invoke()[0]
            createNativeViewSlot(page, "default", null)
            return rootView
        }),
    )
    }
}
