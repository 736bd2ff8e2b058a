/*
 * Keeps the values a video template binds to as tracked fields, and draws them either as an
 * element tree or as flat arrays of native views. `_setData` writes a field, queues jobs under its
 * key and sets that key's bit in one of the flag words `_flag0`, `_flag1` or `_flag2`. Both render
 * methods read the fields through `get_*` getters, which register each read with the reactivity
 * object passed in. The text and image effects redraw only when they are called with `_given` true
 * or when their key's bit is set. `_resetFlags` clears every bit, so bits pile up between resets.
 * Both render methods test the same fields to choose their conditional branches, and they nest
 * those branches in the same way.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.UniNativeImageView
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.shareddata.UniSharedDataComponentOptions
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.vue.reactivity.TrackOpTypes
import io.dcloud.uniappxv.vue.reactivity.VueReactivity
import io.dcloud.uniappxv.vue.__elementVueReactivity
import io.dcloud.uniappxv.vue.__nativeViewVueReactivity
import io.dcloud.uniappxv.vue.childElement
import io.dcloud.uniappxv.vue.createElementComponent
import io.dcloud.uniappxv.vue.createElementComponentWithFallback
import io.dcloud.uniappxv.vue.createElementIf
import io.dcloud.uniappxv.vue.createElementSlot
import io.dcloud.uniappxv.vue.createNativeViewComponent
import io.dcloud.uniappxv.vue.createNativeViewComponentWithFallback
import io.dcloud.uniappxv.vue.createNativeViewIf
import io.dcloud.uniappxv.vue.createNativeViewSlot
import io.dcloud.uniappxv.vue.elementFactory
import io.dcloud.uniappxv.vue.nativeViewFactory
import io.dcloud.uniappxv.vue.nextElement
import io.dcloud.uniappxv.vue.renderElementEffect
import io.dcloud.uniappxv.vue.renderNativeViewEffect
import io.dcloud.uniappxv.vue.setElementInsertionState
import io.dcloud.uniappxv.vue.setElementText

/**
 * The constructor adds no state of its own. Scope and options go straight to
 * `UniSharedDataComponent`, and every field below starts at its default until `_setData` changes
 * it.
 */
class UniVideoComponentSharedData: UniSharedDataComponent {
	constructor(scope: UniSharedDataPage, options: UniSharedDataComponentOptions) : super(scope, options) {
	}
	/**
	 * Returns a fixed template path, whatever data has been set.
	 */
	override fun get_filename(): String = "uni_modules/uni-video/components/video/video.uvue";
	/**
	 * These are the second and third change-bit words, beside `_flag0`. Within one word each key
	 * owns a distinct power-of-two bit, so OR-ing bits together never merges two keys in that
	 * word.
	 */
	var _flag1: Int = 0;
	var _flag2: Int = 0;
	var a: Boolean = false;
	/**
	 * Each getter records a GET of its own key on `r` and then returns the plain field. The key
	 * string must match the one `_setData` passes to `_queueJobs`; reading the field directly
	 * skips that tracking.
	 */
	fun get_a(r: VueReactivity): Boolean {
		r.track(this, TrackOpTypes.GET, "a");
		return this.a;
	}

	var ab: String = "";
	fun get_ab(r: VueReactivity): String {
		r.track(this, TrackOpTypes.GET, "ab");
		return this.ab;
	}

	var ac: Boolean = false;
	fun get_ac(r: VueReactivity): Boolean {
		r.track(this, TrackOpTypes.GET, "ac");
		return this.ac;
	}

	var ad: String = "";
	fun get_ad(r: VueReactivity): String {
		r.track(this, TrackOpTypes.GET, "ad");
		return this.ad;
	}

	var ae: Boolean = false;
	fun get_ae(r: VueReactivity): Boolean {
		r.track(this, TrackOpTypes.GET, "ae");
		return this.ae;
	}

	var at: Boolean = false;
	fun get_at(r: VueReactivity): Boolean {
		r.track(this, TrackOpTypes.GET, "at");
		return this.at;
	}

	var au: String = "";
	fun get_au(r: VueReactivity): String {
		r.track(this, TrackOpTypes.GET, "au");
		return this.au;
	}

	/**
	 * Nullable. `_renderKotlinElement` passes it to `createElementComponentWithFallback` and
	 * `_renderNativeView` passes it to `createNativeViewComponentWithFallback`, in the branch that
	 * `a` opens.
	 */
	var b: UniSharedDataComponent? = null;
	fun get_b(r: VueReactivity): UniSharedDataComponent? {
		r.track(this, TrackOpTypes.GET, "b");
		return this.b;
	}

	var ba: Boolean = false;
	fun get_ba(r: VueReactivity): Boolean {
		r.track(this, TrackOpTypes.GET, "ba");
		return this.ba;
	}

	var bb: String = "";
	fun get_bb(r: VueReactivity): String {
		r.track(this, TrackOpTypes.GET, "bb");
		return this.bb;
	}

	var bd: Boolean = false;
	fun get_bd(r: VueReactivity): Boolean {
		r.track(this, TrackOpTypes.GET, "bd");
		return this.bd;
	}

	var be: Boolean = false;
	fun get_be(r: VueReactivity): Boolean {
		r.track(this, TrackOpTypes.GET, "be");
		return this.be;
	}

	var bf: String = "";
	fun get_bf(r: VueReactivity): String {
		r.track(this, TrackOpTypes.GET, "bf");
		return this.bf;
	}

