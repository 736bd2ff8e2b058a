/*
 * Declares the contract shared by the native view interfaces in this package. It covers access to
 * the backing Android view and activity, layout boxes, and generic attribute and style slots. It
 * also covers child tree edits and CSS-like setters for display, borders, radii, padding, shadows,
 * filters and transitions. Most setters return a nullable UniNativeBaseView, so chaining them
 * needs safe calls. zIndex, opacity and the transition delay, duration and timing setters return
 * Unit. The image, text, rich text and scroll interfaces extend this contract, while three others
 * add no members.
 */
package io.dcloud.uniappxv.runtime

import android.app.Activity
import android.content.Context
import android.view.View
import io.dcloud.uniappxv.FloatRect
import io.dcloud.uniappxv.NativeViewHost
import io.dcloud.uniappxv.UniNativeLayout
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray

interface UniNativeBaseView {
    /**
     * Nullable, so callers must handle a node that has no Android View.
     */
    fun getAndroidView(): View?
    fun isFlatten(): Boolean
    fun setFlatten(flatten: Boolean)
    fun isRealNativeView(): Boolean
    /**
     * Both the native layout and the border-box layout are nullable, so either box may be absent.
     */
    fun getNativeLayout(): UniNativeLayout?
    fun getBorderBoxLayout(): UniNativeLayout?
    fun layout(x: Int, y: Int, width: Int, height: Int)
    /**
     * Overload taking a whole UniNativeLayout, alongside the x, y, width, height Int form above.
     */
    fun layout(layoutSize: UniNativeLayout)

    // 一些额外的属性接口
    fun getAnyAttribute(key: String): Any?
    fun setAnyAttribute(key: String, value: Any?): Boolean
    /**
     * Visits attributes through a callback that gets each String key and its possibly null value,
     * instead of returning a collection.
     */
    fun queryAttributeAll(callback: (String, Any?) -> Unit)
    /**
     * Style slots are keyed by Int, while attributes are keyed by String; getStyleString is a
     * typed read next to getStyleAny.
     */
    fun getStyleAny(key: Int): Any?;
    fun getStyleString(key: Int): String?;
    fun setStyleAny(key: Int, value: Any?);
    fun getNodeId(): Int;

    /**
     * Nullable, so a view may report no Activity.
     */
    fun getAndroidActivity(): Activity?;

    /**
     * Takes the Context that the Android view is built from.
     */
    fun createNativeView(context: Context)

    fun addChild(view: UniNativeBaseView)
    fun removeChild(view: UniNativeBaseView)
    /**
     * refChild is nullable, so a caller may insert without naming a reference node.
     */
    fun insertBefore(newChild: UniNativeBaseView, refChild: UniNativeBaseView?)

    /**
     * display, position, overflow, slot, visibility and pointerEvents take Int codes and return a
     * nullable view. Getters exist for pointerEvents, display, position and slot, but not for
     * overflow or visibility.
     */
    fun display(value: Int): UniNativeBaseView?

    fun position(value: Int): UniNativeBaseView?

    fun overflow(value: Int): UniNativeBaseView?

    fun slot(value: Int): UniNativeBaseView?

    fun visibility(value: Int): UniNativeBaseView?

    fun zIndex(zIndex: Int)

    fun pointerEvents(value: Int): UniNativeBaseView?
    fun getPointerEvents(): Int;
    fun getDisplay(): Int;
    fun getPosition(): Int;
    fun getSlot(): Int;
    /**
     * opacity and zIndex return Unit, so they cannot sit inside a chain of the view-returning
     * setters.
     */
    fun opacity(alpha: Float)
    /**
     * transform and transformInternal share the same signature, and both accept a null array.
     */
    fun transform(transform: UTSArray<UniCSSTransformFunction>?): UniNativeBaseView?

    fun transformInternal(value: UTSArray<UniCSSTransformFunction>?): UniNativeBaseView?

    fun transformOrigin(origin: UniCSSTransformOrigin): UniNativeBaseView?
    fun backgroundColor(color: Int?): UniNativeBaseView?

    fun backgroundImage(value: UniNativeLinearGradient?): UniNativeBaseView?
    fun borderStyle(value: Int): UniNativeBaseView?
    fun borderStyle(value: UniNativeBorderStyles): UniNativeBaseView?
    fun borderStyleTop(value: Int): UniNativeBaseView?
    fun borderStyleRight(value: Int): UniNativeBaseView?
    fun borderStyleBottom(value: Int): UniNativeBaseView?
    fun borderStyleLeft(value: Int): UniNativeBaseView?

