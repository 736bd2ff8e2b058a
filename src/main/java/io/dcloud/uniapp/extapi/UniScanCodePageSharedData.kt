/*
 * Holds the reactive state of a scan-code page and builds its UI from one template in two forms: a
 * tree of UniElement nodes and a flat array of native views. _setData stores a value by key,
 * queues that key's jobs and sets a dirty bit in flag0. Each get_ accessor registers a tracked
 * read before it returns. Both renderers build the static template once, then attach a dynamic
 * component, two conditional blocks and a list. Only the element renderer binds l, m and n to text
 * nodes, through a render effect that checks the dirty bits. _createTextLayout gives fixed
 * single-line text to chosen template nodes.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniImageElement
import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.runtime.UniTextLayout
import io.dcloud.uniappxv.runtime.UniViewElement
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.shareddata.UniSharedDataComponentOptions
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.shareddata.UniSharedDataVFor
import io.dcloud.uniappxv.vue.reactivity.TrackOpTypes
import io.dcloud.uniappxv.vue.reactivity.VueReactivity
import io.dcloud.uniappxv.vue.childElement
import io.dcloud.uniappxv.vue.createElementComponentWithFallback
import io.dcloud.uniappxv.vue.createElementFor
import io.dcloud.uniappxv.vue.createElementIf
import io.dcloud.uniappxv.vue.createNativeViewComponentWithFallback
import io.dcloud.uniappxv.vue.createNativeViewFor
import io.dcloud.uniappxv.vue.createNativeViewIf
import io.dcloud.uniappxv.vue.elementFactory
import io.dcloud.uniappxv.vue.get__elementVueReactivity
import io.dcloud.uniappxv.vue.get__nativeViewVueReactivity
import io.dcloud.uniappxv.vue.nativeViewFactory
import io.dcloud.uniappxv.vue.nextElement
import io.dcloud.uniappxv.vue.renderElementEffect
import io.dcloud.uniappxv.vue.setElementInsertionState
import io.dcloud.uniappxv.vue.setElementText
import io.dcloud.uniappxv.vue.useSharedDataVFor

class UniScanCodePageSharedData: UniSharedDataPage {

    /**
     * get_filename returns this template path.
     */
    private val _filename: String = "uni_modules/uni-scanCode/pages/scanCode/scanCode.uvue";
    override fun get_filename():String {
        return _filename;
    }

    /**
     * Nullable component that both renderers pass to their component-with-fallback call.
     */
    var a: UniSharedDataComponent? = null;
    /**
     * Each accessor calls r.track with the field name before it returns, so a condition or effect
     * that reads through it is registered as depending on that field. Reading the field directly
     * records nothing.
     */
    fun get_a(r: VueReactivity): UniSharedDataComponent? {
        r.track(this, TrackOpTypes.GET, "a");
        return a;
    }
    /**
     * Condition for the block that shows a single text element.
     */
    var b: Boolean = false;
    fun get_b(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "b");
        return b;
    }
    /**
     * Condition for the block built by function5 in the element renderer and by function1 in the
     * native renderer.
     */
    var d: Boolean = false;
    fun get_d(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "d");
        return d;
    }
    /**
     * Source of the list rows. It is lateinit, so get_f throws
     * UninitializedPropertyAccessException until _setData("f", …) has run.
     */
    lateinit var f: UniSharedDataVFor<UniScanCodePageSharedData_VFor0>;
    fun get_f(r: VueReactivity): UniSharedDataVFor<UniScanCodePageSharedData_VFor0> {
        r.track(this, TrackOpTypes.GET, "f");
        return f;
    }
    /**
     * l, m and n each feed one text node in _renderKotlinElement.
     */
    var l: String = "";
    fun get_l(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "l");
        return l;
    }
    var m: String = "";
    fun get_m(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "m");
        return m;
    }
    var n: String = "";
    fun get_n(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "n");
        return n;
    }

    public constructor(scope: Any, options: UniSharedDataComponentOptions): super(scope, options) {
    }

    /**
     * Casts value to the field's type, so a mismatched type throws ClassCastException. A key with
     * no branch is ignored. The field is assigned before _queueJobs runs, and the dirty bit is set
     * last.
     */
    override fun _setData(key: String, value: Any?) {
        when (key) {
            "a" -> {
                a = value as UniSharedDataComponent?;
                _queueJobs("a");
                // Bits are a=1, b=2, d=8, f=32, l=0x800, m=0x1000, n=0x2000. They are OR'd in, and
                // nothing in this class clears them.
                set_flag0(get_flag0() or 1);
            }
            "b" -> {
                b = value as Boolean;
                _queueJobs("b");
                set_flag0(get_flag0() or 2);
            }
            "d" -> {
                d = value as Boolean;
                _queueJobs("d");
                set_flag0(get_flag0() or 8);
            }
            "f" -> {
                // The generic argument is erased at runtime, so this cast does not check the row
                // type.
                f = value as UniSharedDataVFor<UniScanCodePageSharedData_VFor0>;
                _queueJobs("f");
                set_flag0(get_flag0() or 32);
            }
            "l" -> {
                l = value as String;
                _queueJobs("l");
                set_flag0(get_flag0() or 0x800);
            }
            "m" -> {
                m = value as String;
                _queueJobs("m");
                set_flag0(get_flag0() or 0x1000);
            }
            "n" -> {
                n = value as String;
                _queueJobs("n");
                set_flag0(get_flag0() or 0x2000);
            }
        }
    }

    /**
     * fid picks the template and eid the node within it. Only the listed pairs get a layout; for
     * example fid 3 gives the same text to eid 2 and eid 11, and fid 0 with eid 5 does nothing.
     * Each layout is created for nodeId and limited to one line.
     */
    override fun _createTextLayout(fid: Int, eid: Int, nodeId: Int) {
        if (fid == 0) {
            if (eid == 0) {
                val layout: UniTextLayout = get_page().createTextLayout(nodeId);
                layout.setMaxLines(1);
                layout.setText("\ue9a1");
            }
        } else if (fid == 1) {
            if (eid == 2) {
                val layout: UniTextLayout = get_page().createTextLayout(nodeId);
                layout.setMaxLines(1);
                layout.setText("\ue9a0");
            }
        } else if (fid == 2) {
            if (eid == 1) {
                val layout: UniTextLayout = get_page().createTextLayout(nodeId);
                layout.setMaxLines(1);
                layout.setText("\ue9a3");
            }
        } else if (fid == 3) {
            if (eid == 2) {
                val layout: UniTextLayout = get_page().createTextLayout(nodeId);
                layout.setMaxLines(1);
                layout.setText("\uea14");
            }
            if (eid == 11) {
                val layout: UniTextLayout = get_page().createTextLayout(nodeId);
                layout.setMaxLines(1);
                layout.setText("\uea14");
            }
        }
    }

    override fun _renderKotlinElement(): Any? {
        val page = get_page();
        val reactivity = get__elementVueReactivity();
        // function, function1 and function2 build the fragments for the b block, the d block and
        // each list row. function4 to function6 wrap them with elementFactory.
        val function: (UniPage) -> UniElement = { it.createTextElement(false) as UniElement }
        val function1: (UniPage) -> UniElement = { 
            val element: UniViewElement = it.createViewElement(false);
            val element1: UniViewElement = it.createViewElement(false);
            element1.appendChild(it.createTextElement(false) as UniElement);
            element.appendChild(element1);
            element
        }
        val function2: (UniPage) -> UniElement = { 
            val element: UniViewElement = it.createViewElement(false);
            element.appendChild(it.createTextElement(false) as UniElement);
            element
        }
        // The root is created flattened only when get_flatten() returns 1. Its children, in order,
        // are: comment, view "laser", comment, comment, text, a view holding "selection-bg", and a
        // view holding "image-preview".
        val function3: (UniPage) -> UniElement = { it -> 
            val element: UniViewElement = it.createViewElement(get_flatten() != 0 && get_flatten() == 1);
            element.backgroundColor(-16777216);
            element.appendChild(it.createComment("") as UniElement);
            val element1: UniViewElement = it.createViewElement(false);
            element1.id = "laser";
            element.appendChild(element1);
            element.appendChild(it.createComment("") as UniElement);
            element.appendChild(it.createComment("") as UniElement);
            element.appendChild(it.createTextElement(false) as UniElement);
            val element2: UniViewElement = it.createViewElement(false);
            val element3: UniImageElement = it.createImageElement(false);
            element3.id = "selection-bg";
            element2.appendChild(element3);
            element2.appendChild(it.createViewElement(false) as UniElement);
            element2.appendChild(it.createComment("") as UniElement);
            element2.appendChild(it.createTextElement(false) as UniElement);
            element2.appendChild(it.createTextElement(false) as UniElement);
            element.appendChild(element2);
            val element4: UniViewElement = it.createViewElement(false);
            val element5: UniImageElement = it.createImageElement(false);
            element5.id = "image-preview";
            element4.appendChild(element5);
            element4.appendChild(it.createViewElement(false) as UniElement);
            element4.appendChild(it.createTextElement(false) as UniElement);
            element4.appendChild(it.createTextElement(false) as UniElement);
            element.appendChild(element4);
            element
        }
        val function4 = elementFactory(page, function);
        val function5 = elementFactory(page, function1);
        val function6 = elementFactory(page, function2);
        val element: UniElement = elementFactory(page, function3, true).invoke();
        // The root's child 0, a comment, marks where the component goes.
        val element1: UniElement = childElement(element);
        // Child 2, a comment, marks the b block.
        val element2: UniElement = nextElement(nextElement(element1));
        // Child 3, a comment, marks the d block.
        val element3: UniElement = nextElement(element2);
        // Child 5 is the "selection-bg" group, whose children are image, view, comment, text and
        // text.
        val element4: UniElement = nextElement(nextElement(element3));
        // The group's child 2, a comment, marks the list. element6 and element7 are its two text
        // children.
        val element5: UniElement = nextElement(nextElement(childElement(element4)));
        val element6: UniElement = nextElement(element5);
        val element7: UniElement = nextElement(element6);
        // In the "image-preview" group (image, view, text, text), three nextElement steps from the
        // image reach its last text.
        val element8: UniElement = nextElement(nextElement(nextElement(childElement(nextElement(element4)))));
        // Each create call inserts at the parent and anchor set just before it. The pairs must
        // stay in this order, or a block lands at the previous anchor.
        setElementInsertionState(element, element1);
        createElementComponentWithFallback(page, get_a(reactivity));
        setElementInsertionState(element, element2);
        createElementIf(page, { get_b(reactivity) }, { -> function4() });
        setElementInsertionState(element, element3);
        // The block is a view holding a view holding a text element.
        createElementIf(page, { get_d(reactivity) }, { ->
            val element12 = function5();
            childElement(childElement(element12));
            element12
        });
        setElementInsertionState(element4, element5);
        // Each row calls useSharedDataVFor on its source and builds a view containing a text
        // element.
        createElementFor(page, { get_f(reactivity) }, { source, key, index -> 
            val item = useSharedDataVFor<UniScanCodePageSharedData_VFor0>(source);
            val element9 = function6();
            childElement(element9);
            element9
        })
        // First children of the three text elements: l goes to the selection group's first text, m
        // to its second, and n to the preview group's last text.
        val element9: UniElement = childElement(element6);
        val element10: UniElement = childElement(element7);
        val element11: UniElement = childElement(element8);
        // Text is written on the first pass or when its dirty flag is set; otherwise it is only read for tracking.
        renderElementEffect({ prevTree ->
            if (!prevTree && (get_flag0() and 0x800) == 0) {
                // Example: with prevTree false and flag0 = 0x1800, l and m are written and n is
                // only read. That read keeps n registered as a dependency of this effect.
                get_l(reactivity);
            } else {
                setElementText(element9, get_l(reactivity));
            }
            if (!prevTree && (get_flag0() and 0x1000) == 0) {
                get_m(reactivity);
            } else {
                setElementText(element10, get_m(reactivity));
            }
            if (!prevTree && (get_flag0() and 0x2000) == 0) {
                get_n(reactivity);
            } else {
                setElementText(element11, get_n(reactivity));
            }
        })
        return element;
    }

    /**
     * Each template returns a flat array of views whose index 0 is the root. This root, views[0],
     * is what the method returns.
     */
    override fun _renderNativeView(): Any? {
        val page = get_page();
        val reactivity = get__nativeViewVueReactivity();
        val function: (UniPage) -> Array<UniNativeBaseView> = { arrayOf(it.createNativeTextView(false) as UniNativeBaseView) }
        val function1: (UniPage) -> Array<UniNativeBaseView> = { 
            val view = it.createNativeView(false);
            view.position(1);
            arrayOf(view, it.createNativeView(false) as UniNativeBaseView, it.createNativeTextView(false) as UniNativeBaseView)
        }
        val function2: (UniPage) -> Array<UniNativeBaseView> = { 
            arrayOf(it.createNativeView(false) as UniNativeBaseView, it.createNativeTextView(false) as UniNativeBaseView)
        }
        // The same 13 views as the element template, in one array. The root is flattened only when
        // get_flatten() returns 1.
        val function3: (UniPage) -> Array<UniNativeBaseView> = { it -> 
            arrayOf(it.createNativeView(get_flatten() != 0 && get_flatten() == 1) as UniNativeBaseView, it.createNativeView(false) as UniNativeBaseView, it.createNativeTextView(false) as UniNativeBaseView, it.createNativeView(false) as UniNativeBaseView, it.createNativeImageView(false) as UniNativeBaseView, it.createNativeView(false) as UniNativeBaseView, it.createNativeTextView(false) as UniNativeBaseView, it.createNativeTextView(false) as UniNativeBaseView, it.createNativeView(false) as UniNativeBaseView, it.createNativeImageView(false) as UniNativeBaseView, it.createNativeView(false) as UniNativeBaseView, it.createNativeTextView(false) as UniNativeBaseView, it.createNativeTextView(false) as UniNativeBaseView)
        }
        val function4 = nativeViewFactory(page, function);
        val function5 = nativeViewFactory(page, function1);
        val function6 = nativeViewFactory(page, function2);
        // Indices 4 and 9, the two image views, are not bound to locals.
        val views = nativeViewFactory(page, function3, true).invoke();
        val view: UniNativeBaseView = views[0];
        val view1: UniNativeBaseView = views[1];
        val view2: UniNativeBaseView = views[2];
        val view3: UniNativeBaseView = views[3];
        val view4: UniNativeBaseView = views[5];
        val view5: UniNativeBaseView = views[6];
        val view6: UniNativeBaseView = views[7];
        val view7: UniNativeBaseView = views[8];
        val view8: UniNativeBaseView = views[10];
        val view9: UniNativeBaseView = views[11];
        val view10: UniNativeBaseView = views[12];
        // No insertion state is set here, so the component, the b block, the d block and the list
        // are created in call order.
        createNativeViewComponentWithFallback(page, get_a(reactivity));
        // Index 0 is the single text view from function.
        createNativeViewIf(page, { get_b(reactivity) }, { -> function4()[0] })
        createNativeViewIf(page, { get_d(reactivity) }, { -> 
            val views1 = function5();
            val view11: UniNativeBaseView = views1[0];
            val view12: UniNativeBaseView = views1[1];
            val view13: UniNativeBaseView = views1[2];
            view11
        })
        createNativeViewFor(page, { get_f(reactivity) }, { source, key, index -> 
            val item = useSharedDataVFor<UniScanCodePageSharedData_VFor0>(source);
            // Each row builds a view and a text view, and returns the view.
            val views2 = function6();
            val view14: UniNativeBaseView = views2[0];
            val view15: UniNativeBaseView = views2[1];
            view14
        })
        return view;
    }
}