	var bk: Boolean = false;
	fun get_bk(r: VueReactivity): Boolean {
		r.track(this, TrackOpTypes.GET, "bk");
		return this.bk;
	}

	var bl: Boolean = false;
	fun get_bl(r: VueReactivity): Boolean {
		r.track(this, TrackOpTypes.GET, "bl");
		return this.bl;
	}

	var bm: String = "";
	fun get_bm(r: VueReactivity): String {
		r.track(this, TrackOpTypes.GET, "bm");
		return this.bm;
	}

	var bn: Boolean = false;
	fun get_bn(r: VueReactivity): Boolean {
		r.track(this, TrackOpTypes.GET, "bn");
		return this.bn;
	}

	var bo: String = "";
	fun get_bo(r: VueReactivity): String {
		r.track(this, TrackOpTypes.GET, "bo");
		return this.bo;
	}

	var bt: Boolean = false;
	fun get_bt(r: VueReactivity): Boolean {
		r.track(this, TrackOpTypes.GET, "bt");
		return this.bt;
	}

	var bv: String = "";
	fun get_bv(r: VueReactivity): String {
		r.track(this, TrackOpTypes.GET, "bv");
		return this.bv;
	}

	var bw: String = "";
	fun get_bw(r: VueReactivity): String {
		r.track(this, TrackOpTypes.GET, "bw");
		return this.bw;
	}

	var c: Boolean = false;
	fun get_c(r: VueReactivity): Boolean {
		r.track(this, TrackOpTypes.GET, "c");
		return this.c;
	}

	var d: String = "";
	fun get_d(r: VueReactivity): String {
		r.track(this, TrackOpTypes.GET, "d");
		return this.d;
	}

	/**
	 * The only Int field. The native image branch passes it to `mode`.
	 */
	var e: Int = 0;
	fun get_e(r: VueReactivity): Int {
		r.track(this, TrackOpTypes.GET, "e");
		return this.e;
	}

	var f: Boolean = false;
	fun get_f(r: VueReactivity): Boolean {
		r.track(this, TrackOpTypes.GET, "f");
		return this.f;
	}

	/**
	 * Nullable. It is handed straight to `createElementComponent` or `createNativeViewComponent`
	 * when `f` is true.
	 */
	var g: UniSharedDataComponent? = null;
	fun get_g(r: VueReactivity): UniSharedDataComponent? {
		r.track(this, TrackOpTypes.GET, "g");
		return this.g;
	}

	var h: Boolean = false;
	fun get_h(r: VueReactivity): Boolean {
		r.track(this, TrackOpTypes.GET, "h");
		return this.h;
	}

	var i: String = "";
	fun get_i(r: VueReactivity): String {
		r.track(this, TrackOpTypes.GET, "i");
		return this.i;
	}

	var n: String = "";
	fun get_n(r: VueReactivity): String {
		r.track(this, TrackOpTypes.GET, "n");
		return this.n;
	}

	var o: Boolean = false;
	fun get_o(r: VueReactivity): Boolean {
		r.track(this, TrackOpTypes.GET, "o");
		return this.o;
	}

	var p: Boolean = false;
	fun get_p(r: VueReactivity): Boolean {
		r.track(this, TrackOpTypes.GET, "p");
		return this.p;
	}

	var q: Boolean = false;
	fun get_q(r: VueReactivity): Boolean {
		r.track(this, TrackOpTypes.GET, "q");
		return this.q;
	}

	var s: String = "";
	fun get_s(r: VueReactivity): String {
		r.track(this, TrackOpTypes.GET, "s");
		return this.s;
	}

	var t: Boolean = false;
	fun get_t(r: VueReactivity): Boolean {
		r.track(this, TrackOpTypes.GET, "t");
		return this.t;
	}

	var v: String = "";
	fun get_v(r: VueReactivity): String {
		r.track(this, TrackOpTypes.GET, "v");
		return this.v;
	}

	var w: Boolean = false;
	fun get_w(r: VueReactivity): Boolean {
		r.track(this, TrackOpTypes.GET, "w");
		return this.w;
	}

	var y: String = "";
	fun get_y(r: VueReactivity): String {
		r.track(this, TrackOpTypes.GET, "y");
		return this.y;
	}

	var z: Boolean = false;
	fun get_z(r: VueReactivity): Boolean {
		r.track(this, TrackOpTypes.GET, "z");
		return this.z;
	}

