/*
 * Describes a modal page in two render forms: an element tree built by _renderKotlinElement and a
 * flat array of native views built by _renderNativeView. Ten data fields feed both forms. Every
 * read goes through a get_ method that registers a reactive GET on the field's key. Every write
 * goes through _setData, which stores the value, queues that key's jobs and sets one bit in
 * _flag0. Boolean fields decide which conditional blocks exist, string fields supply text written
 * by render effects, and d supplies a component shown in place of the e block.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.UniNativeScrollViewOptions
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.shareddata.UniSharedDataComponentOptions
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.vue._elementVueReactivity
import io.dcloud.uniappxv.vue._nativeViewVueReactivity
import io.dcloud.uniappxv.vue.childElement
import io.dcloud.uniappxv.vue.createElementComponentWithFallback
import io.dcloud.uniappxv.vue.createElementIf
import io.dcloud.uniappxv.vue.createNativeViewComponentWithFallback
import io.dcloud.uniappxv.vue.createNativeViewIf
import io.dcloud.uniappxv.vue.elementFactory
import io.dcloud.uniappxv.vue.nativeViewFactory
import io.dcloud.uniappxv.vue.nextElement
import io.dcloud.uniappxv.vue.renderElementEffect
import io.dcloud.uniappxv.vue.reactivity.TrackOpTypes
import io.dcloud.uniappxv.vue.reactivity.VueReactivity
import io.dcloud.uniappxv.vue.setElementInsertionState
import io.dcloud.uniappxv.vue.setElementText

/**
 * The data lives in plain var fields, so assigning them directly skips _queueJobs and the _flag0
 * bit; changes that must re-render have to go through _setData.
 */
