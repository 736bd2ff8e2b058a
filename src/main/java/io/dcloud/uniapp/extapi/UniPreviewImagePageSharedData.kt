/*
 * Holds the seven values of a preview-image page's data, `a` through `g`, and turns them into one
 * of two view trees: Kotlin elements or native views. Each value is read through a `get_` method
 * that first registers a reactive read with the given `VueReactivity`, so render effects re-run
 * when that value changes. `_setData` is the write path. It stores the cast value, queues jobs for
 * that key and sets one bit in `_flag0`. The renderer reads those bits to skip text updates. `c`
 * and `g` must be set before the first render reads them, since they are `lateinit`.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.shareddata.UniSharedDataComponentOptions
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.shareddata.UniSharedDataVFor
import io.dcloud.uniappxv.vue._elementVueReactivity
import io.dcloud.uniappxv.vue._nativeViewVueReactivity
import io.dcloud.uniappxv.vue.childElement
import io.dcloud.uniappxv.vue.createElementComponent
import io.dcloud.uniappxv.vue.createElementComponentWithFallback
import io.dcloud.uniappxv.vue.createElementFor
import io.dcloud.uniappxv.vue.createElementIf
import io.dcloud.uniappxv.vue.createElementSharedBlockVector
import io.dcloud.uniappxv.vue.createNativeViewComponent
import io.dcloud.uniappxv.vue.createNativeViewComponentWithFallback
import io.dcloud.uniappxv.vue.createNativeViewFor
import io.dcloud.uniappxv.vue.createNativeViewIf
import io.dcloud.uniappxv.vue.createNativeViewSharedBlockVector
import io.dcloud.uniappxv.vue.elementFactory
import io.dcloud.uniappxv.vue.nativeViewFactory
import io.dcloud.uniappxv.vue.renderElementEffect
import io.dcloud.uniappxv.vue.setElementInsertionState
import io.dcloud.uniappxv.vue.setElementText
import io.dcloud.uniappxv.vue.toVueForItemKey
import io.dcloud.uniappxv.vue.useSharedDataVFor
import io.dcloud.uniappxv.vue.withElementVaporCtx
import io.dcloud.uniappxv.vue.withNativeViewVaporCtx
import io.dcloud.uniappxv.vue.reactivity.TrackOpTypes
import io.dcloud.uniappxv.vue.reactivity.VueReactivity
import io.dcloud.uts._uM

/**
 * Both render methods build the same layout: component `a` wrapping a list from `c` behind `b`, a
 * text block shown by `d` with text `e`, and a list from `g` behind `f`.
 */