	/**
	 * Each known key runs the same three steps: a checked cast into the field, `_queueJobs` with
	 * that key, then OR-ing the key's bit into its flag word. An unknown key matches no branch and
	 * changes nothing.
	 */
	override fun _setData(key: String, value: Any?) {
		when(key) {
			"a" -> {
				// A null or wrongly typed value makes this cast throw, so neither the field, the
				// job queue nor the flag word changes.
				this.a = (value as Boolean);
				this._queueJobs("a");
				this._flag0 = this._flag0.or(1);
			}
			"b" -> {
				// A nullable cast, so null is accepted and clears the component. Any value that is
				// not a `UniSharedDataComponent` still throws.
				this.b = value as UniSharedDataComponent?;
				this._queueJobs("b");
				this._flag0 = this._flag0.or(2);
			}
			"c" -> {
				this.c = (value as Boolean);
				this._queueJobs("c");
				this._flag0 = this._flag0.or(4);
			}
			"d" -> {
				this.d = (value as String);
				this._queueJobs("d");
				this._flag0 = this._flag0.or(8);
			}
			"e" -> {
				// A Long or Double value fails this cast even when it holds a whole number.
				this.e = (value as Int);
				this._queueJobs("e");
				this._flag0 = this._flag0.or(16);
			}
			"f" -> {
				this.f = (value as Boolean);
				this._queueJobs("f");
				this._flag0 = this._flag0.or(32);
			}
			"g" -> {
				this.g = value as UniSharedDataComponent?;
				this._queueJobs("g");
				this._flag0 = this._flag0.or(64);
			}
			"h" -> {
				this.h = (value as Boolean);
				this._queueJobs("h");
				this._flag0 = this._flag0.or(128);
			}
			"i" -> {
				this.i = (value as String);
				this._queueJobs("i");
				this._flag0 = this._flag0.or(256);
			}
			"n" -> {
				this.n = (value as String);
				this._queueJobs("n");
				// 8192 is 1 shl 13. It is the bit the `h` branch's effect checks before rewriting
				// the second text with `n`.
				this._flag0 = this._flag0.or(8192);
			}
			"o" -> {
				this.o = (value as Boolean);
				this._queueJobs("o");
				this._flag0 = this._flag0.or(16384);
			}
			"p" -> {
				this.p = (value as Boolean);
				this._queueJobs("p");
				this._flag0 = this._flag0.or(32768);
			}
			"q" -> {
				this.q = (value as Boolean);
				this._queueJobs("q");
				this._flag0 = this._flag0.or(65536);
			}
			"s" -> {
				this.s = (value as String);
				this._queueJobs("s");
				this._flag0 = this._flag0.or(262144);
			}
			"t" -> {
				this.t = (value as Boolean);
				this._queueJobs("t");
				this._flag0 = this._flag0.or(524288);
			}
			"v" -> {
				this.v = (value as String);
				this._queueJobs("v");
				this._flag0 = this._flag0.or(2097152);
			}
			"w" -> {
				this.w = (value as Boolean);
				this._queueJobs("w");
				this._flag0 = this._flag0.or(4194304);
			}
			"y" -> {
				this.y = (value as String);
				this._queueJobs("y");
				this._flag0 = this._flag0.or(16777216);
			}
			"z" -> {
				this.z = (value as Boolean);
				this._queueJobs("z");
				this._flag0 = this._flag0.or(33554432);
			}
			"ab" -> {
				this.ab = (value as String);
				this._queueJobs("ab");
				this._flag0 = this._flag0.or(134217728);
			}
			"ac" -> {
				this.ac = (value as Boolean);
				this._queueJobs("ac");
				this._flag0 = this._flag0.or(268435456);
			}
			"ad" -> {
				this.ad = (value as String);
				this._queueJobs("ad");
				this._flag0 = this._flag0.or(536870912);
			}
			"at" -> {
				this.at = (value as Boolean);
				this._queueJobs("at");
				// `at` and `au` go into `_flag1`, not `_flag0`. The `at` branch's effect checks
				// bit 32768 of `_flag1`, so it redraws on `au` and not on `_flag0` bit 32768,
				// which belongs to `p`.
				this._flag1 = this._flag1.or(16384);
			}
			"au" -> {
				this.au = (value as String);
				this._queueJobs("au");
				this._flag1 = this._flag1.or(32768);
			}
			"ae" -> {
				// Bit 1 of `_flag1`. It is distinct from bit 1 of `_flag0`, which belongs to `a`.
				this.ae = (value as Boolean);
				this._queueJobs("ae");
				this._flag1 = this._flag1.or(1);
			}
			"ba" -> {
				this.ba = (value as Boolean);
				this._queueJobs("ba");
				this._flag1 = this._flag1.or(2097152);
			}
			"bb" -> {
				this.bb = (value as String);
				this._queueJobs("bb");
				this._flag1 = this._flag1.or(4194304);
			}
			"bd" -> {
				this.bd = (value as Boolean);
				this._queueJobs("bd");
				this._flag1 = this._flag1.or(16777216);
			}
			"be" -> {
				this.be = (value as Boolean);
				this._queueJobs("be");
				this._flag1 = this._flag1.or(33554432);
			}
			"bf" -> {
				this.bf = (value as String);
				this._queueJobs("bf");
				this._flag1 = this._flag1.or(67108864);
			}
			"bk" -> {
				this.bk = (value as Boolean);
				this._queueJobs("bk");
				// The keys from `bk` on use `_flag2`.
				this._flag2 = this._flag2.or(2);
			}
			"bl" -> {
				this.bl = (value as Boolean);
				this._queueJobs("bl");
				this._flag2 = this._flag2.or(4);
			}
			"bm" -> {
				this.bm = (value as String);
				this._queueJobs("bm");
				this._flag2 = this._flag2.or(8);
			}
			"bn" -> {
				this.bn = (value as Boolean);
				this._queueJobs("bn");
				this._flag2 = this._flag2.or(16);
			}
			"bo" -> {
				this.bo = (value as String);
				this._queueJobs("bo");
				this._flag2 = this._flag2.or(32);
			}
			"bt" -> {
				this.bt = (value as Boolean);
				this._queueJobs("bt");
				this._flag2 = this._flag2.or(1024);
			}
			"bv" -> {
				this.bv = (value as String);
				this._queueJobs("bv");
				// The 4096 and 8192 bits of `_flag2` drive the two text writes in the `bt` branch.
				// They do not collide with `_flag0` bit 8192, which belongs to `n`, because the
				// effect reads `_flag2`.
				this._flag2 = this._flag2.or(4096);
			}
			"bw" -> {
				this.bw = (value as String);
				this._queueJobs("bw");
				this._flag2 = this._flag2.or(8192);
			}
		}
	}

