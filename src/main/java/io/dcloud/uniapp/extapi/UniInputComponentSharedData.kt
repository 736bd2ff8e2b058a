/*
 * Renders an input component in two forms: an element tree and a native view tree. Each shows a
 * text child only while `a` is true. `_setData` is the write path for the two fields: it stores
 * the value, queues a job under the key and sets a bit in `_flag0`. The `get_` methods register a
 * read with the reactivity before returning. The element path uses `_flag0` to decide whether the
 * text effect rewrites the text.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.shareddata.UniSharedDataComponentOptions
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.vue.__elementVueReactivity
import io.dcloud.uniappxv.vue.__nativeViewVueReactivity
import io.dcloud.uniappxv.vue.createElementIf
import io.dcloud.uniappxv.vue.createNativeViewIf
import io.dcloud.uniappxv.vue.childElement
import io.dcloud.uniappxv.vue.elementFactory
import io.dcloud.uniappxv.vue.nextElement
import io.dcloud.uniappxv.vue.nativeViewFactory
import io.dcloud.uniappxv.vue.renderElementEffect
import io.dcloud.uniappxv.vue.setElementInsertionState
import io.dcloud.uniappxv.vue.setElementText
import io.dcloud.uniappxv.vue.reactivity.TrackOpTypes
import io.dcloud.uniappxv.vue.reactivity.VueReactivity

class UniInputComponentSharedData : UniSharedDataComponent {
    override fun get_filename(): String = "uni_modules/uni-form/components/input/input.uvue"
    /**
     * Drives the conditional in both render paths. It is written only through `_setData("a")`,
     * which sets bit 1 of `_flag0`.
     */
    var `a`: Boolean = false
    /**
     * Text shown while `a` is true. `_setData("d")` sets bit 8 of `_flag0`, and the text effect
     * checks that bit.
     */
    var `d`: String = ""
    constructor(scope: UniSharedDataPage, options: UniSharedDataComponentOptions) : super(scope, options){}
    /**
     * Only the keys "a" and "d" are handled; any other key changes nothing. The cast throws when
     * the value is null or of another type, and it throws before the field, the job queue or the
     * flag is touched.
     */
    override fun `_setData`(key: String, value: Any?) {
        if (key == "a") {
            this.`a` = value as Boolean
            this.`_queueJobs`("a")
            this.`_flag0` = this.`_flag0` or 1;
        }
        if (key == "d") {
            this.`d` = value as String
            this.`_queueJobs`("d")
            this.`_flag0` = this.`_flag0` or 8;
        }
    }
    /**
     * Tracks a GET of "a" on the given reactivity before returning, so the condition that reads
     * through here depends on "a".
     */
    fun `get_a`(`r`: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "a");
        return this.`a`
    }
    fun `get_d`(`r`: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "d");
        return this.`d`
    }
    override fun `_renderKotlinElement`(): Any? {
        val `_ctx` = this.`_page`;
        val `_r` = __elementVueReactivity;
        // This template factory is not called here; the if-branch calls it each time it builds the
        // text element.
        val `_tmpf_text` = elementFactory(`_ctx`, fun(page: UniPage): UniElement {
            return page.createTextElement(false);
        });
        val `_e_input` = elementFactory(`_ctx`, fun(page: UniPage): UniElement {
            // The tree built here is input, then a wrapper view holding a comment and a native
            // view element. The child walks below rely on this order.
            val `_e_input` = page.createCustomNativeElement("input", this.`_flatten` != 0 && this.`_flatten` == 1);
            val `_e_view` = page.createViewElement(false);
            `_e_view`.appendChild(page.createComment(""));
            `_e_view`.appendChild(page.createNativeViewElement());
            `_e_input`.appendChild(`_e_view`);
            
            return `_e_input`;
        }, true)();
        // Walks the tree built above: the input's first child is the wrapper view, and the
        // wrapper's first child is the comment.
        val `_e_view` = childElement(`_e_input`);
        val `_c_comment_vif` = childElement(`_e_view`);
        nextElement(`_c_comment_vif`);
        // Sets the wrapper view as the insertion parent, with the comment as the second argument,
        // before the conditional is created.
        setElementInsertionState(`_e_view`, `_c_comment_vif`);
        createElementIf(`_ctx`, fun (): Boolean{
            return this.`get_a`(`_r`)
        }, fun(): UniElement? {
            val `_b_if_text_0` = `_tmpf_text`();
            val `_if_e_text` = childElement(_b_if_text_0);
            // Example: after `_setData("d", "hi")`, bit 8 is set, so `(_flag0 and 8)` is 8 and the
            // text becomes "hi". If only "a" was set, bit 8 keeps whatever value it had.
            renderElementEffect(fun (`_force`: Boolean): Unit {
                // the text is only rewritten on a forced render or when "d" changed
                if (!`_force` && (this.`_flag0` and 8) == 0) {
                    // Reading `d` here without writing it still goes through `track`, so the
                    // effect keeps its dependency on "d".
                    this.`get_d`(`_r`)
                }
                else {
                    setElementText(_if_e_text, `get_d`(`_r`));
                }
            });
            
            return _b_if_text_0
        });
        
        
        
        return `_e_input`;
    }
    override fun `_renderNativeView`(): Any? {
        val `_ctx` = this.`_page`;
        val `_r` = __nativeViewVueReactivity;
        val `_tmpf_text` = nativeViewFactory(`_ctx`, fun(page: UniPage): Array<UniNativeBaseView> {
            val `_nv_view` = page.createNativeTextView(false)
            return arrayOf(_nv_view);
        });
        val `_nv_view_scope0` = nativeViewFactory(`_ctx`, fun(page: UniPage): Array<UniNativeBaseView> {
            // One factory call creates the root, an inner view and a custom view. Only index 0 is
            // returned as the component's root.
            val `_nv_view_scope0` = page.createNativeView(this.`_flatten` != 0 && this.`_flatten` == 1)
            val `_nv_view_2` = page.createNativeView(false)
            val `_nv_view_3` = page.createNativeCustomView()
            return arrayOf(_nv_view_scope0, _nv_view_2, _nv_view_3);
        }, true)();
        val `_nv_view` = _nv_view_scope0[0]
        val `_nv_view_2` = _nv_view_scope0[1]
        val `_nv_view_3` = _nv_view_scope0[2]
        // Uses the same condition as the element path, tracked through `get_a` on the native-view
        // reactivity. The branch returns the first view of a new text template.
        createNativeViewIf(`_ctx`, fun (): Boolean{
            return this.`get_a`(`_r`)
        }, fun(): UniNativeBaseView? {
            val `_b_if_text_0` = `_tmpf_text`();
            return _b_if_text_0[0];
        });
        
        
        
        return _nv_view;
    }
}
