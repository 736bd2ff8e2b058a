/*
 * Holds the reactive state of a rich text component and renders it either as a UniElement tree or
 * as native views. Each get_ method records a read through the passed VueReactivity before
 * returning its field. _setData is the write side: it casts and stores a value, queues jobs under
 * the key, and ORs that key's bit into flag0. Both render methods branch on a. When a is true they
 * build a container holding component b; otherwise they build a rich text view. In the native
 * path, an effect pushes g, i, j, k and l into that view, guided by the flag0 bits.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.UniNativeRichTextNativeView
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.shareddata.UniSharedDataComponentOptions
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.vue.reactivity.TrackOpTypes
import io.dcloud.uniappxv.vue.reactivity.VueReactivity
import io.dcloud.uniappxv.vue.__elementVueReactivity
import io.dcloud.uniappxv.vue.__nativeViewVueReactivity
import io.dcloud.uniappxv.vue.createElementComponentWithFallback
import io.dcloud.uniappxv.vue.createElementIf
import io.dcloud.uniappxv.vue.createNativeViewComponentWithFallback
import io.dcloud.uniappxv.vue.createNativeViewIf
import io.dcloud.uniappxv.vue.elementFactory
import io.dcloud.uniappxv.vue.nativeViewFactory
import io.dcloud.uniappxv.vue.renderNativeViewEffect
import io.dcloud.uniappxv.vue.setElementInsertionState

@Suppress("UNCHECKED_CAST", "USELESS_CAST", "INAPPLICABLE_JVM_NAME", "UNUSED_ANONYMOUS_PARAMETER")
class UniRichTextComponentSharedData(scope: UniSharedDataPage, options: UniSharedDataComponentOptions): UniSharedDataComponent(scope, options) {
override fun get_filename(): String = "uni_modules/uni-rich-text/components/rich-text/rich-text.uvue"
// when true, component b is rendered instead of the native rich text view
var a: Boolean = false
/**
 * Each getter follows this pattern: the track call registers a GET on this object under the
 * field's key, so a render or effect that reads through it reruns when _setData queues jobs for
 * that key.
 */
fun get_a(r: VueReactivity): Boolean {
    r.track(this, TrackOpTypes.GET, "a");
return a
}
// component rendered when a is true
var b: UniSharedDataComponent? = null
fun get_b(r: VueReactivity): UniSharedDataComponent? {
    r.track(this, TrackOpTypes.GET, "b");
return b
}
// html content of the rich text view
var g: String = ""
fun get_g(r: VueReactivity): String {
    r.track(this, TrackOpTypes.GET, "g");
return g
}
// user select flag of the rich text view
var i: Boolean = false
fun get_i(r: VueReactivity): Boolean {
    r.track(this, TrackOpTypes.GET, "i");
return i
}
// selection handle color of the rich text view
var j: Number = 0
fun get_j(r: VueReactivity): Number {
    r.track(this, TrackOpTypes.GET, "j");
return j
}
// selection background color of the rich text view
var k: Number = 0
fun get_k(r: VueReactivity): Number {
    r.track(this, TrackOpTypes.GET, "k");
return k
}
// disable split screen render flag of the rich text view
var l: Boolean = false
fun get_l(r: VueReactivity): Boolean {
    r.track(this, TrackOpTypes.GET, "l");
return l
}
/**
 * Keys outside a, b, g, i, j, k and l match no branch and are ignored without error. This method
 * only sets bits in flag0 and never clears them.
 */