    fun borderColor(value: Int): UniNativeBaseView?
    fun borderColor(value: UniNativeBorderColors): UniNativeBaseView?
    fun borderColorTop(value: Int): UniNativeBaseView?
    fun borderColorRight(value: Int): UniNativeBaseView?
    fun borderColorBottom(value: Int): UniNativeBaseView?
    fun borderColorLeft(value: Int): UniNativeBaseView?

    fun borderRadius(value: UniNativeBorderRadiuses): UniNativeBaseView?
    fun borderWidth(value: Float): UniNativeBaseView?
    fun borderWidth(value: FloatRect): UniNativeBaseView?

    fun borderRadiusTopLeft(value: Float, unit: Int): UniNativeBaseView?

    fun borderRadiusTopRight(value: Float, unit: Int): UniNativeBaseView?

    fun borderRadiusBottomLeft(value: Float, unit: Int): UniNativeBaseView?

    fun borderRadiusBottomRight(value: Float, unit: Int): UniNativeBaseView?
    fun borderRadiusTopLeft(value: UniCSSUnitValue): UniNativeBaseView?
    fun borderRadiusTopRight(value: UniCSSUnitValue): UniNativeBaseView?
    fun borderRadiusBottomLeft(value: UniCSSUnitValue): UniNativeBaseView?
    fun borderRadiusBottomRight(value: UniCSSUnitValue): UniNativeBaseView?
    fun borderRadius(value: Float, unit: Int): UniNativeBaseView?
    fun borderRadius(value: UniCSSUnitValue): UniNativeBaseView?

    fun borderWidthTop(value: Float): UniNativeBaseView?
    fun borderWidthRight(value: Float): UniNativeBaseView?
    fun borderWidthBottom(value: Float): UniNativeBaseView?
    fun borderWidthLeft(value: Float): UniNativeBaseView?
    fun padding(value: FloatRect): UniNativeBaseView?
    fun padding(left: Float, top: Float, right: Float, bottom: Float): UniNativeBaseView?
    
    fun backgroundClip(value: Int): UniNativeBaseView?
    fun boxShadow(value: UniNativeBoxShadow?): UniNativeBaseView?
    fun backdropFilter(value: UniCSSBackdropFilter?): UniNativeBaseView?

    fun transition(transition: UniCSSTransition?): UniNativeBaseView?

    fun transition(transition: UTSArray<UniCSSTransition>?): UniNativeBaseView?
    fun getTransitionProperty(): UTSArray<Int>?;
    /**
     * Transition properties can be set in two ways. transitionProperty returns a nullable view,
     * while transitionProperties returns Unit. Each form accepts either a single Int or a nullable
     * UTSArray.
     */
    fun transitionProperty(property: Int): UniNativeBaseView?

    fun transitionProperty(properties: UTSArray<Int>?): UniNativeBaseView?
    fun transitionProperties(transitionProperties: Int?)

    fun transitionProperties(transitionProperties: UTSArray<Int>?)

    /**
     * Read counterpart next to getTransitionProperty; both return a nullable UTSArray of Int.
     */
    fun getTransitionProperties(): UTSArray<Int>?;

    /**
     * Delay, duration and timing function each have a single-value setter, an array setter and a
     * nullable array getter, and all of these setters return Unit.
     */
    fun getTransitionDelay(): UTSArray<Number>?

    fun transitionDelay(transitionDelay: Number)

    /**
     * The array form takes a non-null UTSArray, unlike the nullable arrays accepted by
     * transitionProperty.
     */
    fun transitionDelay(transitionDelay: UTSArray<Number>)


    fun getTransitionDuration(): UTSArray<Number>?

    fun transitionDuration(transitionDuration: Number)

    fun transitionDuration(transitionDuration: UTSArray<Number>)

    fun transitionTimingFunction(transitionTimingFunction: UniCSSTransitionTimingFunction)

    fun transitionTimingFunction(transitionTimingFunction: UTSArray<UniCSSTransitionTimingFunction>)
    /**
     * Returns whole UniCSSTransition entries, separate from the per-field getters for property,
     * delay, duration and timing function.
     */
    fun getTransition(): UTSArray<UniCSSTransition>?
    fun getTransitionTimingFunction(): UTSArray<UniCSSTransitionTimingFunction>?
    fun getBoundingClientRect(): DOMRect;
    /**
     * getBoundingClientRect has a non-null DOMRect type, while the content rect may be null.
     */
    fun getContentRect(): DOMRect?;
    /**
     * Nullable, so a view may have no NativeViewHost.
     */
    fun getHostView(): NativeViewHost?;
    fun destroy(): Unit
    /**
     * Exposes an untyped map whose keys and values may both be null.
     */
    fun ext(): Map<Any?, Any?>;
    /**
     * focus and blur take no arguments and return nothing.
     */
    fun focus();
    fun blur()
}
