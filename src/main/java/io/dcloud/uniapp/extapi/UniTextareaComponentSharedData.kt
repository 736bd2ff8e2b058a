/*
 * Renders the textarea component as a Kotlin element and as a native view, using two reactive
 * fields. a selects whether an extra text node is rendered, and d supplies that node's text.
 * _setData writes either field, queues jobs for its key and sets a separate flag0 bit: 1 for a, 8
 * for d. The text effect reads the d bit to skip rewriting unchanged text. The element path builds
 * a custom "textarea" element holding a view with a comment and a native-view element, then adds
 * the text element under the condition on a. The native path builds three views up front and adds
 * a text view on the same condition.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.shareddata.UniSharedDataComponentOptions
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.vue.childElement
import io.dcloud.uniappxv.vue.createElementIf
import io.dcloud.uniappxv.vue.createNativeViewIf
import io.dcloud.uniappxv.vue.elementFactory
import io.dcloud.uniappxv.vue.get__elementVueReactivity
import io.dcloud.uniappxv.vue.get__nativeViewVueReactivity
import io.dcloud.uniappxv.vue.nativeViewFactory
import io.dcloud.uniappxv.vue.nextElement
import io.dcloud.uniappxv.vue.reactivity.VueReactivity
import io.dcloud.uniappxv.vue.renderElementEffect
import io.dcloud.uniappxv.vue.setElementInsertionState
import io.dcloud.uniappxv.vue.setElementText

class UniTextareaComponentSharedData : UniSharedDataComponent {
    var a: Boolean = false
    var d: String = ""
    constructor(scope: UniSharedDataPage, options: UniSharedDataComponentOptions) : super(scope, options) {
        _filename = "uni_modules/uni-form/components/textarea/textarea.uvue"
    }
    fun get_a(r: VueReactivity): Boolean {
        r.track(this, io.dcloud.uniappxv.vue.reactivity.TrackOpTypes.GET, "a")
        return a
    }
    fun get_d(r: VueReactivity): String {
        r.track(this, io.dcloud.uniappxv.vue.reactivity.TrackOpTypes.GET, "d")
        return d
    }
    private val _filename: String
    override fun get_filename(): String {
        return _filename
    }
    /**
     * Unknown keys are ignored and a wrongly typed value makes the cast throw. Example:
     * _setData("d", "hi") stores "hi", queues "d" and changes flag0 from 0 to 8, leaving bit 1 as
     * it was.
     */
    override fun _setData(key: String, value: Any?) {
        if (key == "a") {
            this.a = value as Boolean
            _queueJobs("a")
            set_flag0((get_flag0() or 1))
        } else if (key == "d") {
            this.d = value as String
            _queueJobs("d")
            set_flag0((get_flag0() or 8))
        }
    }
    override fun _renderKotlinElement(): Any {
        val page = get_page()
        val _elementVueReactivity = get__elementVueReactivity()
        // Text element factory without the trailing true argument, used only by the conditional
        // branch.
        val _renderElement0 = elementFactory(page, { page: UniPage ->
            page.createTextElement(false)
        } as (UniPage) -> UniElement)
        val _renderElement1 = elementFactory(page, { page: UniPage ->
            val _fragment = page.createCustomNativeElement("textarea", (get_flatten() != 0 && get_flatten() == 1))
            val _i_view0 = page.createViewElement(false)
            _i_view0.appendChild(page.createComment("") as UniElement)
            _i_view0.appendChild(page.createNativeViewElement() as UniElement)
            _fragment.appendChild(_i_view0 as UniElement)
            _fragment
        } as (UniPage) -> UniElement, true)
        val _fragment = _renderElement1() as UniElement
        // In the tree built above, _i_element2 is the inner view and _i_element3 is its first
        // child, the empty comment. That view and comment are the pair passed to
        // setElementInsertionState.
        val _i_element2 = childElement(_fragment)
        val _i_element3 = childElement(_i_element2)
        nextElement(_i_element3)
        setElementInsertionState(_i_element2, _i_element3)
        createElementIf(page, {
            return@createElementIf get_a(_elementVueReactivity)
        }, { ->
            val _view = _renderElement0()
            val _i_element5 = childElement(_view)
            // The first run always writes the text. A later run writes it only when bit 8 of flag0
            // is set. For example, with flag0 = 1 (only a changed), 1 and 8 is 0, so d is only
            // read.
            renderElementEffect({ firstTime: Boolean ->
                // flag bit 8 marks a pending change of d
                if (!firstTime && (get_flag0() and 8) == 0) {
                    // The read is kept even though its result is discarded, so get_d still tracks
                    // d on every run.
                    get_d(_elementVueReactivity)
                } else {
                    setElementText(_i_element5, get_d(_elementVueReactivity))
                }
            })
            _view
        })
        return _fragment
    }
    override fun _renderNativeView(): Any {
        val page = get_page()
        val _nativeViewVueReactivity = get__nativeViewVueReactivity()
        // Native text view factory used only by the conditional branch below.
        val _renderNativeView0 = nativeViewFactory(page, { page: UniPage ->
            arrayOf(page.createNativeTextView(false))
        } as (UniPage) -> Array<UniNativeBaseView>)
        val _renderNativeView1 = nativeViewFactory(page, { page: UniPage ->
            arrayOf(page.createNativeView((get_flatten() != 0 && get_flatten() == 1)), page.createNativeView(false), page.createNativeCustomView())
        } as (UniPage) -> Array<UniNativeBaseView>, true)
        val _fragment = _renderNativeView1()
        val _view = _fragment[0]
        val _view1 = _fragment[1]
        val _view2 = _fragment[2]
        createNativeViewIf(page, {
            return@createNativeViewIf get_a(_nativeViewVueReactivity)
        }, { ->
            val _v_view2 = _renderNativeView0()
            _v_view2[0]
        })
        return _view
    }
}