class UniUniModalPageSharedData(scope: Any, options: UniSharedDataComponentOptions) : UniSharedDataPage(scope, options) {
    // Data fields are named after the short keys used by _setData and reactive tracking.
    var a: Boolean = false
    var c: Boolean = false
    var d: UniSharedDataComponent? = null
    var e: Boolean = false
    var h: Boolean = false
    var l: Boolean = false
    override fun get_filename(): String = "uni_modules/uni-modal/pages/uniModal/uniModal.uvue"
    var b: String = ""
    var g: String = ""
    var k: String = ""
    var s: String = ""
    /**
     * Records a GET on key a before returning, so any condition or effect that calls it becomes
     * tied to a and can re-run when _setData queues a's jobs; every get_ method below follows this
     * pattern with its own key.
     */
    fun get_a(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "a")
        return a
    }
    fun get_b(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "b")
        return b
    }
    fun get_c(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "c")
        return c
    }
    /**
     * d is the only nullable field, and its value is passed as-is to the component fallback
     * helpers in both render paths.
     */
    fun get_d(r: VueReactivity): UniSharedDataComponent? {
        r.track(this, TrackOpTypes.GET, "d")
        return d
    }
    fun get_e(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "e")
        return e
    }
    fun get_g(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "g")
        return g
    }
    fun get_h(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "h")
        return h
    }
    fun get_k(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "k")
        return k
    }
    fun get_l(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "l")
        return l
    }
    fun get_s(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "s")
        return s
    }
    // Stores the value for a key, queues its jobs and marks the key as changed in _flag0.
    override fun _setData(key: String, value: Any?) {
        // Only the ten keys below are handled; any other key falls through and changes nothing,
        // not even _flag0. Each cast fails at runtime if the value has the wrong type, and for
        // every key except d a null value fails too.
        when (key) {
            "a" -> {
                a = value as Boolean
                _queueJobs("a")
                // Each key owns one bit: a is 1, b is 2, c is 4, up to s at 262144. OR keeps
                // earlier bits, so setting b and then g adds 2 | 64 = 66 to whatever bits _flag0
                // already held.
                _flag0 = 1 or _flag0
                return
            }
            "b" -> {
                b = value as String
                _queueJobs("b")
                _flag0 = 2 or _flag0
                return
            }
            "c" -> {
                c = value as Boolean
                _queueJobs("c")
                _flag0 = 4 or _flag0
                return
            }
            "d" -> {
                // This is the only nullable cast; a null here is stored and later reaches the
                // component fallback helpers.
                d = value as UniSharedDataComponent?
                _queueJobs("d")
                _flag0 = 8 or _flag0
                return
            }
            "e" -> {
                e = value as Boolean
                _queueJobs("e")
                _flag0 = 16 or _flag0
                return
            }
            "g" -> {
                g = value as String
                _queueJobs("g")
                _flag0 = 64 or _flag0
                return
            }
            "h" -> {
                h = value as Boolean
                _queueJobs("h")
                _flag0 = 128 or _flag0
                return
            }
            "k" -> {
                k = value as String
                _queueJobs("k")
                _flag0 = 1024 or _flag0
                return
            }
            "l" -> {
                l = value as Boolean
                _queueJobs("l")
                _flag0 = 2048 or _flag0
                return
            }
            "s" -> {
                s = value as String
                _queueJobs("s")
                _flag0 = 262144 or _flag0
                return
            }
        }
    }
    /**
     * Only three (fid, eid) pairs get a layout: (0, 0) allows two lines, while (2, 1) and (4, 8)
     * allow one. Any other pair, such as (0, 1) or (2, 0), creates no layout here.
     */
    override fun _createTextLayout(fid: Int, eid: Int, nodeId: Int) {
        when (fid) {
            0 -> {
                when (eid) {
                    0 -> _page.createTextLayout(nodeId).setMaxLines(2)
                }
            }
            2 -> {
                when (eid) {
                    1 -> _page.createTextLayout(nodeId).setMaxLines(1)
                }
            }
            4 -> {
                when (eid) {
                    8 -> _page.createTextLayout(nodeId).setMaxLines(1)
                }
            }
        }
    }
    /**
     * Builds the static tree once from _genFactory4 and walks it with childElement and nextElement
     * to reach the anchor points. It then hangs conditional blocks and text effects on those
     * points. The four smaller factories are invoked only inside conditional branches.
     */
    override fun _renderKotlinElement(): Any {
        val _ctx = _page
        val reactivity = _elementVueReactivity
        val _genFactory0: (UniPage) -> UniElement = { _ctx ->
            (_ctx.createTextElement(false))
        }
        val _factory0 = elementFactory(_ctx, _genFactory0)
        
        val _genFactory1: (UniPage) -> UniElement = { _ctx ->
            (_ctx.createScrollViewElement().also { parent ->
                parent.appendChild(_ctx.createTextElement(false))
            })
        }
        val _factory1 = elementFactory(_ctx, _genFactory1)
        
        val _genFactory2: (UniPage) -> UniElement = { _ctx ->
            (_ctx.createViewElement(false).also { parent ->
                parent.appendChild(_ctx.createTextElement(false))
            })
        }
        val _factory2 = elementFactory(_ctx, _genFactory2)
        
        val _genFactory3: (UniPage) -> UniElement = { _ctx ->
            (_ctx.createViewElement(false))
        }
        val _factory3 = elementFactory(_ctx, _genFactory3)
        
        // Only the root's creation flag depends on _flatten; every nested element passes false.
        // The two comment nodes carry no content and are later passed as the second argument to
        // setElementInsertionState for the h and l blocks.
        val _genFactory4: (UniPage) -> UniElement = { _ctx ->
            (_ctx.createViewElement(_flatten != 0 && _flatten == 1).also { parent ->
                parent.appendChild(_ctx.createViewElement(false).also { parent ->
                    parent.appendChild(_ctx.createViewElement(false).also { parent ->
                        parent.appendChild(_ctx.createViewElement(false))
                        parent.appendChild(_ctx.createViewElement(false))
                        parent.appendChild(_ctx.createViewElement(false))
                        parent.appendChild(_ctx.createViewElement(false).also { parent ->
                            parent.appendChild(_ctx.createComment(""))
                            parent.appendChild(_ctx.createComment(""))
                            parent.appendChild(_ctx.createViewElement(false).also { parent ->
                                parent.appendChild(_ctx.createTextElement(false))
                            })
                        })
                    })
                })
            })
        }
        
        val offset_0 = elementFactory(_ctx, _genFactory4, true)()
        // offset_1 is the first of the four innermost sibling views and offset_2 the second.
        // offset_3 is the fourth, the one holding the comments. offset_4 and offset_5 are the two
        // comments, and offset_6 is the text element inside the view that follows them.
        val offset_1 = childElement(childElement(childElement(offset_0)))
        val offset_2 = nextElement(offset_1)
        val offset_3 = nextElement(nextElement(offset_2))
        val offset_4 = childElement(offset_3)
        val offset_5 = nextElement(offset_4)
        val offset_6 = childElement(nextElement(offset_5))
        // offset_1 receives the a block and offset_2 the c/e block, both with a null second
        // argument, while offset_3 receives two blocks that are told apart by their comment nodes.
        setElementInsertionState(offset_1, null)
        // When a is true, a text element is created from _factory0 and its first child receives b
        // as text.
        createElementIf(_ctx, { get_a(reactivity) }, 
            { ->
                val offset_0 = _factory0()
                val offset_1 = childElement(offset_0)
                // The text is written on first render or when its key changed; otherwise it is only read for tracking.
                renderElementEffect({ isMounted ->
                    if (isMounted || (_flag0 and 2) != 0) {
                        setElementText(offset_1, get_b(reactivity))
                    }
                    else {
                        get_b(reactivity)
                    }
                })
                offset_0
            }, 
        )
        setElementInsertionState(offset_2, null)
        // This is a three-way choice. If c is true, the component held in d is rendered through
        // the fallback helper. Otherwise e decides whether a scroll view with a text child showing
        // g is created; when e is also false, nothing is created.
        createElementIf(_ctx, { get_c(reactivity) }, 
            { ->
                createElementComponentWithFallback(_ctx, get_d(reactivity))
            }, 
            {
                createElementIf(_ctx, { get_e(reactivity) }, 
                    { ->
                        val offset_0 = _factory1()
                        val offset_1 = childElement(offset_0)
                        val offset_2 = childElement(offset_1)
                        // The effect targets the child of the text element inside the scroll view;
                        // bit 64 is the one _setData sets for g.
                        renderElementEffect({ isMounted ->
                            if (isMounted || (_flag0 and 64) != 0) {
                                setElementText(offset_2, get_g(reactivity))
                            }
                            else {
                                get_g(reactivity)
                            }
                        })
                        offset_0
                    }, 
                )
            }, 
        )
        // Both the h block and the l block target offset_3, and each is paired with its own
        // comment node so their insertion points stay separate.
        setElementInsertionState(offset_3, offset_4)
        createElementIf(_ctx, { get_h(reactivity) }, 
            { ->
                val offset_0 = _factory2()
                val offset_1 = childElement(offset_0)
                val offset_2 = childElement(offset_1)
                // Writes k into the child of the text element nested in the view from _factory2;
                // bit 1024 matches the k branch of _setData.
                renderElementEffect({ isMounted ->
                    if (isMounted || (_flag0 and 1024) != 0) {
                        setElementText(offset_2, get_k(reactivity))
                    }
                    else {
                        get_k(reactivity)
                    }
                })
                offset_0
            }, 
        )
        setElementInsertionState(offset_3, offset_5)
        // When l is true, an empty view from _factory3 is inserted; it has no text and no effect.
        createElementIf(_ctx, { get_l(reactivity) }, 
            { ->
                _factory3()
            }, 
        )
        // This text belongs to the static tree, so unlike the other texts it sits behind no
        // condition; bit 262144 is the s bit.
        val offset_7 = childElement(offset_6)
        renderElementEffect({ isMounted ->
            if (isMounted || (_flag0 and 262144) != 0) {
                setElementText(offset_7, get_s(reactivity))
            }
            else {
                get_s(reactivity)
            }
        })
        // The root from _genFactory4 is returned, and all conditional content is placed inside it.
        return offset_0
    }
    /**
     * Each factory here returns a flat array instead of a tree, and the conditions use the same
     * get_ readers on _nativeViewVueReactivity. No insertion state, text layout or text effect is
     * set in this path. Each branch returns the first view of its array.
     */
    override fun _renderNativeView(): Any {
        val _ctx = _page
        val reactivity = _nativeViewVueReactivity
        val _genFactory0: (UniPage) -> Array<UniNativeBaseView> = { _ctx ->
            (arrayOf(
                _ctx.createNativeTextView(false),
            ))
        }
        val _factory0 = nativeViewFactory(_ctx, _genFactory0)
        
        val _genFactory1: (UniPage) -> Array<UniNativeBaseView> = { _ctx ->
            (arrayOf(
                _ctx.createNativeScrollView(UniNativeScrollViewOptions(1, false)).also { view ->
                    view.showScrollbar(true)
                },
                _ctx.createNativeTextView(false),
            ))
        }
        val _factory1 = nativeViewFactory(_ctx, _genFactory1)
        
        val _genFactory2: (UniPage) -> Array<UniNativeBaseView> = { _ctx ->
            (arrayOf(
                _ctx.createNativeView(false),
                _ctx.createNativeTextView(false),
            ))
        }
        val _factory2 = nativeViewFactory(_ctx, _genFactory2)
        
        val _genFactory3: (UniPage) -> Array<UniNativeBaseView> = { _ctx ->
            (arrayOf(
                _ctx.createNativeView(false),
            ))
        }
        val _factory3 = nativeViewFactory(_ctx, _genFactory3)
        
        val _genFactory4: (UniPage) -> Array<UniNativeBaseView> = { _ctx ->
            (arrayOf(
                _ctx.createNativeView(_flatten != 0 && _flatten == 1),
                _ctx.createNativeView(false),
                _ctx.createNativeView(false),
                _ctx.createNativeView(false),
                _ctx.createNativeView(false),
                _ctx.createNativeView(false),
                _ctx.createNativeView(false),
                _ctx.createNativeView(false),
                _ctx.createNativeTextView(false),
            ))
        }
        
        // The array has nine views, matching in count and order the non-comment elements of the
        // element tree. They are the root, two wrapper views, and three plain views at offset_3 to
        // offset_5. The view that held the comments is at offset_6, followed by its inner view at
        // offset_7 and the text at offset_8.
        val tmp_0 = nativeViewFactory(_ctx, _genFactory4, true)()
        val offset_0 = tmp_0[0]
        val offset_1 = tmp_0[1]
        val offset_2 = tmp_0[2]
        val offset_3 = tmp_0[3]
        val offset_4 = tmp_0[4]
        val offset_5 = tmp_0[5]
        val offset_6 = tmp_0[6]
        val offset_7 = tmp_0[7]
        val offset_8 = tmp_0[8]
        createNativeViewIf(_ctx, { get_a(reactivity) }, 
            { ->
                val offset_0 = _factory0()
                val offset_1 = offset_0[0]
                
                offset_1
            }, 
        )
        // Same three-way choice as the element path: d's component when c is true; otherwise, when
        // e is true, the scroll view from _factory1.
        createNativeViewIf(_ctx, { get_c(reactivity) }, 
            { ->
                createNativeViewComponentWithFallback(_ctx, get_d(reactivity))
            }, 
            {
                createNativeViewIf(_ctx, { get_e(reactivity) }, 
                    { ->
                        val offset_0 = _factory1()
                        val offset_1 = offset_0[0]
                        val offset_2 = offset_0[1]
                        
                        offset_1
                    }, 
                )
            }, 
        )
        createNativeViewIf(_ctx, { get_h(reactivity) }, 
            { ->
                val offset_0 = _factory2()
                val offset_1 = offset_0[0]
                val offset_2 = offset_0[1]
                
                offset_1
            }, 
        )
        createNativeViewIf(_ctx, { get_l(reactivity) }, 
            { ->
                val offset_0 = _factory3()
                val offset_1 = offset_0[0]
                
                offset_1
            }, 
        )
        // Returns tmp_0[0], the root view of the static array.
        return offset_0
    }
}