	/**
	 * Zeroes all three words at once. Until this runs, every key set since the last reset still
	 * reads as changed. Setting `d` and then `e` leaves `_flag0` at 8 or 16 = 24, so both image
	 * checks pass.
	 */
	override fun _resetFlags() {
		this._flag0 = 0;
		this._flag1 = 0;
		this._flag2 = 0;
	}

	/**
	 * Builds the element version of the template and returns the root element. The fragment
	 * factories describe reusable subtrees. The root is built once with anchors, and then each
	 * `createElementIf` is tied to a slot in the container, in a fixed order.
	 */
	override fun _renderKotlinElement(): Any? {
		val _page: UniPage = this._page;
		// Every getter call in this method tracks against this element reactivity object, not the
		// native-view one.
		val _r: VueReactivity = __elementVueReactivity;
		// Each factory builds its subtree when invoked. Factories 3, 6 and 7 are called from
		// several branches, and each call inside a branch yields its own subtree.
		val _fragmentFactory0 = elementFactory(_page, { _page: UniPage ->
			_page.createViewElement(false) as UniElement;
		});
		val _fragmentFactory1 = elementFactory(_page, { _page: UniPage ->
			_page.createImageElement(false) as UniElement;
		});
		val _fragmentFactory2 = elementFactory(_page, { _page: UniPage ->
			val _el0 = _page.createViewElement(false);
			val _el1 = _page.createViewElement(false);
			val _el2 = _page.createViewElement(false);
			val _el3 = _page.createViewElement(false);
			_el3.appendChild(_page.createTextElement(false) as UniElement);
			_el2.appendChild(_el3 as UniElement);
			val _el4 = _page.createViewElement(false);
			_el4.appendChild(_page.createTextElement(false) as UniElement);
			_el2.appendChild(_el4 as UniElement);
			_el1.appendChild(_el2 as UniElement);
			_el0.appendChild(_el1 as UniElement);
			_el0 as UniElement;
		});
		val _fragmentFactory3 = elementFactory(_page, { _page: UniPage ->
			val _el0 = _page.createViewElement(false);
			_el0.appendChild(_page.createTextElement(false) as UniElement);
			_el0 as UniElement;
		});
		val _fragmentFactory4 = elementFactory(_page, { _page: UniPage ->
			val _el0 = _page.createViewElement(false);
			val _el1 = _page.createViewElement(false);
			val _el2 = _page.createViewElement(true);
			_el2.appendChild(_page.createViewElement(true) as UniElement);
			_el2.appendChild(_page.createViewElement(true) as UniElement);
			_el1.appendChild(_el2 as UniElement);
			val _el3 = _page.createViewElement(false);
			val _el4 = _page.createViewElement(false);
			_el4.appendChild(_page.createViewElement(false) as UniElement);
			_el3.appendChild(_el4 as UniElement);
			_el1.appendChild(_el3 as UniElement);
			_el0.appendChild(_el1 as UniElement);
			_el0 as UniElement;
		});
		val _fragmentFactory5 = elementFactory(_page, { _page: UniPage ->
			val _el0 = _page.createViewElement(false);
			val _el1 = _page.createViewElement(false);
			_el1.appendChild(_page.createViewElement(false) as UniElement);
			_el0.appendChild(_el1 as UniElement);
			_el0 as UniElement;
		});
		val _fragmentFactory6 = elementFactory(_page, { _page: UniPage ->
			_page.createViewElement(false) as UniElement;
		});
		val _fragmentFactory7 = elementFactory(_page, { _page: UniPage ->
			_page.createTextElement(false) as UniElement;
		});
		val _fragmentFactory8 = elementFactory(_page, { _page: UniPage ->
			val _el0 = _page.createViewElement(false);
			_el0.appendChild(_page.createTextElement(false) as UniElement);
			_el0.appendChild(_page.createViewElement(false) as UniElement);
			_el0 as UniElement;
		});
		val _fragmentFactory9 = elementFactory(_page, { _page: UniPage ->
			val _el0 = _page.createViewElement(false);
			_el0.appendChild(_page.createComment("") as UniElement);
			_el0.appendChild(_page.createViewElement(false) as UniElement);
			_el0 as UniElement;
		});
		val _fragmentFactory10 = elementFactory(_page, { _page: UniPage ->
			val _el0 = _page.createViewElement(false);
			val _el1 = _page.createViewElement(false);
			_el1.appendChild(_page.createTextElement(false) as UniElement);
			_el1.appendChild(_page.createTextElement(false) as UniElement);
			_el0.appendChild(_el1 as UniElement);
			_el0 as UniElement;
		});
		// The root is a custom native element named "video" holding one container. That container
		// holds a comment, a native view element, seven comments and a closing view, in that
		// order. The anchor walk below relies on this order.
		val _uniFragment_el0: UniElement = elementFactory(_page, { _page: UniPage ->
			val _el0 = _page.createCustomNativeElement("video", this._flatten != 0 && this._flatten == 1);
			val _el1 = _page.createViewElement(false);
			_el1.appendChild(_page.createComment("") as UniElement);
			_el1.appendChild(_page.createNativeViewElement() as UniElement);
			_el1.appendChild(_page.createComment("") as UniElement);
			_el1.appendChild(_page.createComment("") as UniElement);
			_el1.appendChild(_page.createComment("") as UniElement);
			_el1.appendChild(_page.createComment("") as UniElement);
			_el1.appendChild(_page.createComment("") as UniElement);
			_el1.appendChild(_page.createComment("") as UniElement);
			_el1.appendChild(_page.createComment("") as UniElement);
			_el1.appendChild(_page.createViewElement(false) as UniElement);
			_el0.appendChild(_el1 as UniElement);
			_el0;
		}, true)();
		// The comment nodes of the container mark where each conditional child is inserted.
		val _uniFragment_el1 = childElement(_uniFragment_el0);
		// `anchor0` is the container's first comment.
		val _uniFragment_anchor0 = childElement(_uniFragment_el1);
		// Two steps are needed here to skip the native view element that sits between the first
		// and second comments.
		val _uniFragment_anchor1 = nextElement(nextElement(_uniFragment_anchor0));
		val _uniFragment_anchor2 = nextElement(_uniFragment_anchor1);
		val _uniFragment_anchor3 = nextElement(_uniFragment_anchor2);
		val _uniFragment_anchor4 = nextElement(_uniFragment_anchor3);
		val _uniFragment_anchor5 = nextElement(_uniFragment_anchor4);
		val _uniFragment_anchor6 = nextElement(_uniFragment_anchor5);
		val _uniFragment_anchor7 = nextElement(_uniFragment_anchor6);
		// The view after the seventh comment is where the default slot is inserted.
		val _uniFragment_el2 = nextElement(_uniFragment_anchor7);
		// The insertion state is set again before every conditional, so each branch names its own
		// parent and anchor, and the conditionals keep the same order as the comments.
		setElementInsertionState(_uniFragment_el1, _uniFragment_anchor0);
		// The branch exists only while `a` is true; its view hosts component `b`.
		createElementIf(_page, { this.get_a(_r) }, { ->
			val _el = _fragmentFactory0();
			setElementInsertionState(_el, null);
			// The insertion state was set to the new view with no anchor just before this call, so
			// the component is placed inside `_el`.
			createElementComponentWithFallback(_page, this.get_b(_r));
			_el;
		});
		setElementInsertionState(_uniFragment_el1, _uniFragment_anchor1);
		// While `c` is true this yields a bare image element. The `d` and `e` bindings appear only
		// in the native-view branch.
		createElementIf(_page, { this.get_c(_r) }, { ->
			_fragmentFactory1();
		});
		setElementInsertionState(_uniFragment_el1, _uniFragment_anchor2);
		// The condition and the component both come from tracked getters, so both `f` and `g` are
		// reads of this render.
		createElementIf(_page, { this.get_f(_r) }, { ->
			createElementComponent(this.get_g(_r));
		});
		setElementInsertionState(_uniFragment_el1, _uniFragment_anchor3);
		createElementIf(_page, { this.get_h(_r) }, { ->
			val _el = _fragmentFactory2();
			// This walks three levels down factory 2's tree to the view that holds two
			// text-bearing views as siblings.
			val _el1 = childElement(childElement(childElement(_el)));
			val _el2 = childElement(_el1);
			val _el3 = childElement(nextElement(_el1));
			// `i` is written once, when the branch is built, without a flag check. Only `n` below
			// goes through an effect.
			setElementText(childElement(_el2), this.get_i(_r));
			val _el4 = childElement(_el3);
			// The text is written when the effect runs with `_given` true or while bit 8192 of
			// `_flag0` is set. After `_setData("n", …)` sets that bit, the next run rewrites the
			// text.
			renderElementEffect({ _given: Boolean -> if (_given || this._flag0.and(8192) != 0) {
				setElementText(_el4, this.get_n(_r));
			} else {
				// The value is read and thrown away so that `n` stays a tracked dependency even
				// when the text is not rewritten.
				this.get_n(_r);
			} });
			_el;
		});
		setElementInsertionState(_uniFragment_el1, _uniFragment_anchor4);
		// While `o` is true this adds a view that holds the `p` bar and then the "controls" slot,
		// in that order.
		createElementIf(_page, { this.get_o(_r) }, { ->
			val _el = _fragmentFactory6();
			setElementInsertionState(_el, null);
			// Factory 5 gives view > view > view. `_bar1` is the middle view and `_bar2` the
			// innermost one.
			createElementIf(_page, { this.get_p(_r) }, { ->
				val _bar = _fragmentFactory5();
				val _bar1 = childElement(_bar);
				val _bar2 = childElement(_bar1);
				// `z`, `ac`, `ae` and `at` fill the innermost view, in that order.
				setElementInsertionState(_bar2, null);
				// Each text item uses factory 3 with its own effect and bit: `ab` uses `_flag0`
				// 134217728, `ad` uses `_flag0` 536870912, and `au` uses `_flag1` 32768.
				createElementIf(_page, { this.get_z(_r) }, { ->
					val _item = _fragmentFactory3();
					val _text = childElement(childElement(_item));
					renderElementEffect({ _given: Boolean -> if (_given || this._flag0.and(134217728) != 0) {
						setElementText(_text, this.get_ab(_r));
					} else {
						this.get_ab(_r);
					} });
					_item;
				});
				setElementInsertionState(_bar2, null);
				createElementIf(_page, { this.get_ac(_r) }, { ->
					val _item = _fragmentFactory3();
					val _text = childElement(childElement(_item));
					renderElementEffect({ _given: Boolean -> if (_given || this._flag0.and(536870912) != 0) {
						setElementText(_text, this.get_ad(_r));
					} else {
						this.get_ad(_r);
					} });
					_item;
				});
				setElementInsertionState(_bar2, null);
				// This item has no bound text. It only builds factory 4's nested views.
				createElementIf(_page, { this.get_ae(_r) }, { ->
					val _item = _fragmentFactory4();
					val _inner = childElement(childElement(_item));
					nextElement(childElement(_inner));
					childElement(childElement(nextElement(_inner)));
					_item;
				});
				setElementInsertionState(_bar2, null);
				createElementIf(_page, { this.get_at(_r) }, { ->
					val _item = _fragmentFactory3();
					val _text = childElement(childElement(_item));
					renderElementEffect({ _given: Boolean -> if (_given || this._flag1.and(32768) != 0) {
						setElementText(_text, this.get_au(_r));
					} else {
						this.get_au(_r);
					} });
					_item;
				});
				// `q`, `t` and `w` go into the middle view, after the innermost one. They redraw
				// on `_flag0` bits 262144, 2097152 and 16777216 respectively.
				setElementInsertionState(_bar1, null);
				createElementIf(_page, { this.get_q(_r) }, { ->
					val _item = _fragmentFactory3();
					val _text = childElement(childElement(_item));
					renderElementEffect({ _given: Boolean -> if (_given || this._flag0.and(262144) != 0) {
						setElementText(_text, this.get_s(_r));
					} else {
						this.get_s(_r);
					} });
					_item;
				});
				setElementInsertionState(_bar1, null);
				createElementIf(_page, { this.get_t(_r) }, { ->
					val _item = _fragmentFactory3();
					val _text = childElement(childElement(_item));
					renderElementEffect({ _given: Boolean -> if (_given || this._flag0.and(2097152) != 0) {
						setElementText(_text, this.get_v(_r));
					} else {
						this.get_v(_r);
					} });
					_item;
				});
				setElementInsertionState(_bar1, null);
				createElementIf(_page, { this.get_w(_r) }, { ->
					val _item = _fragmentFactory3();
					val _text = childElement(childElement(_item));
					renderElementEffect({ _given: Boolean -> if (_given || this._flag0.and(16777216) != 0) {
						setElementText(_text, this.get_y(_r));
					} else {
						this.get_y(_r);
					} });
					_item;
				});
				_bar;
			});
			setElementInsertionState(_el, null);
			// The "controls" slot goes in after the `p` bar, inside the same view.
			createElementSlot(_page, "controls", null);
			_el;
		});
		setElementInsertionState(_uniFragment_el1, _uniFragment_anchor5);
		// While `ba` is true this is a single text element whose text is `bb`, written once at
		// build time.
		createElementIf(_page, { this.get_ba(_r) }, { ->
			val _el = _fragmentFactory7();
			setElementText(childElement(_el), this.get_bb(_r));
			_el;
		});
		setElementInsertionState(_uniFragment_el1, _uniFragment_anchor6);
		// While `bd` is true this adds a view holding the `be` item and then the `bk` item.
		createElementIf(_page, { this.get_bd(_r) }, { ->
			val _el = _fragmentFactory6();
			setElementInsertionState(_el, null);
			createElementIf(_page, { this.get_be(_r) }, { ->
				val _item = _fragmentFactory8();
				val _text = childElement(_item);
				nextElement(_text);
				setElementText(childElement(_text), this.get_bf(_r));
				_item;
			});
			setElementInsertionState(_el, null);
			// The comment in factory 9 becomes the anchor for the nested conditional.
			createElementIf(_page, { this.get_bk(_r) }, { ->
				val _item = _fragmentFactory9();
				val _anchor = childElement(_item);
				nextElement(_anchor);
				setElementInsertionState(_item, _anchor);
				// This is an if/else chain. With `bl` true the text shows `bm`. With `bl` false
				// and `bn` true it shows `bo`. When both are false, nothing is inserted.
				createElementIf(_page, { this.get_bl(_r) }, { ->
					val _text = _fragmentFactory7();
					setElementText(childElement(_text), this.get_bm(_r));
					_text;
				}, { ->
					createElementIf(_page, { this.get_bn(_r) }, { ->
						val _text = _fragmentFactory7();
						setElementText(childElement(_text), this.get_bo(_r));
						_text;
					});
				});
				_item;
			});
			_el;
		});
		setElementInsertionState(_uniFragment_el1, _uniFragment_anchor7);
		createElementIf(_page, { this.get_bt(_r) }, { ->
			val _el = _fragmentFactory10();
			val _text0 = childElement(childElement(_el));
			val _text1 = nextElement(_text0);
			val _node0 = childElement(_text0);
			val _node1 = childElement(_text1);
			// One effect serves both texts, but each write has its own bit, so a change to `bv`
			// alone (`_flag2` 4096) leaves the second text untouched unless `_given` is true.
			renderElementEffect({ _given: Boolean ->
				if (_given || this._flag2.and(4096) != 0) {
					setElementText(_node0, this.get_bv(_r));
				} else {
					this.get_bv(_r);
				}
				if (_given || this._flag2.and(8192) != 0) {
					// A prefix is added: `bw` = "10" shows as "/ 10".
					setElementText(_node1, "/ " + this.get_bw(_r));
				} else {
					this.get_bw(_r);
				}
			});
			_el;
		});
		// The default slot goes into the closing view, after all the anchored conditionals.
		setElementInsertionState(_uniFragment_el2, null);
		createElementSlot(_page, "default", null);
		// The returned value is the custom "video" element, not the container.
		return _uniFragment_el0;
	}

