/*
 * Defines the shared-data component for the live player: it holds ten reactive fields and builds
 * the same screen in two forms, an element tree and a flat set of native views. Data flows in
 * through _setData, which stores a value, queues jobs under its key and sets a bit in flag0.
 * Render effects then read the fields through the get_ getters, so the reactivity system tracks
 * them. On the first run every target is written; on later runs only the targets whose flag0 bit
 * is set are rewritten.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.UniNativeImageView
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.shareddata.UniSharedDataComponentOptions
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.vue.childElement
import io.dcloud.uniappxv.vue.createElementComponentWithFallback
import io.dcloud.uniappxv.vue.createNativeViewComponentWithFallback
import io.dcloud.uniappxv.vue.elementFactory
import io.dcloud.uniappxv.vue.get__elementVueReactivity
import io.dcloud.uniappxv.vue.get__nativeViewVueReactivity
import io.dcloud.uniappxv.vue.nativeViewFactory
import io.dcloud.uniappxv.vue.nextElement
import io.dcloud.uniappxv.vue.renderElementEffect
import io.dcloud.uniappxv.vue.renderNativeViewEffect
import io.dcloud.uniappxv.vue.setElementInsertionState
import io.dcloud.uniappxv.vue.setElementText
import io.dcloud.uniappxv.vue.reactivity.TrackOpTypes
import io.dcloud.uniappxv.vue.reactivity.VueReactivity

/**
 * The path from get_filename names the template source, and both render methods build the
 * structure of that template.
 */
