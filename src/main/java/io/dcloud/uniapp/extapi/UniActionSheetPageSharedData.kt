/*
 * Holds the reactive state of the action sheet page and builds its view tree twice: once as Kotlin
 * elements and once as native views. Each field is read through a get_ method that records the
 * read with the given VueReactivity, so render blocks that read it rerun when it changes. Writes
 * arrive through _setData, which stores the value, queues jobs for the key and sets a per-key bit
 * in flag0. The element renderer checks those bits to decide whether a text effect must rewrite
 * its text. The native renderer creates the same conditional and list blocks but has no text
 * effects.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.runtime.UniNativeScrollViewOptions
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.shareddata.UniSharedDataComponentOptions
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.shareddata.UniSharedDataVFor
import io.dcloud.uniappxv.vue.*
import io.dcloud.uniappxv.vue.reactivity.TrackOpTypes
import io.dcloud.uniappxv.vue.reactivity.VueReactivity

class UniActionSheetPageSharedData : UniSharedDataPage {
    constructor(scope: Any, options: UniSharedDataComponentOptions) : super(
        scope,
        options
    ){}
    private val _filename = "uni_modules/uni-actionSheet/pages/actionSheet/actionSheet.uvue"
    override fun get_filename(): String {
        return _filename
    }
    var a: Boolean = false

    /**
     * Recording the read before returning ties the running effect to key "a"; reading the plain
     * property instead returns the value without subscribing. The other getters follow the same
     * pattern.
     */
    fun get_a(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "a")
        return a
    }
    var c: Boolean = false

    fun get_c(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "c")
        return c
    }
    /**
     * This is set only through _setData; reading it before a value arrives throws, because the
     * property is lateinit.
     */
    lateinit var g: UniSharedDataVFor<UniActionSheetPageSharedData_VFor0>

    fun get_g(r: VueReactivity): UniSharedDataVFor<UniActionSheetPageSharedData_VFor0> {
        r.track(this, TrackOpTypes.GET, "g")
        return g
    }
    var f: String = ""

    fun get_f(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "f")
        return f
    }
    var r: String = ""

    fun get_r(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "r")
        // The parameter named r shadows the field, so this.r is needed to return the string rather
        // than the reactivity object.
        return this.r
    }
    // Each key sets its own dirty bit in flag0 so the render effects refresh the matching text.
    override fun _setData(key: String, value: Any?) {
        // Unknown keys fall through and change nothing. A null value or one of the wrong type
        // makes the cast throw before any job is queued or any bit is set.
        when (key) {
            "a" -> {
                a = value as Boolean
            
                _queueJobs("a")
                // The bits per key are a 0x1, c 0x4, f 0x20, g 0x40 and r 0x20000. They are ORed
                // in, so several keys can be marked at once.
                set_flag0(get_flag0() or 0x00000001)
            }
            "c" -> {
                c = value as Boolean
            
                _queueJobs("c")
                set_flag0(get_flag0() or 0x00000004)
            }
            "g" -> {
                g = value as UniSharedDataVFor<UniActionSheetPageSharedData_VFor0>
            
                _queueJobs("g")
                set_flag0(get_flag0() or 0x00000040)
            }
            "f" -> {
                f = value as String
            
                _queueJobs("f")
                set_flag0(get_flag0() or 0x00000020)
            }
            "r" -> {
                r = value as String
            
                _queueJobs("r")
                set_flag0(get_flag0() or 0x00020000)
            }
        }
    }
    override fun _renderKotlinElement(): Any? {
        val _ctx = get_page()
        val _cache = get__elementVueReactivity()
        // _el_v4 (a view with a text child) serves both the c block and each g list item; _el_v5
        // is an empty view shown while a is true.
        val _el_v4 = (elementFactory(_ctx, { __page: UniPage ->
            val _uE = __page.createViewElement(false)
            val _uE1 = __page.createTextElement(false)
            _uE.appendChild(_uE1)
            _uE
        } as UniElementDefine))
        val _el_v5 = (elementFactory(_ctx, { __page: UniPage ->
            val _uE = __page.createViewElement(false)
            _uE
        } as UniElementDefine))
        val _el = (elementFactory(_ctx, { __page: UniPage ->
            val _uE = __page.createViewElement(if (get_flatten() != 0) get_flatten() == 1 else false)
            val _uE1 = __page.createViewElement(false)
            _uE.appendChild(_uE1)
            val _uE2 = __page.createViewElement(false)
            val _uE3 = __page.createViewElement(false)
            val _uE4 = __page.createComment("")
            _uE3.appendChild(_uE4)
            val _uE5 = __page.createScrollViewElement()
            _uE3.appendChild(_uE5)
            _uE2.appendChild(_uE3)
            val _uE6 = __page.createViewElement(false)
            val _uE7 = __page.createTextElement(false)
            _uE6.appendChild(_uE7)
            _uE2.appendChild(_uE6)
            _uE.appendChild(_uE2)
            _uE
        } as UniElementDefine, true))()
        // This walks the root built above. The second outer view holds a view containing the
        // comment and the scroll view, and that holder's next sibling is the footer view with the
        // text.
        val _on_v263 = (nextElement(childElement(_el!!)))
        val _on_v111 = (childElement(_on_v263!!))
        val _on_v112 = (childElement(_on_v111!!))
        val _on_v264 = (nextElement(_on_v112!!))
        val _on_v5 = (nextElement(_on_v111!!))
        val _on_v11 = (childElement(_on_v5!!))
        // This points the next block at the holder view and its comment child, so the c block
        // lands there rather than at the root. Each create call below is preceded by its own
        // insertion state for the same reason.
        setElementInsertionState(_on_v111, _on_v112)
        createElementIf(_ctx, { get_c(_cache) }, ({ ->
            val _uE = _el_v4()
            val _uE1 = childElement(_uE)
            val _uE2 = childElement(_uE1)
            renderElementEffect({ __isFirstRender: Boolean ->
                if (!__isFirstRender && (get_flag0() and 0x00000020).toInt() == 0) { get_f(_cache) } else {  
                    setElementText(_uE2!!, get_f(_cache)); 
                }
            })
            _uE
            
        }))
        // The scroll view with a null second argument becomes the place for the list block, so one
        // item view per entry of g goes inside it.
        setElementInsertionState(_on_v264, null)
        createElementFor(_ctx, { get_g(_cache) }, ({ item, _cached, index ->
            val _vfor_0 = useSharedDataVFor(item) as UniActionSheetPageSharedData_VFor0
            val _uE = _el_v4()
            val _uE1 = childElement(_uE)
            val _uE2 = childElement(_uE1)
            renderElementEffect({ __isFirstRender: Boolean ->
                if (!__isFirstRender && (_vfor_0.get_flag0() and 0x00000010).toInt() == 0) { _vfor_0.get_e(_cache) } else {
                    setElementText(_uE2!!, _vfor_0.get_e(_cache))
                }
            })
            _uE
            
        }), ({ _key, _vforParams_c, _vforParams_i ->
            val _vfor_0 = useSharedDataVFor(_key) as UniActionSheetPageSharedData_VFor0
            // Each item is keyed by its own a string.
            toVueForItemKey(_vfor_0.get_a(_cache))
        }), 1)
        // The insertion point returns to the second outer view for the empty view shown while a is
        // true.
        setElementInsertionState(_on_v263, null)
        createElementIf(_ctx, {  
            get_a(_cache)
         }, ({ ->
            val _uE = _el_v5()
            _uE
            
        }))
        // The footer text comes from r and, after the first render, is rewritten only when bit
        // 0x20000 is set.
        val _on_v2 = (childElement(_on_v11!!))
        renderElementEffect({ __isFirstRender: Boolean ->
            if (!__isFirstRender && (get_flag0() and 0x00020000).toInt() == 0) { get_r(_cache) } else {
                setElementText(_on_v2!!, get_r(_cache))
            }
        })
        return _el
    }
    /**
     * This path creates the same three blocks as the element path. Its factories return flat
     * arrays whose index 0 is the outer view, and it sets no text and no insertion state.
     */
    override fun _renderNativeView(): Any? {
        val _ctx = get_page()
        val _cache = get__nativeViewVueReactivity()
        val _el_v4 = (nativeViewFactory(_ctx, { __page: UniPage ->
            val _nE = __page.createNativeView(false)
            val _nE1 = __page.createNativeTextView(false)
            arrayOf(_nE, _nE1)
        } as UniNativeViewDefine))
        val _el_v5 = (nativeViewFactory(_ctx, { __page: UniPage ->
            val _nE = __page.createNativeView(false)
            arrayOf(_nE)
        } as UniNativeViewDefine))
        val _el = (nativeViewFactory(_ctx, { __page: UniPage ->
            val _nE = __page.createNativeView(if (get_flatten() != 0) get_flatten() == 1 else false)
            val _nE1 = __page.createNativeView(false)
            val _nE2 = __page.createNativeView(false)
            val _nE3 = __page.createNativeView(false)
            val _nE4 = __page.createNativeScrollView(UniNativeScrollViewOptions(1, false))
            val _nE5 = __page.createNativeView(false)
            val _nE6 = __page.createNativeTextView(false)
            arrayOf(_nE, _nE1, _nE2, _nE3, _nE4, _nE5, _nE6)
        } as UniNativeViewDefine, true))()
        createNativeViewIf(_ctx, { get_c(_cache) }, ({ ->
            val _nE = _el_v4()
            _nE[0]
            
        }))
        createNativeViewFor(_ctx, { get_g(_cache) }, ({ item, _cached, index ->
            val _vfor_0 = useSharedDataVFor(item) as UniActionSheetPageSharedData_VFor0
            val _nE = _el_v4()
            _nE[0]
            
        }), ({ _key, _vforParams_c, _vforParams_i ->
            val _vfor_0 = useSharedDataVFor(_key) as UniActionSheetPageSharedData_VFor0
            toVueForItemKey(_vfor_0.get_a(_cache))
        }), 1)
        createNativeViewIf(_ctx, {  
            get_a(_cache)
         }, ({ ->
            val _nE = _el_v5()
            _nE[0]
            
        }))
        // Index 0 is the root native view, created with the flatten choice.
        return _el[0]
    }
}
