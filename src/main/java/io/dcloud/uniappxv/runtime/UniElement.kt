/*
 * Declares what every page element offers the runtime: parent, child and sibling links, identity
 * values, layout and scroll metrics, style and transition accessors, attributes, selector queries,
 * event listeners, and access to the Android view and activity behind it. Only signatures are
 * given here, so any call order or shared state is left to the classes that implement it.
 */
package io.dcloud.uniappxv.runtime

import android.app.Activity
import android.view.View
import io.dcloud.uniappxv.UniNativeLayout
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.UniCallbackWrapper

open interface UniElement {
    var parentElement: UniElement?;
    val firstChild: UniElement?
    val lastChild: UniElement?
    val nextSibling: UniElement?
    val previousSibling: UniElement?
    val children: UTSArray<UniElement>
    /**
     * The Element-named links are separate members from the plain child and sibling links above,
     * so an implementation may answer each pair differently.
     */
    val firstElementChild: UniElement?
    val lastElementChild: UniElement?
    val nextElementSibling: UniElement?
    val previousElementSibling: UniElement?
    var tagName: String
    /**
     * id is a String while elementId and nodeId are Ints; only elementId can be reassigned.
     */
    var id: String
    var elementId: Int;
    val nodeId: Int
    var slot: Int;
    var uniNativeLayout: UniNativeLayout?
    var uniPage: UniPage
    var nativeView: UniNativeBaseView?
    val style: CSSStyleDeclaration?
    var isVirtualNode: Boolean;
    val offsetWidth: Number
    val offsetHeight: Number
    val offsetTop: Number
    val offsetLeft: Number
    val offsetParent: UniElement?
    val classList: UTSArray<String>
    var scrollLeft: Number
    var scrollTop: Number
    val scrollHeight: Number
    val scrollWidth: Number
    val dataset: Map<String, Any?>
    val ext: Map<String, Any?>
    fun getAndroidActivity(): Activity?
    val nodeName: String;
    val attributes: Map<String, Any?>
    /**
     * Style values can be read by a String key or an Int key, and updateStyle below accepts the
     * same two key kinds, plus an Int-keyed map for several entries at once.
     */
    fun getStyleString(key: String): String?
    fun getStyleString(key: Int): String?
    fun getStyleTransition(): UTSArray<UniCSSTransition>?;
    fun getStyleTransitionDelay(): UTSArray<Number>;
    fun getStyleTransitionDuration(): UTSArray<Number>;
    fun getStyleTransitionProperty(): UTSArray<Int>?;
    fun getStyleTransitionTimingFunction(): UTSArray<UniCSSTransitionTimingFunction>;
    fun setCustomTagName(name: String): Unit
    fun setStyleDisplay(value: Int): Unit
    /**
     * Each transition setter has a single-value overload beside the array one; the transition and
     * property forms accept null, while delay, duration and timing function do not.
     */
    fun setStyleTransition(value: UTSArray<UniCSSTransition>?): Unit
    fun setStyleTransition(value: UniCSSTransition?): Unit
    fun setStyleTransitionDelay(value: UTSArray<Number>): Unit
    fun setStyleTransitionDelay(value: Number): Unit
    fun setStyleTransitionDuration(value: UTSArray<Number>): Unit
    fun setStyleTransitionDuration(value: Number): Unit
    fun setStyleTransitionProperty(value: Int): Unit
    fun setStyleTransitionProperty(value: UTSArray<Int>?): Unit
    fun setStyleTransitionTimingFunction(value: UniCSSTransitionTimingFunction): Unit
    fun setStyleTransitionTimingFunction(value: UTSArray<UniCSSTransitionTimingFunction>): Unit
    fun updateStyle(key: Int, value: Any?): Unit
    fun updateStyle(style: Map<Int, Any?>): Unit
    fun updateStyle(key: String, value: Any?): Unit
    /**
     * The caller chooses the View subtype through T, and the result is nullable, so callers must
     * handle null.
     */
    fun <T : View> getAndroidView(): T?
    fun appendChild(aChild: UniElement): Unit
    /**
     * refChild defaults to null, so callers may leave it out.
     */
    fun insertBefore(newChild: UniElement, refChild: UniElement? = null): UniElement
    fun removeChild(child: UniElement): UniElement;
    fun remove(): Unit;
    fun animate(keyframes: Any, options: Any): UniAnimation;
    fun hasAttribute(key: String): Boolean
    fun getAttribute(key: String): String?
    fun getAnyAttribute(key: String): Any?
    fun setAttribute(key: String, value: String): Unit;
    fun setAnyAttribute(key: String, value: Any?): Unit;
    fun removeAttribute(key: String): Unit;
    fun querySelector(selector: String): UniElement?
    fun querySelectorAll(selector: String): UTSArray<UniElement>
    fun closestVerticalScrollElement(): UniScrollViewElement?
    fun takeSnapshot(options: TakeSnapshotOptions): Unit;
    /**
     * The returned wrapper is the handle that removeEventListener expects, so keep it to
     * unregister the callback later.
     */
    fun <T : UniEvent, R> addEventListener(type: String, callback: (event: T) -> R): UniCallbackWrapper
    fun removeEventListener(type: String, wrapper: UniCallbackWrapper): Unit;
    fun dispatchEvent(value: UniEvent): Unit
    fun dispatchEvent(type: String, value: UniEvent): Unit
    fun focus(): Unit
    fun blur(): Unit
    fun visibility(value: Int): Unit
    fun backgroundColor(value: Int?): Unit
    fun backgroundImage(value: UniNativeLinearGradient?): Unit
    fun display(value: Int): Unit
    fun backgroundClip(value: Int): Unit
    fun requestFullscreen(options: RequestFullscreenOptions? = null): Unit
    fun scrollTo(x: Number, y: Number): Unit
    fun scrollTo(x: Number, y: Number, duration: Number): Unit
    /**
     * Both the options and the returned promise are nullable, unlike getBoundingClientRect below,
     * which returns a DOMRect directly.
     */
    fun getBoundingClientRectAsync(clientRectObject: GetBoundingClientRectAsyncOptions? = null): UTSPromise<DOMRect>?;
    fun getBoundingClientRect(): DOMRect
    fun scrollBy(x: Number, y: Number): Unit
    fun preventParentInterception(prevent: Boolean): Unit
    fun getDrawableContext(): DrawableContext
    var isConnected: Boolean
    fun destroy(): Unit
}