class UniLivePlayerComponentSharedData(scope: UniSharedDataPage, options: UniSharedDataComponentOptions) : UniSharedDataComponent(scope, options){
    override fun get_filename(): String {
        return "uni_modules/uni-live-player/components/live-player/live-player.uvue";
    }
    /**
     * Holds the child component built in both render methods by the create...WithFallback calls.
     * It is nullable, and what a null value produces is left to those calls.
     */
    var a: UniSharedDataComponent? = null;
    var ab: String = "";
    var ad: String = "";
    var l: String = "";
    var n: String = "";
    var p: String = "";
    var r: String = "";
    var u: String = "";
    var x: String = "";
    var z: String = "";
    /**
     * Each getter records a GET on this object under the field's own key before returning the
     * value. An effect that reads through a getter becomes dependent on that key; reading the
     * field directly would not register the dependency.
     */
    fun get_a(r: VueReactivity): UniSharedDataComponent? {
        r.track(this, TrackOpTypes.GET, "a");
        return this.a;
    }
    fun get_ab(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "ab");
        return this.ab;
    }
    fun get_ad(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "ad");
        return this.ad;
    }
    fun get_l(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "l");
        return this.l;
    }
    fun get_n(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "n");
        return this.n;
    }
    fun get_p(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "p");
        return this.p;
    }
    fun get_r(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "r");
        return this.r;
    }
    fun get_u(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "u");
        return this.u;
    }
    fun get_x(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "x");
        return this.x;
    }
    fun get_z(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "z");
        return this.z;
    }
    /**
     * Each known key is handled in three steps: assign the value, queue jobs for the key, then set
     * that key's bit in flag0. Unknown keys are ignored. The casts throw if a String field gets
     * null or a value of another type. For example, _setData("n", "abc") stores "abc" and ORs
     * 0x2000 into flag0, which is the bit the text effect for n tests.
     */
    override fun _setData(key: String, value: Any?) {
        when (key) {
            "a" -> {
                this.a = value as UniSharedDataComponent?;
                this._queueJobs("a");
                this.set_flag0(this.get_flag0().or(0x1));
            }
            "ab" -> {
                this.ab = value as String;
                this._queueJobs("ab");
                this.set_flag0(this.get_flag0().or(0x8000000));
            }
            "ad" -> {
                this.ad = value as String;
                this._queueJobs("ad");
                this.set_flag0(this.get_flag0().or(0x20000000));
            }
            "l" -> {
                this.l = value as String;
                this._queueJobs("l");
                this.set_flag0(this.get_flag0().or(0x800));
            }
            "n" -> {
                this.n = value as String;
                this._queueJobs("n");
                this.set_flag0(this.get_flag0().or(0x2000));
            }
            "p" -> {
                this.p = value as String;
                this._queueJobs("p");
                this.set_flag0(this.get_flag0().or(0x8000));
            }
            "r" -> {
                this.r = value as String;
                this._queueJobs("r");
                this.set_flag0(this.get_flag0().or(0x20000));
            }
            "u" -> {
                this.u = value as String;
                this._queueJobs("u");
                this.set_flag0(this.get_flag0().or(0x100000));
            }
            "x" -> {
                this.x = value as String;
                this._queueJobs("x");
                this.set_flag0(this.get_flag0().or(0x800000));
            }
            "z" -> {
                this.z = value as String;
                this._queueJobs("z");
                this.set_flag0(this.get_flag0().or(0x2000000));
            }
        }
    }
    override fun _renderKotlinElement(): Any {
        val _ctx = this.get_page()
        val __r = get__elementVueReactivity();
        // The factory builds the fixed tree once. The root is live_player, with children view,
        // then livePlayer, whose children are a native view, an image, view2 (text), and view3
        // (view4 with two images, and view5 with image, view6 and two images). Inside view6, an
        // empty comment sits between two text elements.
        val root = elementFactory(_ctx, fun(page: UniPage): UniElement {
            // The two checks together are true only when flatten is 1. Values of 0 or 2 give
            // false.
            val live_player = page.createCustomNativeElement("live-player", this.get_flatten() != 0 && this.get_flatten() == 1);
            val view = page.createViewElement(false);
            val livePlayer = page.createViewElement(false);
            livePlayer.id = "livePlayer"
            livePlayer.appendChild(page.createNativeViewElement() as UniElement);
            livePlayer.appendChild(page.createImageElement(false) as UniElement);
            val view2 = page.createViewElement(false);
            view2.appendChild(page.createTextElement(false) as UniElement);
            livePlayer.appendChild(view2 as UniElement);
            val view3 = page.createViewElement(false);
            val view4 = page.createViewElement(false);
            view4.appendChild(page.createImageElement(false) as UniElement);
            view4.appendChild(page.createImageElement(false) as UniElement);
            view3.appendChild(view4 as UniElement);
            val view5 = page.createViewElement(false);
            view5.appendChild(page.createImageElement(false) as UniElement);
            val view6 = page.createViewElement(false);
            view6.appendChild(page.createTextElement(false) as UniElement);
            view6.appendChild(page.createComment("") as UniElement);
            view6.appendChild(page.createTextElement(false) as UniElement);
            view5.appendChild(view6 as UniElement);
            view5.appendChild(page.createImageElement(false) as UniElement);
            view5.appendChild(page.createImageElement(false) as UniElement);
            view3.appendChild(view5 as UniElement);
            livePlayer.appendChild(view3 as UniElement);
            view.appendChild(livePlayer as UniElement);
            live_player.appendChild(view as UniElement);
            return live_player;
        }, true).invoke() as UniElement
        // The walk follows the tree above: root to view, to livePlayer, to its native view child,
        // then two siblings on to reach view2. The order of appendChild calls in the factory must
        // stay in step with these child and next steps.
        val textBox = nextElement(nextElement(childElement(childElement(childElement(root)))));
        val textElement = childElement(textBox);
        // iconBox is view4, the first child of view3. The result of the following line is not
        // used.
        val iconBox = childElement(nextElement(textBox));
        nextElement(childElement(iconBox));
        // labelBox is view6, reached from view4 through view5 and its first image. Inside it, the
        // two labels sit on either side of the anchor comment.
        val labelBox = nextElement(childElement(nextElement(iconBox)));
        val firstLabel = childElement(labelBox);
        val anchor = nextElement(firstLabel);
        val secondLabel = nextElement(anchor);
        nextElement(nextElement(labelBox));
        // Each effect writes into the first child of a text element, not into the text element
        // itself.
        val textNode = childElement(textElement);
        val firstLabelNode = childElement(firstLabel);
        run {
            renderElementEffect(fun(_isMounted: Boolean) {
                // On mount both texts are always set. After that, each text is reset only when its
                // flag0 bit is set (0x2000 for n, 0x800000 for x).
                if (_isMounted || this.get_flag0().and(0x2000) != 0) {
                    setElementText(textNode, this.get_n(__r));
                } else {
                    // still read the value so the effect keeps tracking it
                    this.get_n(__r);
                }
                if (_isMounted || this.get_flag0().and(0x800000) != 0) {
                    setElementText(firstLabelNode, this.get_x(__r));
                } else {
                    this.get_x(__r);
                }
            });
        }
        // Sets labelBox and the anchor comment as the insertion state just before the component
        // from a is created. This places that component relative to the comment between the two
        // labels, so it must stay directly before the create call.
        setElementInsertionState(labelBox, anchor)
        createElementComponentWithFallback(_ctx, this.get_a(__r))
        val secondLabelNode = childElement(secondLabel)
        run {
            renderElementEffect(fun(_isMounted: Boolean) {
                // Kept in its own effect, placed after the component creation. The bit 0x2000000
                // matches the one _setData sets for z.
                if (_isMounted || this.get_flag0().and(0x2000000) != 0) {
                    setElementText(secondLabelNode, this.get_z(__r));
                } else {
                    this.get_z(__r);
                }
            });
        }
        return root;
    }
    /**
     * Builds the same screen as flat native views with no parent links set here. The text and
     * label fields are not bound in this method; only the image sources and the component from a
     * are.
     */
    override fun _renderNativeView(): Any {
        val _ctx = this.get_page()
        val __r = get__nativeViewVueReactivity();
        // The returned array order is the contract for the index reads below. Adding or reordering
        // a view means shifting every later index.
        val views = nativeViewFactory(_ctx, fun(page: UniPage): Array<UniNativeBaseView> {
            val root = page.createNativeView(this.get_flatten() != 0 && this.get_flatten() == 1);
            val livePlayer = page.createNativeView(false);
            val view = page.createNativeView(false);
            val nativeViewElement = page.createNativeCustomView();
            val bg = page.createNativeImageView(false);
            // The same mode value is applied to bg and image. The other image views are left at
            // their defaults.
            bg.mode(1);
            val view2 = page.createNativeView(false);
            val text = page.createNativeTextView(false);
            val view3 = page.createNativeView(false);
            val view4 = page.createNativeView(false);
            val status = page.createNativeImageView(false);
            val icon = page.createNativeImageView(false);
            val view5 = page.createNativeView(false);
            val image = page.createNativeImageView(false);
            image.mode(1);
            val nativeViewElement2 = page.createNativeView(false);
            val name = page.createNativeTextView(false);
            val nativeViewElement3 = page.createNativeTextView(false);
            val placeholderImage = page.createNativeImageView(false);
            val coverImage = page.createNativeImageView(false);
            return arrayOf<UniNativeBaseView>(root, livePlayer, view, nativeViewElement, bg, view2, text, view3, view4, status, icon, view5, image, nativeViewElement2, name, nativeViewElement3, placeholderImage, coverImage);
        }, true).invoke() as Array<UniNativeBaseView>
        val root = views[0]
        val livePlayer = views[1]
        val view = views[2]
        val nativeViewElement = views[3]
        val bg = views[4]
        val view2 = views[5]
        val text = views[6]
        val view3 = views[7]
        val view4 = views[8]
        val status = views[9]
        val icon = views[10]
        val view5 = views[11]
        val image = views[12]
        val nativeViewElement2 = views[13]
        val name = views[14]
        val nativeViewElement3 = views[15]
        val placeholderImage = views[16]
        val coverImage = views[17]
        run {
            // One effect drives four image sources. On mount all four are set; afterwards each is
            // set only if its bit is present (l 0x800, p 0x8000, r 0x20000, u 0x100000).
            renderNativeViewEffect(fun(_isMounted: Boolean) {
                if (_isMounted || this.get_flag0().and(0x800) != 0) {
                    (bg as UniNativeImageView).src(this.get_l(__r));
                } else {
                    // still read the value so the effect keeps tracking it
                    this.get_l(__r);
                }
                if (_isMounted || this.get_flag0().and(0x8000) != 0) {
                    (status as UniNativeImageView).src(this.get_p(__r));
                } else {
                    this.get_p(__r);
                }
                if (_isMounted || this.get_flag0().and(0x20000) != 0) {
                    (icon as UniNativeImageView).src(this.get_r(__r));
                } else {
                    this.get_r(__r);
                }
                if (_isMounted || this.get_flag0().and(0x100000) != 0) {
                    (image as UniNativeImageView).src(this.get_u(__r));
                } else {
                    this.get_u(__r);
                }
            });
        }
        // Called between the two effects, in the same position as the element render. It reads a
        // through the getter, so a is tracked as well.
        createNativeViewComponentWithFallback(_ctx, this.get_a(__r))
        run {
            renderNativeViewEffect(fun(_isMounted: Boolean) {
                // The second effect sets the placeholder and cover image sources from ab
                // (0x8000000) and ad (0x20000000). The same rule applies: both are written on
                // mount, then each only when its own bit is set.
                if (_isMounted || this.get_flag0().and(0x8000000) != 0) {
                    (placeholderImage as UniNativeImageView).src(this.get_ab(__r));
                } else {
                    this.get_ab(__r);
                }
                if (_isMounted || this.get_flag0().and(0x20000000) != 0) {
                    (coverImage as UniNativeImageView).src(this.get_ad(__r));
                } else {
                    this.get_ad(__r);
                }
            });
        }
        // Only views[0] is returned. The other views are reached through the references held in
        // the effects.
        return root;
    }
}
