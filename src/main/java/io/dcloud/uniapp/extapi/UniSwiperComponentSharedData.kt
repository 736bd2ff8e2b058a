/*
 * Holds the swiper component's two reactive fields and renders the swiper both as elements and as
 * native views. _setData writes a field by key and records the change, and the tracked getters
 * feed both renders. Each render builds a root with two child views and creates the default and
 * indicator slots. It then adds a list of plain views, shown only while a is true, with one view
 * per entry of b, each keyed by that entry's own a string.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.shareddata.UniSharedDataComponentOptions
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.shareddata.UniSharedDataVFor
import io.dcloud.uniappxv.vue.createElementFor
import io.dcloud.uniappxv.vue.createElementIf
import io.dcloud.uniappxv.vue.createElementSlot
import io.dcloud.uniappxv.vue.createNativeViewFor
import io.dcloud.uniappxv.vue.createNativeViewIf
import io.dcloud.uniappxv.vue.createNativeViewSlot
import io.dcloud.uniappxv.vue.childElement
import io.dcloud.uniappxv.vue.elementFactory
import io.dcloud.uniappxv.vue._elementVueReactivity
import io.dcloud.uniappxv.vue.nativeViewFactory
import io.dcloud.uniappxv.vue._nativeViewVueReactivity
import io.dcloud.uniappxv.vue.nextElement
import io.dcloud.uniappxv.vue.setElementInsertionState
import io.dcloud.uniappxv.vue.toVueForItemKey
import io.dcloud.uniappxv.vue.useSharedDataVFor
import io.dcloud.uniappxv.vue.reactivity.TrackOpTypes
import io.dcloud.uniappxv.vue.reactivity.VueReactivity

class UniSwiperComponentSharedData(scope: UniSharedDataPage, options: UniSharedDataComponentOptions): UniSharedDataComponent(scope, options) {
    override fun get_filename(): String = "uni_modules/uni-swiper/components/swiper/swiper.uvue"
    /**
     * Keys other than a and b are ignored. A value of the wrong type throws on the cast before any
     * job is queued. Each key sets its own bit in _flag0, so setting a and then b, starting from
     * zero, leaves it at 3.
     */
    override fun _setData(key: String, value: Any?) {
        when(key){
          "a" -> {
              this.a = value as Boolean
              this._queueJobs("a")
              this._flag0 = this._flag0 or 1
          }
          "b" -> {
              this.b = value as UniSharedDataVFor<UniSwiperComponentSharedData_VFor0>
              this._queueJobs("b")
              this._flag0 = this._flag0 or 2
          }
        }
    }
    var a: Boolean = false
    fun get_a(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "a")
        return this.a
    }
    /**
     * Stays uninitialised until _setData receives b, so calling get_b before then throws. The
     * renders only call it while a is true.
     */
    lateinit var b: UniSharedDataVFor<UniSwiperComponentSharedData_VFor0>
    fun get_b(r: VueReactivity): UniSharedDataVFor<UniSwiperComponentSharedData_VFor0> {
        r.track(this, TrackOpTypes.GET, "b")
        return this.b
    }
    override fun _renderKotlinElement(): Any? {
        val _page = this.get_page()
        val _cache = _elementVueReactivity
        // Reads the item's a through the same reactivity object as the render, so the keys are
        // tracked too; an item whose a is x gets the key toVueForItemKey(x).
        val getItemKey_10 = { it: Any?, _o: Any?, _i: Number? ->  _cache.let({ r ->
            toVueForItemKey((useSharedDataVFor(it) as UniSwiperComponentSharedData_VFor0).get_a(r))
        })}
        val _o_1 = elementFactory(_page, { _uPage -> _uPage.createViewElement(false) as UniElement })
        val _o_2 = elementFactory(_page, { _uPage -> _uPage.createViewElement((this.get_flatten() != 0) && (this.get_flatten() == 1)).also { element -> 
            element.setCustomTagName("swiper")
            element.appendChild((_uPage.createViewElement(false) as UniElement))
            element.appendChild((_uPage.createViewElement(false) as UniElement))
        } as UniElement }, true)
        val _c_2 = _o_2.invoke()
        val _c_2_item_0 = childElement(_c_2)
        val _c_2_item_0_next = nextElement(_c_2_item_0)
        // The first child is the insertion target for the default slot. The second child is set as
        // the target before the indicator slot and set again before createElementIf, so both use
        // the same target.
        setElementInsertionState(_c_2_item_0, null)
        val slot_default = createElementSlot(_page, "default", null);
        setElementInsertionState(_c_2_item_0_next, null)
        val slot_indicator = createElementSlot(_page, "indicator", null);
        setElementInsertionState(_c_2_item_0_next, null)
        createElementIf(
            _page,
            { this.get_a(_cache) },
            { ->
                createElementFor(
                    _page,
                    { this.get_b(_cache) },
                    { it: Any?, _o: Any?, _i: Number? ->
                        useSharedDataVFor(it) as UniSwiperComponentSharedData_VFor0
                        _o_1.invoke()
                    }, 
                    getItemKey_10
                )
            }
        )
        return _c_2
    }
    override fun _renderNativeView(): Any? {
        val _page = this.get_page()
        val _cache = _nativeViewVueReactivity
        val getItemKey_10 = { it: Any?, _o: Any?, _i: Number? ->  _cache.let({ r ->
            toVueForItemKey((useSharedDataVFor(it) as UniSwiperComponentSharedData_VFor0).get_a(r))
        })}
        val _o_1 = nativeViewFactory(_page, { _uPage -> arrayOf(_uPage.createNativeView(false)) })
        // The native root and its two children come back as one flat array, with no insertion
        // state set, and the method returns only the root at index 0.
        val _o_2 = nativeViewFactory(_page, { _uPage -> arrayOf(_uPage.createNativeView((this.get_flatten() != 0) && (this.get_flatten() == 1)), _uPage.createNativeView(false), _uPage.createNativeView(false)) }, true)
        val _c_2 = _o_2.invoke()
        val slot_default = createNativeViewSlot(_page, "default", null);
        val slot_indicator = createNativeViewSlot(_page, "indicator", null);
        createNativeViewIf(
            _page,
            { this.get_a(_cache) },
            { ->
                createNativeViewFor(
                    _page,
                    { this.get_b(_cache) },
                    { it: Any?, _o: Any?, _i: Number? ->
                        useSharedDataVFor(it) as UniSwiperComponentSharedData_VFor0
                        // Each list item builds a new single view from _o_1 and returns that view
                        // rather than its array.
                        _o_1.invoke()[0]
                    }, 
                    getItemKey_10
                )
            }
        )
        return _c_2[0]
    }
}
