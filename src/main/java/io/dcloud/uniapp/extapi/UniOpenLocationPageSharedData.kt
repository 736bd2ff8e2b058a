/*
 * Renders a location page as three stacked sections that hold one child component and six text
 * slots, all fed from shared-data fields. Values arrive through _setData, which stores the field,
 * queues jobs for its key and sets that field's bit in flag0. The element render builds the tree
 * once and walks it to find each text target. It then inserts the component held in a and
 * registers an effect that rewrites a text only on mount or when that text's bit is set. The
 * native-view render creates matching views as a flat array and only inserts the component.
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
import io.dcloud.uniappxv.vue.childElement
import io.dcloud.uniappxv.vue.createElementComponentWithFallback
import io.dcloud.uniappxv.vue.createNativeViewComponentWithFallback
import io.dcloud.uniappxv.vue.elementFactory
import io.dcloud.uniappxv.vue.get__elementVueReactivity
import io.dcloud.uniappxv.vue.get__nativeViewVueReactivity
import io.dcloud.uniappxv.vue.nativeViewFactory
import io.dcloud.uniappxv.vue.nextElement
import io.dcloud.uniappxv.vue.renderElementEffect
import io.dcloud.uniappxv.vue.setElementInsertionState
import io.dcloud.uniappxv.vue.setElementText

class UniOpenLocationPageSharedData : UniSharedDataPage {
    override fun get_filename(): String {
        return "uni_modules/uni-openLocation/pages/openLocation/openLocation.uvue"
    }

    constructor(scope: Any, options: UniSharedDataComponentOptions) : super(scope, options) {}

    /**
     * This is the component rendered into the top section. It is the only nullable field, so
     * _setData accepts null for it, while the String casts for the other keys fail on null.
     */
    var a: UniSharedDataComponent? = null
    /**
     * Like every getter here, this records a GET on this object under the field's own key before
     * returning. Because of that, the component insertion and the render effect, which read
     * through these getters, are tracked against that key.
     */
    fun get_a(r: VueReactivity): UniSharedDataComponent? {
        r.track(this, TrackOpTypes.GET, "a")
        return this.a
    }

    /**
     * Text written into the top section's text element. It starts empty until _setData sets it.
     */
    var h: String = ""
    fun get_h(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "h")
        return this.h
    }

    /**
     * Text written into the middle row, after the icon view.
     */
    var l: String = ""
    fun get_l(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "l")
        return this.l
    }

    /**
     * Text of the first text element in the bottom text row.
     */
    var o: String = ""
    fun get_o(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "o")
        return this.o
    }

    /**
     * Text of the second text element in the bottom text row.
     */
    var q: String = ""
    fun get_q(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "q")
        return this.q
    }

    /**
     * Text of the text element inside the inner view of the bottom action row.
     */
    var s: String = ""
    fun get_s(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "s")
        return this.s
    }

    /**
     * Text of the last text element in the bottom action row.
     */
    var u: String = ""
    fun get_u(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "u")
        return this.u
    }

    /**
     * Keys without a case are ignored. A value of the wrong type makes the cast throw before the
     * field, job queue or flag changes. Bits are ORed in, so setting h and then l adds 128 | 2048
     * = 2176 to flag0, and setting the same key twice leaves its bit set once.
     */
    override fun _setData(key: String, value: Any?) {
        // Each field sets its own bit in flag0 so the render effect knows what changed
        when (key) {
            "a" -> {
                this.a = value as (UniSharedDataComponent?)
                this._queueJobs(key)
                // Bit 0 has the value 1. The render effect never tests this bit; a is read only
                // through get_a when the component is created.
                this.set_flag0(this.get_flag0() or (1 shl 0))
            }
            "h" -> {
                this.h = value as (String)
                this._queueJobs(key)
                // Bit 7 has the value 128, the mask the effect tests before it rewrites the top
                // text.
                this.set_flag0(this.get_flag0() or (1 shl 7))
            }
            "l" -> {
                this.l = value as (String)
                this._queueJobs(key)
                this.set_flag0(this.get_flag0() or (1 shl 11))
            }
            "o" -> {
                this.o = value as (String)
                this._queueJobs(key)
                this.set_flag0(this.get_flag0() or (1 shl 14))
            }
            "q" -> {
                this.q = value as (String)
                this._queueJobs(key)
                this.set_flag0(this.get_flag0() or (1 shl 16))
            }
            "s" -> {
                this.s = value as (String)
                this._queueJobs(key)
                this.set_flag0(this.get_flag0() or (1 shl 18))
            }
            "u" -> {
                this.u = value as (String)
                this._queueJobs(key)
                // Bit 20 has the value 1048576. The bits in use are 0, 7, 11, 14, 16, 18 and 20,
                // so no two fields share a bit.
                this.set_flag0(this.get_flag0() or (1 shl 20))
            }
        }
    }

    /**
     * Nodes are found by walking the built tree with childElement and nextElement, so the walk
     * must follow the factory's child order exactly. Adding or moving a node in the factory shifts
     * every later lookup.
     */
    override fun _renderKotlinElement(): Any? {
        val page = this.get_page()
        val reactivity = get__elementVueReactivity()
        val rootElement = elementFactory(page, factory@ fun(uniPage: UniPage): UniElement {
            // Only a flatten value of 1 gives true. A value of 0, or any other value such as 2,
            // gives false.
            val root = uniPage.createViewElement(if (this.get_flatten() != 0) this.get_flatten() == 1 else false)
            val topSection = uniPage.createViewElement(false)
            // This empty comment node sits first in the top section and is the anchor at which the
            // component in a is inserted.
            val anchor = uniPage.createComment("")
            topSection.appendChild(anchor)
            val topTextBox = uniPage.createViewElement(false)
            val topText = uniPage.createTextElement(false)
            topTextBox.appendChild(topText)
            topSection.appendChild(topTextBox)
            root.appendChild(topSection)
            val middleSection = uniPage.createViewElement(false)
            val middleRow = uniPage.createViewElement(false)
            val middleIcon = uniPage.createViewElement(false)
            middleRow.appendChild(middleIcon)
            val middleText = uniPage.createTextElement(false)
            middleRow.appendChild(middleText)
            middleSection.appendChild(middleRow)
            root.appendChild(middleSection)
            val bottomSection = uniPage.createViewElement(false)
            val bottomTextRow = uniPage.createViewElement(false)
            val bottomFirstText = uniPage.createTextElement(false)
            bottomTextRow.appendChild(bottomFirstText)
            val bottomSecondText = uniPage.createTextElement(false)
            bottomTextRow.appendChild(bottomSecondText)
            bottomSection.appendChild(bottomTextRow)
            val bottomActions = uniPage.createViewElement(false)
            val bottomActionRow = uniPage.createViewElement(false)
            val bottomInner = uniPage.createViewElement(false)
            val bottomInnerText = uniPage.createTextElement(false)
            bottomInner.appendChild(bottomInnerText)
            bottomActionRow.appendChild(bottomInner)
            val bottomLastText = uniPage.createTextElement(false)
            bottomActionRow.appendChild(bottomLastText)
            bottomActions.appendChild(bottomActionRow)
            bottomSection.appendChild(bottomActions)
            root.appendChild(bottomSection)
            return root as UniElement
        }, true).invoke() as UniElement
        // topSection is the root's first child, and componentAnchor is the first child of
        // topSection, which is the comment node.
        val topSection = childElement(rootElement)
        val componentAnchor = childElement(topSection)
        // The node after the anchor is the text box, so taking its child makes this value the text
        // element inside the box, not the box itself. hTextTarget below is then that element's
        // child.
        val topTextBox = childElement(nextElement(componentAnchor))
        val middleSection = nextElement(topSection)
        // The path goes middle section, then row, then icon, and the icon's next sibling is the
        // middle text element.
        val middleText = nextElement(childElement(childElement((middleSection))))
        val bottomTextRow = childElement((nextElement(middleSection)))
        val bottomFirstText = childElement(bottomTextRow)
        val bottomSecondText = nextElement(bottomFirstText)
        // From the text row, the next sibling is the actions view, then its row, then the inner
        // view.
        val bottomInner = childElement(childElement((nextElement(bottomTextRow))))
        val bottomInnerText = childElement(bottomInner)
        // In the action row, the sibling after the inner view is the last text element.
        val bottomLastText = nextElement(bottomInner)
        // This is set immediately before the component is created so that the component goes into
        // topSection at the comment anchor.
        setElementInsertionState(topSection, componentAnchor)
        // Reads a through its getter, which tracks key a. The current value is handed to the
        // fallback creator, even if it is null.
        createElementComponentWithFallback(page, this.get_a(reactivity))
        // Each target is the first child of a text element, and setElementText writes to these
        // targets in the effect below.
        val hTextTarget = childElement(topTextBox)
        val lTextTarget = childElement(middleText)
        val oTextTarget = childElement(bottomFirstText)
        val qTextTarget = childElement(bottomSecondText)
        val sTextTarget = childElement(bottomInnerText)
        val uTextTarget = childElement(bottomLastText)
        // On the mounting run every text is written. On later runs a text is written only if its
        // bit in flag0 is set; for example, flag0 = 2048 rewrites only the middle text.
        renderElementEffect(fun(_isMounted: Boolean) {
            // Bit 7 (128) belongs to h, matching the bit _setData sets.
            if (_isMounted || (this.get_flag0() and (1 shl 7)) != 0) {
                setElementText(hTextTarget, this.get_h(reactivity))
            } else {
                // Read anyway so the dependency stays tracked
                this.get_h(reactivity)
            }
            if (_isMounted || (this.get_flag0() and (1 shl 11)) != 0) {
                setElementText(lTextTarget, this.get_l(reactivity))
            } else {
                this.get_l(reactivity)
            }
            if (_isMounted || (this.get_flag0() and (1 shl 14)) != 0) {
                setElementText(oTextTarget, this.get_o(reactivity))
            } else {
                this.get_o(reactivity)
            }
            if (_isMounted || (this.get_flag0() and (1 shl 16)) != 0) {
                setElementText(qTextTarget, this.get_q(reactivity))
            } else {
                this.get_q(reactivity)
            }
            if (_isMounted || (this.get_flag0() and (1 shl 18)) != 0) {
                setElementText(sTextTarget, this.get_s(reactivity))
            } else {
                this.get_s(reactivity)
            }
            if (_isMounted || (this.get_flag0() and (1 shl 20)) != 0) {
                setElementText(uTextTarget, this.get_u(reactivity))
            } else {
                this.get_u(reactivity)
            }
        })
        return rootElement
    }

    /**
     * Creates seventeen views in one flat array, ordered like the element tree read depth-first
     * without the comment anchor. As a result, indices 3, 7, 10, 11, 15 and 16 are the text views.
     * This path registers no render effect; it only creates the component held in a.
     */
    override fun _renderNativeView(): Any? {
        val page = this.get_page()
        val reactivity = get__nativeViewVueReactivity()
        val views = nativeViewFactory(page, factory@ fun(uniPage: UniPage): Array<UniNativeBaseView> {
            // Only the first view takes the flatten setting; every other view is created with
            // false.
            return arrayOf(uniPage.createNativeView(if (this.get_flatten() != 0) this.get_flatten() == 1 else false) as UniNativeBaseView, uniPage.createNativeView(false) as UniNativeBaseView, uniPage.createNativeView(false) as UniNativeBaseView, uniPage.createNativeTextView(false) as UniNativeBaseView, uniPage.createNativeView(false) as UniNativeBaseView, uniPage.createNativeView(false) as UniNativeBaseView, uniPage.createNativeView(false) as UniNativeBaseView, uniPage.createNativeTextView(false) as UniNativeBaseView, uniPage.createNativeView(false) as UniNativeBaseView, uniPage.createNativeView(false) as UniNativeBaseView, uniPage.createNativeTextView(false) as UniNativeBaseView, uniPage.createNativeTextView(false) as UniNativeBaseView, uniPage.createNativeView(false) as UniNativeBaseView, uniPage.createNativeView(false) as UniNativeBaseView, uniPage.createNativeView(false) as UniNativeBaseView, uniPage.createNativeTextView(false) as UniNativeBaseView, uniPage.createNativeTextView(false) as UniNativeBaseView)
        }, true).invoke() as Array<UniNativeBaseView>
        val rootView = views[0]
        val topSectionView = views[1]
        val topTextBoxView = views[2]
        val hTextView = views[3]
        val middleSectionView = views[4]
        val middleRowView = views[5]
        val middleIconView = views[6]
        val lTextView = views[7]
        val bottomSectionView = views[8]
        val bottomTextRowView = views[9]
        val oTextView = views[10]
        val qTextView = views[11]
        val bottomActionsView = views[12]
        val bottomActionRowView = views[13]
        val bottomInnerView = views[14]
        val sTextView = views[15]
        val uTextView = views[16]
        // Reads a through the native-view reactivity, so key a is also tracked on this path.
        createNativeViewComponentWithFallback(page, this.get_a(reactivity))
        return rootView
    }
}