	/**
	 * Builds the native-view version of the template. Factories return flat arrays instead of
	 * trees, and each conditional returns the first view of its array. The branches are tested on
	 * the same fields and nested in the same way as in `_renderKotlinElement`.
	 */
	override fun _renderNativeView(): Any? {
		val _page: UniPage = this._page;
		// Getters here track against the native-view reactivity object, separate from the element
		// path.
		val _r: VueReactivity = __nativeViewVueReactivity;
		val _fragmentFactory0 = nativeViewFactory(_page, { _page: UniPage ->
			val _nv0: Array<UniNativeBaseView> = arrayOf(_page.createNativeView(false) as UniNativeBaseView);
			_nv0;
		});
		val _fragmentFactory1 = nativeViewFactory(_page, { _page: UniPage ->
			val _nv0: Array<UniNativeBaseView> = arrayOf(_page.createNativeImageView(false) as UniNativeBaseView);
			_nv0;
		});
		val _fragmentFactory2 = nativeViewFactory(_page, { _page: UniPage ->
			val _nv0: Array<UniNativeBaseView> = arrayOf(_page.createNativeView(false) as UniNativeBaseView, _page.createNativeView(false) as UniNativeBaseView, _page.createNativeView(false) as UniNativeBaseView, _page.createNativeView(false) as UniNativeBaseView, _page.createNativeTextView(false) as UniNativeBaseView, _page.createNativeView(false) as UniNativeBaseView, _page.createNativeTextView(false) as UniNativeBaseView);
			_nv0;
		});
		val _fragmentFactory3 = nativeViewFactory(_page, { _page: UniPage ->
			val _nv0: Array<UniNativeBaseView> = arrayOf(_page.createNativeView(false) as UniNativeBaseView, _page.createNativeTextView(false) as UniNativeBaseView);
			_nv0;
		});
		val _fragmentFactory4 = nativeViewFactory(_page, { _page: UniPage ->
			val _nv0: Array<UniNativeBaseView> = arrayOf(_page.createNativeView(false) as UniNativeBaseView, _page.createNativeView(false) as UniNativeBaseView, _page.createNativeView(true) as UniNativeBaseView, _page.createNativeView(true) as UniNativeBaseView, _page.createNativeView(true) as UniNativeBaseView, _page.createNativeView(false) as UniNativeBaseView, _page.createNativeView(false) as UniNativeBaseView, _page.createNativeView(false) as UniNativeBaseView);
			_nv0;
		});
		val _fragmentFactory5 = nativeViewFactory(_page, { _page: UniPage ->
			val _nv0: Array<UniNativeBaseView> = arrayOf(_page.createNativeView(false) as UniNativeBaseView, _page.createNativeView(false) as UniNativeBaseView, _page.createNativeView(false) as UniNativeBaseView);
			_nv0;
		});
		val _fragmentFactory6 = nativeViewFactory(_page, { _page: UniPage ->
			val _nv0: Array<UniNativeBaseView> = arrayOf(_page.createNativeView(false) as UniNativeBaseView);
			_nv0;
		});
		val _fragmentFactory7 = nativeViewFactory(_page, { _page: UniPage ->
			val _nv0: Array<UniNativeBaseView> = arrayOf(_page.createNativeTextView(false) as UniNativeBaseView);
			_nv0;
		});
		val _fragmentFactory8 = nativeViewFactory(_page, { _page: UniPage ->
			val _nv0: Array<UniNativeBaseView> = arrayOf(_page.createNativeView(false) as UniNativeBaseView, _page.createNativeTextView(false) as UniNativeBaseView, _page.createNativeView(false) as UniNativeBaseView);
			_nv0;
		});
		val _fragmentFactory9 = nativeViewFactory(_page, { _page: UniPage ->
			val _nv0: Array<UniNativeBaseView> = arrayOf(_page.createNativeView(false) as UniNativeBaseView, _page.createNativeView(false) as UniNativeBaseView);
			_nv0;
		});
		val _fragmentFactory10 = nativeViewFactory(_page, { _page: UniPage ->
			val _nv0: Array<UniNativeBaseView> = arrayOf(_page.createNativeView(false) as UniNativeBaseView, _page.createNativeView(false) as UniNativeBaseView, _page.createNativeTextView(false) as UniNativeBaseView, _page.createNativeTextView(false) as UniNativeBaseView);
			_nv0;
		});
		// The root is four flat views. The first takes the same `_flatten == 1` test as the custom
		// element, and the third is a custom native view.
		val _uniFragment_nv0: Array<UniNativeBaseView> = nativeViewFactory(_page, { _page: UniPage ->
			val _nv0: Array<UniNativeBaseView> = arrayOf(_page.createNativeView(this._flatten != 0 && this._flatten == 1) as UniNativeBaseView, _page.createNativeView(false) as UniNativeBaseView, _page.createNativeCustomView() as UniNativeBaseView, _page.createNativeView(false) as UniNativeBaseView);
			_nv0;
		}, true)();
		val _uniFragment_view0: UniNativeBaseView = _uniFragment_nv0[0];
		val _uniFragment_view1: UniNativeBaseView = _uniFragment_nv0[1];
		val _uniFragment_view2: UniNativeBaseView = _uniFragment_nv0[2];
		val _uniFragment_view3: UniNativeBaseView = _uniFragment_nv0[3];
		// No anchors or insertion states are set here. Order comes only from the sequence of
		// `createNativeViewIf` calls.
		createNativeViewIf(_page, { this.get_a(_r) }, { ->
			val _view = _fragmentFactory0()[0];
			createNativeViewComponentWithFallback(_page, this.get_b(_r));
			_view;
		});
		createNativeViewIf(_page, { this.get_c(_r) }, { ->
			val _view = _fragmentFactory1()[0];
			(_view as UniNativeImageView).fadeShow(false);
			// `src` follows `d` (`_flag0` 8) and `mode` follows `e` (`_flag0` 16). With `_flag0` =
			// 8, only `src` is rewritten, and `e` is still read so it stays tracked.
			renderNativeViewEffect({ _given: Boolean ->
				if (_given || this._flag0.and(8) != 0) {
					(_view as UniNativeImageView).src(this.get_d(_r));
				} else {
					this.get_d(_r);
				}
				if (_given || this._flag0.and(16) != 0) {
					(_view as UniNativeImageView).mode(this.get_e(_r));
				} else {
					this.get_e(_r);
				}
			});
			_view;
		});
		createNativeViewIf(_page, { this.get_f(_r) }, { ->
			createNativeViewComponent(this.get_g(_r));
		});
		// Factory 2 returns seven views, and the branch yields the first. No text is written in
		// this path.
		createNativeViewIf(_page, { this.get_h(_r) }, { ->
			val _nv = _fragmentFactory2();
			val _nv0 = _nv[0];
			val _nv1 = _nv[1];
			val _nv2 = _nv[2];
			val _nv3 = _nv[3];
			val _nv4 = _nv[4];
			val _nv5 = _nv[5];
			val _nv6 = _nv[6];
			_nv0;
		});
		// The `controls` slot is created after the `p` conditional, matching the element order.
		createNativeViewIf(_page, { this.get_o(_r) }, { ->
			val _view = _fragmentFactory6()[0];
			// The branch yields `_bar0`, the first of factory 5's three views.
			createNativeViewIf(_page, { this.get_p(_r) }, { ->
				val _bar = _fragmentFactory5();
				val _bar0 = _bar[0];
				val _bar1 = _bar[1];
				val _bar2 = _bar[2];
				createNativeViewIf(_page, { this.get_z(_r) }, { ->
					val _nv = _fragmentFactory3();
					val _nv0 = _nv[0];
					val _nv1 = _nv[1];
					_nv0;
				});
				createNativeViewIf(_page, { this.get_ac(_r) }, { ->
					val _nv = _fragmentFactory3();
					val _nv0 = _nv[0];
					val _nv1 = _nv[1];
					_nv0;
				});
				createNativeViewIf(_page, { this.get_ae(_r) }, { ->
					val _nv = _fragmentFactory4();
					val _nv0 = _nv[0];
					val _nv1 = _nv[1];
					val _nv2 = _nv[2];
					val _nv3 = _nv[3];
					val _nv4 = _nv[4];
					val _nv5 = _nv[5];
					val _nv6 = _nv[6];
					val _nv7 = _nv[7];
					_nv0;
				});
				createNativeViewIf(_page, { this.get_at(_r) }, { ->
					val _nv = _fragmentFactory3();
					val _nv0 = _nv[0];
					val _nv1 = _nv[1];
					_nv0;
				});
				createNativeViewIf(_page, { this.get_q(_r) }, { ->
					val _nv = _fragmentFactory3();
					val _nv0 = _nv[0];
					val _nv1 = _nv[1];
					_nv0;
				});
				createNativeViewIf(_page, { this.get_t(_r) }, { ->
					val _nv = _fragmentFactory3();
					val _nv0 = _nv[0];
					val _nv1 = _nv[1];
					_nv0;
				});
				createNativeViewIf(_page, { this.get_w(_r) }, { ->
					val _nv = _fragmentFactory3();
					val _nv0 = _nv[0];
					val _nv1 = _nv[1];
					_nv0;
				});
				_bar0;
			});
			createNativeViewSlot(_page, "controls", null);
			_view;
		});
		createNativeViewIf(_page, { this.get_ba(_r) }, { ->
			_fragmentFactory7()[0];
		});
		// Both nested conditionals are registered inside this branch, `be` before `bk`.
		createNativeViewIf(_page, { this.get_bd(_r) }, { ->
			val _view = _fragmentFactory6()[0];
			createNativeViewIf(_page, { this.get_be(_r) }, { ->
				val _nv = _fragmentFactory8();
				val _nv0 = _nv[0];
				val _nv1 = _nv[1];
				val _nv2 = _nv[2];
				_nv0;
			});
			createNativeViewIf(_page, { this.get_bk(_r) }, { ->
				val _nv = _fragmentFactory9();
				val _nv0 = _nv[0];
				val _nv1 = _nv[1];
				// This mirrors the element chain: `bl` yields a text view, otherwise `bn` may
				// yield one, and when both are false nothing is added.
				createNativeViewIf(_page, { this.get_bl(_r) }, { ->
					_fragmentFactory7()[0];
				}, { ->
					createNativeViewIf(_page, { this.get_bn(_r) }, { ->
						_fragmentFactory7()[0];
					});
				});
				_nv0;
			});
			_view;
		});
		createNativeViewIf(_page, { this.get_bt(_r) }, { ->
			val _nv = _fragmentFactory10();
			val _nv0 = _nv[0];
			val _nv1 = _nv[1];
			val _nv2 = _nv[2];
			val _nv3 = _nv[3];
			_nv0;
		});
		createNativeViewSlot(_page, "default", null);
		// Returns the first root view. The other three root views are created with it but are not
		// returned.
		return _uniFragment_view0;
	}

}