class UniPreviewImagePageSharedData(scope: Any, options: UniSharedDataComponentOptions): UniSharedDataPage(scope, options) {
    override fun get_filename(): String = "uni_modules/uni-previewImage/pages/previewImage/previewImage.uvue";
    var a: UniSharedDataComponent? = null;
    /**
     * Each getter follows this pattern: record a GET on this object under the field's own name,
     * then return the field. This is what makes a read inside a render lambda a tracked
     * dependency.
     */
    fun get_a(r: VueReactivity): UniSharedDataComponent? {
        r.track(this, TrackOpTypes.GET, "a");
        return this.a;
    }
    var b: Boolean = false;
    fun get_b(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "b");
        return this.b;
    }
    /**
     * Reading it through `get_c` before `_setData("c", …)` throws
     * `UninitializedPropertyAccessException`; the same holds for `g`.
     */
    lateinit var c: UniSharedDataVFor<UniPreviewImagePageSharedData_VFor0>;
    fun get_c(r: VueReactivity): UniSharedDataVFor<UniPreviewImagePageSharedData_VFor0> {
        r.track(this, TrackOpTypes.GET, "c");
        return this.c;
    }
    var d: Boolean = false;
    fun get_d(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "d");
        return this.d;
    }
    var e: String = "";
    fun get_e(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "e");
        return this.e;
    }
    var f: Boolean = false;
    fun get_f(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "f");
        return this.f;
    }
    lateinit var g: UniSharedDataVFor<UniPreviewImagePageSharedData_VFor1>;
    fun get_g(r: VueReactivity): UniSharedDataVFor<UniPreviewImagePageSharedData_VFor1> {
        r.track(this, TrackOpTypes.GET, "g");
        return this.g;
    }
    /**
     * Keys outside `a` to `g` match no branch and are ignored. A null or wrongly typed value for a
     * non-null field makes the cast throw before anything is stored, queued or flagged.
     */
    override fun _setData(key: String, value: Any?): Unit {
        when(key){
            "a" -> {
                this.a = value as UniSharedDataComponent?;
                this._queueJobs("a");
                // The bits are 1, 2, 4, 8, 16, 32 and 64 for `a` to `g`, so setting `e` then `b`
                // leaves `_flag0` with 16 or 2 = 18 added.
                this._flag0 = this._flag0 or 1;
            }
            "b" -> {
                this.b = value as Boolean;
                this._queueJobs("b");
                this._flag0 = this._flag0 or 2;
                return;
            }
            "c" -> {
                this.c = value as UniSharedDataVFor<UniPreviewImagePageSharedData_VFor0>;
                this._queueJobs("c");
                this._flag0 = this._flag0 or 4;
                return;
            }
            "d" -> {
                this.d = value as Boolean;
                this._queueJobs("d");
                this._flag0 = this._flag0 or 8;
                return;
            }
            "e" -> {
                this.e = value as String;
                this._queueJobs("e");
                this._flag0 = this._flag0 or 16;
                return;
            }
            "f" -> {
                this.f = value as Boolean;
                this._queueJobs("f");
                this._flag0 = this._flag0 or 32;
                return;
            }
            "g" -> {
                this.g = value as UniSharedDataVFor<UniPreviewImagePageSharedData_VFor1>;
                this._queueJobs("g");
                this._flag0 = this._flag0 or 64;
                return;
            }
        }
    }
    /**
     * Reads go through `_elementVueReactivity`, so dependencies are tracked on the element path,
     * separately from the native-view path.
     */
    override fun _renderKotlinElement(): Any? {
        val _ctx = this;
        val _node = _ctx._page;
        val _payload = _elementVueReactivity;
        // The factory lambda only builds a view holding one text node. The text is filled in later
        // by the effect under `_title`.
        val _viewFactory0 = elementFactory(_node, { _p ->
            val _el = _p.createViewElement(false);
            val _n = _p.createTextElement(false);
            _el.appendChild(_n);
            _el;
        });
        val _viewFactory1 = elementFactory(_node, { _p ->
            _p.createViewElement(false);
        });
        val _view = elementFactory(_node, { _p ->
            _p.createViewElement(false);
        });
        // The default slot shows, while `b` is true, one entry per item of `c`. Each entry is
        // component `b` of that item, with a slot showing component `d` of the item while its `c`
        // is true.
        val _component = createElementComponentWithFallback(_node, _ctx.get_a(_payload), null, _uM("default" to withElementVaporCtx({ ->
            createElementIf(_node, { -> _ctx.get_b(_payload) }, { ->
                createElementFor(_node, { -> _ctx.get_c(_payload) }, { item, key, index ->
                    val _data = useSharedDataVFor(item) as UniPreviewImagePageSharedData_VFor0;
                    createElementComponentWithFallback(_node, _data.get_b(_payload), null, _uM("default" to withElementVaporCtx({ ->
                        createElementIf(_node, { -> _data.get_c(_payload) }, { -> createElementComponent(_data.get_d(_payload)); });
                    })));
                }, { item, key, index ->
                    val _data = useSharedDataVFor(item) as UniPreviewImagePageSharedData_VFor0;
                    // List entries are keyed by the item's `a`, so reordering `c` with the same
                    // keys can reuse entries instead of rebuilding them.
                    toVueForItemKey(_data.get_a(_payload));
                }, 2);
            });
        })));
        // The text view exists only while `d` is true; its text comes from `e`.
        val _title = createElementIf(_node, { -> _ctx.get_d(_payload) }, { ->
            val _el = _viewFactory0();
            val view_text = childElement(childElement(_el));
            // `initial` is true on the effect's first run, which always writes the text.
            renderElementEffect({ initial ->
                // The text is only rewritten on the first run or after "e" was set.
                if (!initial && (_ctx._flag0 and 16) == 0) {
                    // Reading `e` without writing keeps `e` recorded as a dependency of this run.
                    // For example, if only bit 2 (`b`) is set, 18 and 16 is nonzero after `e`
                    // changes, but here `_flag0 and 16` is 0, so only the read happens.
                    _ctx.get_e(_payload);
                } else {
                    setElementText(view_text, _ctx.get_e(_payload));
                }
            });
            _el;
        });
        // The result groups the three blocks in order: the component, the title and the thumbnail
        // container.
        return createElementSharedBlockVector(_component, _title, createElementIf(_node, { -> _ctx.get_f(_payload) }, { ->
            val _el = _view();
            setElementInsertionState(_el, null);
            // One empty view is appended to the container for each item of `g`; no key function is
            // passed, unlike the list over `c`.
            createElementFor(_node, { -> _ctx.get_g(_payload) }, { item, key, index ->
                val _thumbs = useSharedDataVFor(item) as UniPreviewImagePageSharedData_VFor1;
                _viewFactory1();
            }, null, 1);
            _el;
        }));
    }
    /**
     * Mirrors the element tree with native views, tracking reads through
     * `_nativeViewVueReactivity` instead.
     */
    override fun _renderNativeView(): Any? {
        val _ctx = this;
        val _node = _ctx._page;
        val _payload = _nativeViewVueReactivity;
        // Native factories return arrays of views, so callers pick nodes by index rather than
        // walking children.
        val _viewFactory0 = nativeViewFactory(_node, { _p ->
            arrayOf<UniNativeBaseView>(_p.createNativeView(false), _p.createNativeTextView(false));
        });
        val _viewFactory1 = nativeViewFactory(_node, { _p ->
            arrayOf<UniNativeBaseView>(_p.createNativeView(false));
        });
        val _view = nativeViewFactory(_node, { _p ->
            arrayOf<UniNativeBaseView>(_p.createNativeView(false));
        });
        val _component = createNativeViewComponentWithFallback(_node, _ctx.get_a(_payload), null, _uM("default" to withNativeViewVaporCtx({ ->
            createNativeViewIf(_node, { -> _ctx.get_b(_payload) }, { ->
                createNativeViewFor(_node, { -> _ctx.get_c(_payload) }, { item, key, index ->
                    val _data = useSharedDataVFor(item) as UniPreviewImagePageSharedData_VFor0;
                    createNativeViewComponentWithFallback(_node, _data.get_b(_payload), null, _uM("default" to withNativeViewVaporCtx({ ->
                        createNativeViewIf(_node, { -> _data.get_c(_payload) }, { -> createNativeViewComponent(_data.get_d(_payload)); });
                    })));
                }, { item, key, index ->
                    val _data = useSharedDataVFor(item) as UniPreviewImagePageSharedData_VFor0;
                    toVueForItemKey(_data.get_a(_payload));
                }, 2);
            });
        })));
        val _title = createNativeViewIf(_node, { -> _ctx.get_d(_payload) }, { ->
            val _el = _viewFactory0();
            // Index 1 is the text view created alongside the container at index 0; the block
            // returns the container.
            val view_text = _el[1];
            _el[0];
        });
        // Index 0 of the factory array is the container view inserted for this block.
        return createNativeViewSharedBlockVector(_component, _title, createNativeViewIf(_node, { -> _ctx.get_f(_payload) }, { ->
            val _el = _view()[0];
            createNativeViewFor(_node, { -> _ctx.get_g(_payload) }, { item, key, index ->
                val _thumbs = useSharedDataVFor(item) as UniPreviewImagePageSharedData_VFor1;
                _viewFactory1()[0];
            }, null, 1);
            _el;
        }));
    }
}
