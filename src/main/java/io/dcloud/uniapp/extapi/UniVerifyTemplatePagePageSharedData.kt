/*
 * Backs one page template with shared reactive data and renders it two ways: as a tree of
 * UniElements and as a flat array of native views. Values arrive through _setData, which stores
 * each one, queues jobs for its key and raises a bit in flag0. Render effects read the same fields
 * through the get_ accessors, which record a tracked GET on the reactivity object passed in. Each
 * effect writes its target only on its first run or when its flag bit is set, so a change shows
 * only if it went through _setData. Fields a and c hold components that both render paths mount.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.UniNativeImageView
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.runtime.UniTextElement
import io.dcloud.uniappxv.runtime.UniViewElement
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.shareddata.UniSharedDataComponentOptions
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.vue.reactivity.TrackOpTypes
import io.dcloud.uniappxv.vue.reactivity.VueReactivity
import io.dcloud.uniappxv.vue.vapor.UniText
import io.dcloud.uniappxv.vue.childElement
import io.dcloud.uniappxv.vue.createElementComponentWithFallback
import io.dcloud.uniappxv.vue.createNativeViewComponentWithFallback
import io.dcloud.uniappxv.vue.createNativeViewSharedBlockVector
import io.dcloud.uniappxv.vue.elementFactory
import io.dcloud.uniappxv.vue.get__elementVueReactivity
import io.dcloud.uniappxv.vue.get__nativeViewVueReactivity
import io.dcloud.uniappxv.vue.nativeViewFactory
import io.dcloud.uniappxv.vue.nextElement
import io.dcloud.uniappxv.vue.renderElementEffect
import io.dcloud.uniappxv.vue.renderNativeViewEffect
import io.dcloud.uniappxv.vue.setElementInsertionState
import io.dcloud.uniappxv.vue.setElementText
import io.dcloud.uts._uM

class UniVerifyTemplatePagePageSharedData: UniSharedDataPage {
    constructor(scope: Any, options: UniSharedDataComponentOptions): super(scope, options) {
    }
    /**
     * Reports the .uvue template path this page data belongs to.
     */
    override fun get_filename(): String = "uni_modules/uni-verify/pages/verifyTemplatePage/verifyTemplatePage.uvue"

    /**
     * Component mounted into layoutTop in the element tree, with b as its default slot text, and
     * mounted in the native tree with a shared block vector as its slot; flag bit 1.
     */
    var a: UniSharedDataComponent? = null

    /**
     * Every getter has this shape: it records a GET for its key on the caller's reactivity object
     * before returning the field, so an effect that calls it depends on that key.
     */
    fun get_a(r: VueReactivity): UniSharedDataComponent? {
        r.track(this, TrackOpTypes.GET, "a")
        return a
    }

    /**
     * Text for the default slot of component a; flag bit 2.
     */
    var b: String = ""

    fun get_b(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "b")
        return b
    }

    /**
     * Component mounted into layoutCheck ahead of the comment anchor; flag bit 4.
     */
    var c: UniSharedDataComponent? = null

    fun get_c(r: VueReactivity): UniSharedDataComponent? {
        r.track(this, TrackOpTypes.GET, "c")
        return c
    }

    /**
     * Text written under the header's text element; flag bit 512.
     */
    var j: String = ""

    fun get_j(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "j")
        return j
    }

    /**
     * Image source for the native image view; flag bit 1024.
     */
    var k: String = ""

    fun get_k(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "k")
        return k
    }

    /**
     * Text written under numberText; flag bit 2048.
     */
    var l: String = ""

    fun get_l(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "l")
        return l
    }

    /**
     * Text written under sloganText; flag bit 4096.
     */
    var m: String = ""

    fun get_m(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "m")
        return m
    }

    /**
     * Text written under privacyText; flag bit 8192.
     */
    var n: String = ""

    fun get_n(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "n")
        return n
    }

    // Each key sets its own bit in flag0 so the render effects know which values changed.
    override fun _setData(key: String, value: Any?) {
        // Unknown keys fall through with no effect. The casts throw if a value has the wrong type,
        // and null also throws for b through n because those fields are non-null Strings. Bits
        // accumulate: setting b and then l leaves flag0 holding 2 or 2048 = 2050, so both effects
        // write.
        when (key) {
            "a" -> {
                a = value as UniSharedDataComponent?
                this._queueJobs("a")
                set_flag0(get_flag0() or 1)
            }
            "b" -> {
                b = value as String
                this._queueJobs("b")
                set_flag0(get_flag0() or 2)
            }
            "c" -> {
                c = value as UniSharedDataComponent?
                this._queueJobs("c")
                set_flag0(get_flag0() or 4)
            }
            "j" -> {
                j = value as String
                this._queueJobs("j")
                set_flag0(get_flag0() or 512)
            }
            "k" -> {
                k = value as String
                this._queueJobs("k")
                set_flag0(get_flag0() or 1024)
            }
            "l" -> {
                l = value as String
                this._queueJobs("l")
                set_flag0(get_flag0() or 2048)
            }
            "m" -> {
                m = value as String
                this._queueJobs("m")
                set_flag0(get_flag0() or 4096)
            }
            "n" -> {
                n = value as String
                this._queueJobs("n")
                set_flag0(get_flag0() or 8192)
            }
        }
    }

    override fun _createTextLayout(fid: Int, eid: Int, nodeId: Int) {
        // Only the pair fid 1, eid 10 gets a layout, filled with a fixed literal; any other pair
        // returns without creating one.
        if (fid == 1 && eid == 10) {
            get_page().createTextLayout(nodeId).setText("登录即同意")
            return
        }
    }

    override fun _renderKotlinElement(): Any? {
        val page = get_page()
        val reactivity = get__elementVueReactivity()
        val rootFactory = fun (page: UniPage): UniElement {
            // The root is flattened only when get_flatten() returns exactly 1.
            val rootElement: UniElement = page.createViewElement(get_flatten() != 0 && get_flatten() == 1)
            val body: UniViewElement = page.createViewElement(false)
            body.id = "uni-verify-id-page-content"
            val mask: UniElement = page.createViewElement(false)
            val header: UniElement = page.createViewElement(false)
            header.appendChild((page.createTextElement(false) as UniElement))
            mask.appendChild(header)
            val layoutTop: UniElement = page.createViewElement(false)
            layoutTop.appendChild((page.createImageElement(false) as UniElement))
            val numberText: UniTextElement = page.createTextElement(false)
            numberText.id = "uni-verify-id-number-text"
            layoutTop.appendChild(numberText)
            val sloganText: UniTextElement = page.createTextElement(false)
            sloganText.id = "uni-verify-id-slogan-text"
            layoutTop.appendChild(sloganText)
            mask.appendChild(layoutTop)
            val layoutCheck: UniElement = page.createViewElement(false)
            // This comment node is the anchor that component c is inserted before.
            var layoutCheckAnchor: UniElement = (page.createComment("") as UniElement)
            layoutCheck.appendChild(layoutCheckAnchor)
            layoutCheck.appendChild((page.createTextElement(false) as UniElement))
            val privacyText: UniTextElement = page.createTextElement(false)
            privacyText.id = "uni-verify-id-privacy-text"
            layoutCheck.appendChild(privacyText)
            mask.appendChild(layoutCheck)
            body.appendChild(mask)
            rootElement.appendChild(body)
            return (rootElement as UniElement)
        }
        val textFactory = fun(): UniText {
            return (page.createTextNode())
        }
        // The tree is built once through the factory. The navigation below depends on the exact
        // child order in rootFactory, so any change there must be mirrored in these lookups.
        val e0 = elementFactory(page, rootFactory, true)() as UniElement
        // e1 is header (root, body, mask, header) and e2 its text. e3 is layoutTop, e4 numberText
        // (the sibling after the image), e5 sloganText, e6 layoutCheck, e7 the comment anchor, and
        // e8 privacyText two siblings after it.
        val e1 = childElement(childElement(childElement(e0)))
        val e2 = childElement(e1)
        val e3 = nextElement(e1)
        val e4 = nextElement(childElement(e3))
        val e5 = nextElement(e4)
        val e6 = nextElement(e3)
        val e7 = childElement(e6)
        val e8 = nextElement(nextElement(e7))
        // Directs the next component creation into layoutTop, with a null anchor.
        setElementInsertionState(e3, null)
        createElementComponentWithFallback(page, get_a(reactivity), null, _uM("default" to fun(): Any? {
            val t0 = textFactory()
            // The else branch still calls the getter, so the effect keeps tracking b even when it
            // writes nothing.
            renderElementEffect({ given0 ->
                if (given0 || get_flag0() and 2 != 0) {
                    setElementText(t0, get_b(reactivity))
                } else {
                    get_b(reactivity)
                }
            })
            return t0
        }))
        // These are the text nodes under the header text, numberText and sloganText, which receive
        // j, l and m.
        val e9 = childElement(e2)
        val e10 = childElement(e4)
        val e11 = childElement(e5)
        // One effect covers three bindings. With flag0 = 2048, only l is written; j and m are just
        // read to keep their tracking.
        renderElementEffect({ given0 ->
            if (given0 || get_flag0() and 512 != 0) {
                setElementText(e9, get_j(reactivity))
            } else {
                get_j(reactivity)
            }
            if (given0 || get_flag0() and 2048 != 0) {
                setElementText(e10, get_l(reactivity))
            } else {
                get_l(reactivity)
            }
            if (given0 || get_flag0() and 4096 != 0) {
                setElementText(e11, get_m(reactivity))
            } else {
                get_m(reactivity)
            }
        })
        // Component c goes into layoutCheck, positioned before the anchor e7.
        setElementInsertionState(e6, e7)
        createElementComponentWithFallback(page, get_c(reactivity))
        val e12 = childElement(e8)
        // Writes n into privacyText's text node on the first run or when bit 8192 is set.
        renderElementEffect({ given0 ->
            if (given0 || get_flag0() and 8192 != 0) {
                setElementText(e12, get_n(reactivity))
            } else {
                get_n(reactivity)
            }
        })
        return e0
    }
    /**
     * Creates twelve native views in one array, binds the image source, and mounts components a
     * and c.
     */
    override fun _renderNativeView(): Any? {
        val page = get_page()
        val reactivity = get__nativeViewVueReactivity()
        val viewsFactory = fun (page: UniPage): Array<UniNativeBaseView> {
            return arrayOf<UniNativeBaseView>(
                page.createNativeView(get_flatten() != 0 && get_flatten() == 1),
                page.createNativeView(false),
                page.createNativeView(false),
                page.createNativeView(false),
                page.createNativeTextView(false),
                page.createNativeView(false),
                page.createNativeImageView(false),
                page.createNativeTextView(false),
                page.createNativeTextView(false),
                page.createNativeView(false),
                page.createNativeTextView(false),
                page.createNativeTextView(false)
            )
        } as ((UniPage) -> Array<UniNativeBaseView>)
        val blockVectorFactory = fun(): Any? {
            return createNativeViewSharedBlockVector()
        }
        // The indices below must follow the creation order in viewsFactory. views[6] is the one
        // built by createNativeImageView, which is why the cast to UniNativeImageView in the
        // effect holds.
        val views = nativeViewFactory(page, viewsFactory, true)() as Array<UniNativeBaseView>
        val rootView = views[0]
        val bodyView = views[1]
        val maskView = views[2]
        val headerView = views[3]
        val numberTextView = views[4]
        val layoutTopView = views[5]
        val icoView = views[6]
        val sloganTextView = views[7]
        val brandTextView = views[8]
        val layoutCheckView = views[9]
        val layoutBottomView = views[10]
        val privacyTextView = views[11]
        // Sets the image src from k on the first run or when bit 1024 is set; otherwise it only
        // reads k to stay subscribed.
        renderNativeViewEffect({ given0 ->
            if (given0 || get_flag0() and 1024 != 0) {
                (icoView as UniNativeImageView).src(get_k(reactivity))
            } else {
                get_k(reactivity)
            }
        })
        // In this path, component a receives a shared block vector as its default slot, not the
        // text node used in the element tree.
        createNativeViewComponentWithFallback(page, get_a(reactivity), null, _uM("default" to blockVectorFactory))
        createNativeViewComponentWithFallback(page, get_c(reactivity))
        return rootView
    }
}