override fun `_setData`(key: String, value: Any?) {
    when (key) {
        "a" -> {
            // The cast throws ClassCastException on null or a non-Boolean value. Only b's cast
            // accepts null.
            a = value as Boolean
            _queueJobs("a")
            // Each key owns one flag0 bit: a 0x1, b 0x2, g 0x40, i 0x100, j 0x200, k 0x400, l
            // 0x800. For example, with flag0 at 0x40, setting "k" makes it 0x440.
            this.set_flag0(this.get_flag0() or 0x00000001)
        }
        "b" -> {
            b = value as UniSharedDataComponent?
            _queueJobs("b")
            this.set_flag0(this.get_flag0() or 0x00000002)
        }
        "g" -> {
            g = value as String
            _queueJobs("g")
            this.set_flag0(this.get_flag0() or 0x00000040)
        }
        "i" -> {
            i = value as Boolean
            _queueJobs("i")
            this.set_flag0(this.get_flag0() or 0x00000100)
        }
        "j" -> {
            j = value as Number
            _queueJobs("j")
            this.set_flag0(this.get_flag0() or 0x00000200)
        }
        "k" -> {
            k = value as Number
            _queueJobs("k")
            this.set_flag0(this.get_flag0() or 0x00000400)
        }
        "l" -> {
            l = value as Boolean
            _queueJobs("l")
            this.set_flag0(this.get_flag0() or 0x00000800)
        }
    }
}
override fun `_renderKotlinElement`(): Any? {
    val `$page` = this.`get_page`();
    val `$reactivity` = __elementVueReactivity;
    val `_element1Factory` = elementFactory(`$page`, fun(`targetPage`: UniPage): UniElement {
        // The Boolean passed here is true only when _flatten is 0 or 1.
        return targetPage.createViewElement(_flatten == 0 || _flatten == 1) as UniElement
    }
    , true)
    val `_nativeView2Factory` = elementFactory(`$page`, fun(`targetPage`): UniElement {
        return targetPage.createRichTextNativeElement() as UniElement
    }
    , true)
    // Reading a through get_a makes the choice reactive. True builds _element1 around component b;
    // false builds the rich text element instead.
    return createElementIf(`$page`, fun(): Boolean {
        return this.`get_a`(`$reactivity`)
    }
, fun(): UniElement {
        val `_element1` = `_element1Factory`()
        // The insertion state is set to _element1 before b is created on the next line, so that
        // creation runs with this state in place.
        setElementInsertionState(`_element1`, null)
        createElementComponentWithFallback(`$page`, this.`get_b`(`$reactivity`))
        return `_element1`
    }
, fun(): UniElement? {
        return _nativeView2Factory() as UniElement?;
    }
)
}
override fun `_renderNativeView`(): Any? {
    val `$page` = this.`get_page`();
    val `$reactivity` = __nativeViewVueReactivity;
    // This mirrors _renderKotlinElement for native views. Each factory returns a one-element
    // array, and the callers take index 0.
    val `_nativeViewFactory` = nativeViewFactory(`$page`, fun(`targetPage`): Array<UniNativeBaseView> {
        return arrayOf(targetPage.createNativeView(_flatten == 0 || _flatten == 1))
    }
    , true)
    val `_nativeView1Factory` = nativeViewFactory(`$page`, fun(`targetPage`): Array<UniNativeBaseView> {
        return arrayOf(targetPage.createNativeRichTextNativeView())
    }
    , true)
    return createNativeViewIf(`$page`, fun(): Boolean {
        return this.`get_a`(`$reactivity`)
    }
, fun(): UniNativeBaseView {
        val `_nativeView1Element` = `_nativeViewFactory`()[0]
        createNativeViewComponentWithFallback(`$page`, this.`get_b`(`$reactivity`))
        return `_nativeView1Element`
    }
, fun(): UniNativeBaseView? {
        val `_nativeView2Element` = `_nativeView1Factory`()[0]
        // unchanged values are still read so the effect keeps tracking them
        renderNativeViewEffect(fun(`_isMounted`: Boolean){
            // On the mounted run, all five setters are applied. On later runs, a setter is applied
            // only if its bit is set. For example, if only "g" was set, flag0 holds 0x40, so html
            // is re-sent while i through l are only read.
            if (_isMounted || (this.get_flag0() and 0x00000040) != 0) {
                (`_nativeView2Element` as UniNativeRichTextNativeView).html(this.get_g(`$reactivity`))
            } else {
                this.get_g(`$reactivity`)
            }
            if (_isMounted || (this.get_flag0() and 0x00000100) != 0) {
                (`_nativeView2Element` as UniNativeRichTextNativeView).userSelect(this.get_i(`$reactivity`))
            } else {
                this.get_i(`$reactivity`)
            }
            if (_isMounted || (this.get_flag0() and 0x00000200) != 0) {
                (`_nativeView2Element` as UniNativeRichTextNativeView).selectionHandleColor(this.get_j(`$reactivity`).toInt())
            } else {
                this.get_j(`$reactivity`)
            }
            if (_isMounted || (this.get_flag0() and 0x00000400) != 0) {
                (`_nativeView2Element` as UniNativeRichTextNativeView).selectionBackgroundColor(this.get_k(`$reactivity`).toInt())
            } else {
                this.get_k(`$reactivity`)
            }
            // disableSplitScreenRender receives l on the mounted run or after "l" has set bit
            // 0x800.
            if (_isMounted || (this.get_flag0() and 0x00000800) != 0) {
                (`_nativeView2Element` as UniNativeRichTextNativeView).disableSplitScreenRender(this.get_l(`$reactivity`))
            } else {
                this.get_l(`$reactivity`)
            }
        }
)
        // The same view instance is returned that the effect above captured and keeps updating.
        return `_nativeView2Element`;
    }
)
}
}
