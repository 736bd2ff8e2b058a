/*
 * Holds the reactive state of a location-choosing page and builds that page twice: once as a tree
 * of elements and once as flat arrays of native views. Values arrive through _setData, which
 * stores each value, queues jobs under its key and sets a bit in _flag0 or _flag1. The render
 * methods read fields only through the get_ getters, so each read is tracked against the running
 * effect, and their effects check those bits to rewrite only changed text. _resetFlags clears the
 * bits between update rounds, and items of the list field n are read through the same
 * getter-and-flag pattern on UniChooseLocationPageSharedData_VFor0.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.UniNativeScrollView
import io.dcloud.uniappxv.runtime.UniNativeScrollViewOptions
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.shareddata.UniSharedDataComponentOptions
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.shareddata.UniSharedDataVFor
import io.dcloud.uniappxv.vue._elementVueReactivity
import io.dcloud.uniappxv.vue._nativeViewVueReactivity
import io.dcloud.uniappxv.vue.childElement
import io.dcloud.uniappxv.vue.nextElement
import io.dcloud.uniappxv.vue.setElementInsertionState
import io.dcloud.uniappxv.vue.createElementComponentWithFallback
import io.dcloud.uniappxv.vue.createElementIf
import io.dcloud.uniappxv.vue.createElementFor
import io.dcloud.uniappxv.vue.renderElementEffect
import io.dcloud.uniappxv.vue.setElementText
import io.dcloud.uniappxv.vue.useSharedDataVFor
import io.dcloud.uniappxv.vue.toVueForItemKey
import io.dcloud.uniappxv.vue.elementFactory
import io.dcloud.uniappxv.vue.nativeViewFactory
import io.dcloud.uniappxv.vue.createNativeViewComponentWithFallback
import io.dcloud.uniappxv.vue.createNativeViewIf
import io.dcloud.uniappxv.vue.createNativeViewFor
import io.dcloud.uniappxv.vue.renderNativeViewEffect
import io.dcloud.uniappxv.vue.reactivity.TrackOpTypes
import io.dcloud.uniappxv.vue.reactivity.VueReactivity

class UniChooseLocationPageSharedData : UniSharedDataPage {
    /**
     * Second bit set, beside the _flag0 used in _setData; only the keys ah, al, ap and at mark
     * bits here, and only the root render effect reads it.
     */
    var _flag1: Int = 0
    var a: Boolean = false
    var b: Boolean = false
    var e: UniSharedDataComponent? = null
    var f: Boolean = false
    var h: String = ""
    var i: Boolean = false
    var k: String = ""
    var l: Boolean = false
    var m: UniSharedDataComponent? = null
    /**
     * lateinit, so reading it through get_n before _setData has stored "n" throws
     * UninitializedPropertyAccessException; both renders read it only when a is true and f, i and
     * l are all false.
     */
    lateinit var n: UniSharedDataVFor<UniChooseLocationPageSharedData_VFor0>
    var o: Boolean = false
    var p: UniSharedDataComponent? = null
    var z: UniSharedDataComponent? = null
    /**
     * Path of the page source these renders match; this getter is not tracked and changes nothing.
     */
    override fun get_filename(): String = "uni_modules/uni-chooseLocation/pages/chooseLocation/chooseLocation.uvue"
    var ah: String = ""
    var al: String = ""
    var ap: String = ""
    var at: String = ""
    var d: String = ""
    var x: String = ""
    /**
     * Only the native render reads y, where it drives the scroll offset of the scroll view; the
     * element render never reads it.
     */
    var y: Number = 0

    constructor(scope: Any, options: UniSharedDataComponentOptions) : super(scope, options) {
    }

    /**
     * Every get_ getter follows this shape: it registers a GET of its key with the given
     * reactivity before returning the field, so an effect or condition that reads it is re-run
     * when _setData queues jobs under that key.
     */
    fun get_a(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "a")
        return a
    }

    fun get_ah(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "ah")
        return ah
    }

    fun get_al(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "al")
        return al
    }

    fun get_ap(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "ap")
        return ap
    }

    fun get_at(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "at")
        return at
    }

    fun get_b(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "b")
        return b
    }

    fun get_d(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "d")
        return d
    }

    fun get_e(r: VueReactivity): UniSharedDataComponent? {
        r.track(this, TrackOpTypes.GET, "e")
        return e
    }

    fun get_f(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "f")
        return f
    }

    fun get_h(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "h")
        return h
    }

    fun get_i(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "i")
        return i
    }

    fun get_k(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "k")
        return k
    }

    fun get_l(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "l")
        return l
    }

    fun get_m(r: VueReactivity): UniSharedDataComponent? {
        r.track(this, TrackOpTypes.GET, "m")
        return m
    }

    fun get_n(r: VueReactivity): UniSharedDataVFor<UniChooseLocationPageSharedData_VFor0> {
        r.track(this, TrackOpTypes.GET, "n")
        return n
    }

    fun get_o(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "o")
        return o
    }

    fun get_p(r: VueReactivity): UniSharedDataComponent? {
        r.track(this, TrackOpTypes.GET, "p")
        return p
    }

    fun get_x(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "x")
        return x
    }

    fun get_y(r: VueReactivity): Number {
        r.track(this, TrackOpTypes.GET, "y")
        return y
    }

    fun get_z(r: VueReactivity): UniSharedDataComponent? {
        r.track(this, TrackOpTypes.GET, "z")
        return z
    }

    /**
     * Stores a value under a known key, queues jobs under that key, then marks the key's change
     * bit; for example, "x" sets bit 8388608 of _flag0 and "ah" sets bit 8 of _flag1. A key that
     * no branch matches is ignored without error, and a value of the wrong type makes the cast
     * throw before anything is queued or flagged.
     */
    override fun _setData(key: String, value: Any?) {
        when (key) {
            "a" -> {
                // A null value for a Boolean, String, Number or VFor field also fails its cast;
                // only the three-way component fields e, m, p and z accept null.
                a = value as Boolean
                _queueJobs("a")
                // Bits are ORed in, so several changes before the next _resetFlags add up; for
                // example, setting "a" and then "b" leaves bits 1 and 2 set, so _flag0 is 3.
                _flag0 = _flag0 or 1
            }
            "b" -> {
                b = value as Boolean
                _queueJobs("b")
                _flag0 = _flag0 or 2
            }
            "h" -> {
                h = value as String
                _queueJobs("h")
                _flag0 = _flag0 or 128
            }
            "i" -> {
                i = value as Boolean
                _queueJobs("i")
                _flag0 = _flag0 or 256
            }
            "ah" -> {
                ah = value as String
                _queueJobs("ah")
                // The four keys ah, al, ap and at use _flag1, and the root render effect tests
                // exactly these bits (8, 128, 2048, 16384).
                _flag1 = _flag1 or 8
            }
            "al" -> {
                al = value as String
                _queueJobs("al")
                _flag1 = _flag1 or 128
            }
            "ap" -> {
                ap = value as String
                _queueJobs("ap")
                _flag1 = _flag1 or 2048
            }
            "at" -> {
                at = value as String
                _queueJobs("at")
                _flag1 = _flag1 or 16384
            }
            "d" -> {
                d = value as String
                _queueJobs("d")
                _flag0 = _flag0 or 8
            }
            "e" -> {
                e = value as UniSharedDataComponent?
                _queueJobs("e")
                _flag0 = _flag0 or 16
            }
            "f" -> {
                f = value as Boolean
                _queueJobs("f")
                _flag0 = _flag0 or 32
            }
            "k" -> {
                k = value as String
                _queueJobs("k")
                _flag0 = _flag0 or 1024
            }
            "l" -> {
                l = value as Boolean
                _queueJobs("l")
                _flag0 = _flag0 or 2048
            }
            "m" -> {
                m = value as UniSharedDataComponent?
                _queueJobs("m")
                _flag0 = _flag0 or 4096
            }
            "n" -> {
                // The cast to the VFor type is unchecked for its generic argument, so a VFor of
                // another item type is stored without error and fails only where an item is read.
                n = value as UniSharedDataVFor<UniChooseLocationPageSharedData_VFor0>
                _queueJobs("n")
                _flag0 = _flag0 or 8192
            }
            "o" -> {
                o = value as Boolean
                _queueJobs("o")
                _flag0 = _flag0 or 16384
            }
            "p" -> {
                p = value as UniSharedDataComponent?
                _queueJobs("p")
                _flag0 = _flag0 or 32768
            }
            "x" -> {
                x = value as String
                _queueJobs("x")
                _flag0 = _flag0 or 8388608
            }
            "y" -> {
                y = value as Number
                _queueJobs("y")
                _flag0 = _flag0 or 16777216
            }
            "z" -> {
                z = value as UniSharedDataComponent?
                _queueJobs("z")
                _flag0 = _flag0 or 33554432
            }
        }
    }

    /**
     * Clears every change bit at once; until it runs, each effect that runs without a full render
     * keeps rewriting the text whose bit is still set.
     */
    override fun _resetFlags() {
        _flag0 = 0
        _flag1 = 0
    }

    /**
     * Builds the element tree and returns its root. The static part comes from templates; a
     * conditionally shows a scrollable section, and within it f, i, l and n pick one of several
     * contents. Each text node gets an effect that rewrites it only on a full render or when its
     * field's bit is set.
     */
    override fun _renderKotlinElement(): Any {
        val page = this._page
        val r = _elementVueReactivity
        // Templates vView0 to vView5 only describe structure, and each elementFactory result
        // clones one on every invoke, so conditional and repeated branches get fresh nodes each
        // time they are created.
        val vView0: (UniPage) -> UniElement =
            { page -> page.createTextElement(false) as UniElement }
        val mgr0 = elementFactory(page, vView0)
        // Template used for both the h and the k branch: a view wrapping one text element.
        val vView1: (UniPage) -> UniElement = { page -> run {
            val el1 = page.createViewElement(false)
            el1.appendChild(page.createTextElement(false) as UniElement)
            el1
        } as UniElement }
        val mgr1 = elementFactory(page, vView1)
        val vView2: (UniPage) -> UniElement = { page -> page.createViewElement(false) as UniElement }
        val mgr2 = elementFactory(page, vView2)
        // List-item template: a view holding a row of two labelled views, then an empty comment
        // used as the anchor for the item's conditional text, then an empty view.
        val vView3: (UniPage) -> UniElement = { page -> run {
            val el1 = page.createViewElement(false)
            val el2 = page.createViewElement(false)
            val el3 = page.createViewElement(false)
            run {
                el3.appendChild(page.createTextElement(false) as UniElement)
            }
            el2.appendChild(el3 as UniElement)
            val el5 = page.createViewElement(false)
            el5.appendChild(page.createTextElement(false) as UniElement)
            el2.appendChild(el5 as UniElement)
            el1.appendChild(el2 as UniElement)
            val el7 = page.createComment("")
            el1.appendChild(el7 as UniElement)
            val el9 = page.createViewElement(false)
            el1.appendChild(el9 as UniElement)
            el1
        } as UniElement }
        val mgr3 = elementFactory(page, vView3)
        // Template of the section shown when a is true: a header view with nested views around a
        // text element, followed by a scroll view that receives the conditional contents.
        val vView4: (UniPage) -> UniElement = { page -> run {
            val el1 = page.createViewElement(false)
            val el2 = page.createViewElement(false)
            val el3 = page.createViewElement(false)
            run {
                el3.appendChild(page.createTextElement(false) as UniElement)
            }
            el2.appendChild(el3 as UniElement)
            el1.appendChild(el2 as UniElement)
            val el5 = page.createScrollViewElement()
            el1.appendChild(el5 as UniElement)
            el1
        } as UniElement }
        val mgr4 = elementFactory(page, vView4)
        val vView5: (UniPage) -> UniElement =
            { page -> run {
                // The root is created flattened only when _flatten equals 1; any other value, 0
                // included, gives a normal view.
                val el1 = page.createViewElement(this._flatten != 0 && this._flatten == 1)
                val el4 = page.createViewElement(false)
                val el10 = page.createComment("")
                el4.appendChild(el10 as UniElement)
                val el12 = page.createViewElement(false)
                el12.appendChild(page.createTextElement(false) as UniElement)
                el4.appendChild(el12 as UniElement)
                val el16 = page.createViewElement(false)
                el16.appendChild(page.createTextElement(false) as UniElement)
                el4.appendChild(el16 as UniElement)
                el1.appendChild(el4 as UniElement)
                val el20 = page.createViewElement(false)
                run {
                    val el22 = page.createViewElement(false)
                    el22.appendChild(page.createTextElement(false) as UniElement)
                    el20.appendChild(el22 as UniElement)
                    val el26 = page.createViewElement(false)
                    el26.appendChild(page.createTextElement(false) as UniElement)
                    el20.appendChild(el26 as UniElement)
                }
                el1.appendChild(el20 as UniElement)
                el1
            } as UniElement }
        // Only the root factory passes true as its third argument; invoking it once gives the
        // page's root.
        val mgr5 = elementFactory(page, vView5, true)
        val root0 = mgr5.invoke()
        // Navigation follows the vView5 shape: parent0 is the first row, parent1 its comment
        // placeholder, node1 the first labelled view after it, and parent2 the first view of the
        // second row.
        val parent0 = childElement(root0)
        val parent1 = childElement(parent0)
        val node1 = nextElement(parent1)
        val effect0 = childElement(node1)
        val effect1 = childElement(nextElement(node1))
        // effect0 to effect3 are the four text elements of the two rows, in template order; each
        // text node used for updates is the first child of one of them.
        val parent2 = childElement(nextElement(parent0))
        val effect2 = childElement(parent2)
        val effect3 = childElement(nextElement(parent2))
        // Component z goes into the first row, with the comment placeholder as anchor, so it sits
        // before the two labelled views and does not depend on how they change.
        setElementInsertionState(parent0, parent1)
        createElementComponentWithFallback(page, this.get_z(r))
        // Inserts the a branch into the root itself with no anchor node.
        setElementInsertionState(root0, null)
        createElementIf(page, { -> this.get_a(r) }, {  ->
            run {
                // In this branch, parent6 is the header row, parent7 its inner view, parent8 the
                // header text element and node2 the scroll view that takes all later conditional
                // contents.
                val root4 = mgr4.invoke()
                val parent6 = childElement(root4)
                val parent7 = childElement(parent6)
                val parent8 = childElement(parent7)
                val node2 = nextElement(parent6)
                // Component e goes into the innermost header view, and the b text goes into the
                // header row around it.
                setElementInsertionState(parent7, null)
                createElementComponentWithFallback(page, this.get_e(r))
                setElementInsertionState(parent6, null)
                createElementIf(page, { -> this.get_b(r) }, {  ->
                    run {
                        val root8 = mgr0.invoke()
                        val effect35 = childElement(root8)
                        // Text is rewritten on a full render or when its field is flagged as changed
                        renderElementEffect({ shouldFull -> run {
                            if (shouldFull || this._flag0 and 8 != 0) {
                                setElementText(effect35, "" + (this.get_d(r)))
                            } else {
                                // The getter is still called when nothing is rewritten so the
                                // effect keeps tracking d; dropping this read would stop later
                                // changes of d from re-running the effect.
                                this.get_d(r)
                            }
                        } })
                        root8
                    }
                })
                // Both the f-to-n chain and the o branch are inserted into the scroll view, the
                // chain before o because it is created first.
                setElementInsertionState(node2, null)
                // At most one of these contents is shown: the h text when f is true, else the k
                // text when i is true, else component m when l is true, otherwise one item per
                // entry of n.
                createElementIf(page, { -> this.get_f(r) }, {  ->
                    run {
                        val root10 = mgr1.invoke()
                        val effect42 = childElement(childElement(root10))
                        renderElementEffect({ shouldFull -> run {
                            if (shouldFull || this._flag0 and 128 != 0) {
                                setElementText(effect42, "" + (this.get_h(r)))
                            } else {
                                this.get_h(r)
                            }
                        } })
                        root10
                    }
                }, {  ->
                    createElementIf(page, { -> this.get_i(r) }, {  ->
                        run {
                            val root12 = mgr1.invoke()
                            val effect49 = childElement(childElement(root12))
                            renderElementEffect({ shouldFull -> run {
                                if (shouldFull || this._flag0 and 1024 != 0) {
                                    setElementText(effect49, "" + (this.get_k(r)))
                                } else {
                                    this.get_k(r)
                                }
                            } })
                            root12
                        }
                    }, {  ->
                        createElementIf(page, { -> this.get_l(r) }, {  ->
                            run {
                                val root14 = mgr2.invoke()
                                setElementInsertionState(root14, null)
                                createElementComponentWithFallback(page, this.get_m(r))
                                root14
                            }
                        }, {  ->
                            createElementFor(page, { -> this.get_n(r) }, { vItem, vKey, vIndex -> run {
                                // c5 is the item's own shared data, and its getters and _flag0
                                // bits drive this item's effects the same way the page's do.
                                val c5 = useSharedDataVFor<UniChooseLocationPageSharedData_VFor0>(vItem)
                                val root16 = mgr3.invoke()
                                val parent10 = childElement(root16)
                                val parent11 = childElement(parent10)
                                val parent12 = childElement(parent11)
                                val parent13 =
                                    childElement(nextElement(parent11))
                                // node5 is the comment placeholder between the row and the
                                // trailing empty view; the item's conditional text is anchored at
                                // it.
                                val node5 = nextElement(parent10)
                                // The following sibling is looked up but its result is not kept.
                                nextElement(node5)
                                val effect82 = childElement(parent12)
                                val effect84 = childElement(parent13)
                                renderElementEffect({ shouldFull -> run {
                                    if (shouldFull || c5._flag0 and 64 != 0) {
                                        setElementText(effect82, "" + (c5.get_g(r)))
                                    } else {
                                        c5.get_g(r)
                                    }
                                    // This text joins two fields, so it is rewritten when either
                                    // bit 256 or bit 512 is set; for example, i = 5 and j = "ab"
                                    // give the text "5ab".
                                    if (shouldFull || c5._flag0 and 256 != 0 || c5._flag0 and 512 != 0) {
                                        setElementText(effect84, "" + (c5.get_i(r)) + (c5.get_j(r)))
                                    } else {
                                        c5.get_i(r)
                                        c5.get_j(r)
                                    }
                                } })
                                // The item's b text goes into the item root with the comment
                                // placeholder as anchor, so it appears between the row and the
                                // trailing empty view.
                                setElementInsertionState(root16, node5)
                                createElementIf(page, { -> c5.get_b(r) }, {  ->
                                    run {
                                        val root18 = mgr0.invoke()
                                        val effect89 = childElement(root18)
                                        renderElementEffect({ shouldFull -> run {
                                            if (shouldFull || c5._flag0 and 4 != 0) {
                                                setElementText(effect89, "" + (c5.get_c(r)))
                                            } else {
                                                c5.get_c(r)
                                            }
                                        } })
                                        root18
                                    }
                                })
                                root16
                            } }, { vItem, vKey, vIndex ->
                                toVueForItemKey(useSharedDataVFor<UniChooseLocationPageSharedData_VFor0>(vItem).get_a(r))
                            })
                        })
                    })
                })
                // The o branch is added after the whole f-to-n chain in the scroll view, with the
                // same insertion target and no anchor node.
                setElementInsertionState(node2, null)
                createElementIf(page, { -> this.get_o(r) }, {  ->
                    run {
                        val root20 = mgr2.invoke()
                        setElementInsertionState(root20, null)
                        createElementComponentWithFallback(page, this.get_p(r))
                        root20
                    }
                })
                // The header text node is looked up only after the conditional contents are
                // created, and its effect rewrites it from x when bit 8388608 is set.
                val effect40 = childElement(parent8)
                renderElementEffect({ shouldFull -> run {
                    if (shouldFull || this._flag0 and 8388608 != 0) {
                        setElementText(effect40, "" + (this.get_x(r)))
                    } else {
                        this.get_x(r)
                    }
                } })
                root4
            }
        })
        // Each row's text node is the first child of one of the four text elements found above, in
        // the same order as ah, al, ap and at.
        val text0 = childElement(effect0)
        val text1 = childElement(effect1)
        val text2 = childElement(effect2)
        val text3 = childElement(effect3)
        // Runs once for the whole page and updates all four texts in one effect, each on its own
        // _flag1 bit, so changing one field re-reads all four but rewrites only the changed text.
        renderElementEffect({ shouldFull -> run {
            if (shouldFull || this._flag1 and 8 != 0) {
                setElementText(text0, "" + (this.get_ah(r)))
            } else {
                this.get_ah(r)
            }
            if (shouldFull || this._flag1 and 128 != 0) {
                setElementText(text1, "" + (this.get_al(r)))
            } else {
                this.get_al(r)
            }
            if (shouldFull || this._flag1 and 2048 != 0) {
                setElementText(text2, "" + (this.get_ap(r)))
            } else {
                this.get_ap(r)
            }
            if (shouldFull || this._flag1 and 16384 != 0) {
                setElementText(text3, "" + (this.get_at(r)))
            } else {
                this.get_at(r)
            }
        } })
        // The root from the vView5 template is returned, with the component, the a section and the
        // row effects already attached.
        return root0
    }

    /**
     * Builds the same page as native views. Each factory returns a flat array, with the first
     * entry used as the visible view. This path creates the same components, conditions and list
     * as the element path, but sets only the scroll offset from data and no text.
     */
    override fun _renderNativeView(): Any? {
        val page = this._page
        val rRN0 = _nativeViewVueReactivity
        // vView6 to vView11 each give one array per invoke, with nesting expressed only by
        // position; callers pick entries by index.
        val vView6: (UniPage) -> Array<UniNativeBaseView> = { page -> arrayOf<UniNativeBaseView>((page.createNativeTextView(false) as UniNativeBaseView)) }
        val mgr12 = nativeViewFactory(page, vView6)
        val vView7: (UniPage) -> Array<UniNativeBaseView> = { page -> arrayOf<UniNativeBaseView>((page.createNativeView(false) as UniNativeBaseView), (page.createNativeTextView(false) as UniNativeBaseView)) }
        val mgr13 = nativeViewFactory(page, vView7)
        val vView8: (UniPage) -> Array<UniNativeBaseView> = { page -> arrayOf<UniNativeBaseView>((page.createNativeView(false) as UniNativeBaseView)) }
        val mgr14 = nativeViewFactory(page, vView8)
        // List-item layout of seven views, four plain and two text views in the order of the
        // element template; index 0 is returned as the item.
        val vView9: (UniPage) -> Array<UniNativeBaseView> = { page -> arrayOf<UniNativeBaseView>((page.createNativeView(false) as UniNativeBaseView), (page.createNativeView(false) as UniNativeBaseView), (page.createNativeView(false) as UniNativeBaseView), (page.createNativeTextView(false) as UniNativeBaseView), (page.createNativeView(false) as UniNativeBaseView), (page.createNativeTextView(false) as UniNativeBaseView), (page.createNativeView(false) as UniNativeBaseView)) }
        val mgr15 = nativeViewFactory(page, vView9)
        val vView10: (UniPage) -> Array<UniNativeBaseView> = { page -> run {
            val e0 = page.createNativeView(false)
            val e1 = page.createNativeView(false)
            val e3 = page.createNativeView(false)
            val e5 = page.createNativeTextView(false)
            // The scroll view built here is at index 4; it is created with options 1 and false and
            // then given direction 1 and a lower threshold of 50.
            val e6 = page.createNativeScrollView(UniNativeScrollViewOptions(1, false))
            e6.direction(1)
            e6.lowerThreshold(50)
            arrayOf<UniNativeBaseView>(e0, e1, e3, e5, e6)
        } }
        val mgr16 = nativeViewFactory(page, vView10)
        val vView11: (UniPage) -> Array<UniNativeBaseView> =
            { page -> arrayOf<UniNativeBaseView>((page.createNativeView(this._flatten != 0 && this._flatten == 1) as UniNativeBaseView), (page.createNativeView(false) as UniNativeBaseView), (page.createNativeView(false) as UniNativeBaseView), (page.createNativeTextView(false) as UniNativeBaseView), (page.createNativeView(false) as UniNativeBaseView), (page.createNativeTextView(false) as UniNativeBaseView), (page.createNativeView(false) as UniNativeBaseView), (page.createNativeView(false) as UniNativeBaseView), (page.createNativeTextView(false) as UniNativeBaseView), (page.createNativeView(false) as UniNativeBaseView), (page.createNativeTextView(false) as UniNativeBaseView)) }
        val mgr17 = nativeViewFactory(page, vView11, true)
        // child1 to child10 are looked up but not used further; child0 is the page's root view.
        val group0 = mgr17.invoke()
        val child0 = group0[0]
        val child1 = group0[1]
        val child2 = group0[2]
        val child3 = group0[3]
        val child4 = group0[4]
        val child5 = group0[5]
        val child6 = group0[6]
        val child7 = group0[7]
        val child8 = group0[8]
        val child9 = group0[9]
        val child10 = group0[10]
        // Component z is created here before the a section, the same order as in the element
        // render.
        createNativeViewComponentWithFallback(page, this.get_z(rRN0))
        createNativeViewIf(page, { -> this.get_a(rRN0) }, {  ->
            run {
                // group4 holds the five views of the a section; child16 at index 4 is the scroll
                // view used by the effect below and by the final scroll call.
                val group4 = mgr16.invoke()
                val child12 = group4[0]
                val child13 = group4[1]
                val child14 = group4[2]
                val child15 = group4[3]
                val child16 = group4[4]
                createNativeViewComponentWithFallback(page, this.get_e(rRN0))
                // The b branch yields only the first view of a fresh single-text-view array.
                createNativeViewIf(page, { -> this.get_b(rRN0) }, {  -> mgr12.invoke()[0] })
                // Scroll position follows "y" on a full render or when it is flagged as changed
                renderNativeViewEffect({ shouldFull -> run {
                    if (shouldFull || this._flag0 and 16777216 != 0) {
                        (child16 as UniNativeScrollView).scrollTop(this.get_y(rRN0))
                    } else {
                        // Reading y here keeps it tracked, so a later change of y still re-runs
                        // this effect and moves the scroll view.
                        this.get_y(rRN0)
                    }
                } })
                // Same choice as in the element render: f, then i, then l, then the list; the f
                // and i branches each create a view and text view pair and return the view.
                createNativeViewIf(page, { -> this.get_f(rRN0) }, {  ->
                    run {
                        val group10 = mgr13.invoke()
                        val child24 = group10[0]
                        val child25 = group10[1]
                        child24
                    }
                }, {  ->
                    createNativeViewIf(page, { -> this.get_i(rRN0) }, {  ->
                        run {
                            val group12 = mgr13.invoke()
                            val child28 = group12[0]
                            val child29 = group12[1]
                            child28
                        }
                    }, {  ->
                        createNativeViewIf(page, { -> this.get_l(rRN0) }, {  ->
                            run {
                                // Uses the single-view template, then creates component m; the
                                // view returned is the fresh one.
                                val child32 = mgr14.invoke()[0]
                                createNativeViewComponentWithFallback(page, this.get_m(rRN0))
                                child32
                            }
                        }, {  ->
                            createNativeViewFor(page, { -> this.get_n(rRN0) }, { vItem, vKey, vIndex -> run {
                                val c24 = useSharedDataVFor<UniChooseLocationPageSharedData_VFor0>(vItem)
                                val group16 = mgr15.invoke()
                                val child35 = group16[0]
                                val child36 = group16[3]
                                val child37 = group16[5]
                                val child38 = group16[6]
                                // The item's text view is created when the item's own b is true,
                                // with the same single-text-view template as the page's b branch.
                                createNativeViewIf(page, { -> c24.get_b(rRN0) }, {  -> mgr12.invoke()[0] })
                                child35
                            } }, { vItem, vKey, vIndex ->
                                toVueForItemKey(useSharedDataVFor<UniChooseLocationPageSharedData_VFor0>(vItem).get_a(rRN0))
                            })
                        })
                    })
                })
                // The o branch follows the list chain, matching the element order; it creates
                // component p and returns the fresh view.
                createNativeViewIf(page, { -> this.get_o(rRN0) }, {  ->
                    run {
                        val child46 = mgr14.invoke()[0]
                        createNativeViewComponentWithFallback(page, this.get_p(rRN0))
                        child46
                    }
                })
                (child16 as UniNativeScrollView).scrollWithAnimation(false)
                // The section's first view is returned after the scroll view is told not to
                // animate.
                child12
            }
        })
        // The returned view is index 0 of the root array, the same view that was flattened when
        // _flatten equals 1.
        return child0
    }

}
