/*
 * A NativeNodeBase node for custom content, whose Android view is reached through the
 * NativeViewWrapper in hostHolder rather than built in createNativeView, which does nothing. Style
 * access is filtered: ids 23 to 37, 54 to 67 and 94 read as null and ignore writes, while every
 * other id goes to NativeNodeBase. All background, shadow and border builder methods accept their
 * argument, change nothing and return this. Chained style calls therefore go through without
 * drawing anything on the node itself.
 */
package io.dcloud.uniappxv;

import android.content.Context;
import android.view.View;

import io.dcloud.uniappxv.runtime.UniCSSUnitValue;
import io.dcloud.uniappxv.runtime.UniNativeBaseView;
import io.dcloud.uniappxv.runtime.UniNativeBorderColors;
import io.dcloud.uniappxv.runtime.UniNativeBorderRadiuses;
import io.dcloud.uniappxv.runtime.UniNativeBorderStyles;
import io.dcloud.uniappxv.runtime.UniNativeBoxShadow;
import io.dcloud.uniappxv.runtime.UniNativeCustomView;
import io.dcloud.uniappxv.runtime.UniNativeLinearGradient;

public final class CustomNativeView extends NativeNodeBase implements UniNativeCustomView {
    /**
     * Created with the node and never replaced, so getHostView and getAndroidView always read the
     * same wrapper.
     */
    public final NativeViewWrapper hostHolder = new NativeViewWrapper();

    public CustomNativeView(int id, UniPageImpl2 nodeContext) {
        super(id, nodeContext);
    }

    /**
     * Empty, so this node builds no view of its own at this step.
     */
    public void createNativeView(Context context) {
    }

    public NativeViewHost getHostView() {
        return this.hostHolder;
    }

    public View getAndroidView() {
        // Reads the wrapper's androidView field directly, so the result is whatever that field
        // holds at call time.
        return this.hostHolder.androidView;
    }

    public String getStyleString(int styleName) {
        // The listed ids make up 23 to 37, 54 to 67 and 94, and those give null; e.g. 30 or 62
        // gives null, while 40 falls through to NativeNodeBase.getStyleString.
        return (String)(styleName != 94 && styleName != 37 && styleName != 24 && styleName != 23 && styleName != 26 && styleName != 23 && styleName != 28 && styleName != 30 && styleName != 27 && styleName != 31 && styleName != 25 && styleName != 29 && styleName != 32 && styleName != 61 && styleName != 56 && styleName != 55 && styleName != 60 && styleName != 54 && styleName != 67 && styleName != 63 && styleName != 59 && styleName != 64 && styleName != 57 && styleName != 62 && styleName != 65 && styleName != 58 && styleName != 66 && styleName != 36 && styleName != 33 && styleName != 35 && styleName != 34 ? super.getStyleString(styleName) : null);
    }

    public Object getStyleAny(int styleName) {
        // Same filtered set as getStyleString, with 94 tested first.
        return styleName == 94 ? null : (styleName != 37 && styleName != 24 && styleName != 23 && styleName != 26 && styleName != 23 && styleName != 28 && styleName != 30 && styleName != 27 && styleName != 31 && styleName != 25 && styleName != 29 && styleName != 32 && styleName != 61 && styleName != 56 && styleName != 55 && styleName != 60 && styleName != 54 && styleName != 67 && styleName != 63 && styleName != 59 && styleName != 64 && styleName != 57 && styleName != 62 && styleName != 65 && styleName != 58 && styleName != 66 && styleName != 36 && styleName != 33 && styleName != 35 && styleName != 34 ? super.getStyleAny(styleName) : null);
    }

    public void setStyleAny(int styleName, Object value) {
        // Writes to a filtered id are dropped without error, so a value set for, say, 55 never
        // reaches the superclass and still reads back as null.
        if (styleName != 94 && styleName != 37 && styleName != 24 && styleName != 23 && styleName != 26 && styleName != 23 && styleName != 28 && styleName != 30 && styleName != 27 && styleName != 31 && styleName != 25 && styleName != 29 && styleName != 32 && styleName != 61 && styleName != 56 && styleName != 55 && styleName != 60 && styleName != 54 && styleName != 67 && styleName != 63 && styleName != 59 && styleName != 64 && styleName != 57 && styleName != 62 && styleName != 65 && styleName != 58 && styleName != 66 && styleName != 36 && styleName != 33 && styleName != 35 && styleName != 34) {
            super.setStyleAny(styleName, value);
        }

    }

    /**
     * Like every builder below, ignores its argument and returns this so a call chain can
     * continue.
     */
    public UniNativeBaseView backgroundColor(Integer color) {
        return this;
    }

    public UniNativeBaseView backgroundImage(UniNativeLinearGradient gradient) {
        return this;
    }

    public UniNativeBaseView backgroundClip(int clip) {
        return this;
    }

    public UniNativeBaseView boxShadow(UniNativeBoxShadow shadow) {
        return this;
    }

    /**
     * Both borderWidth overloads and the per-side width setters leave widths unchanged.
     */
    public UniNativeBaseView borderWidth(FloatRect border) {
        return this;
    }

    public UniNativeBaseView borderWidth(float border) {
        return this;
    }

    public UniNativeBaseView borderWidthTop(float border) {
        return this;
    }

    public UniNativeBaseView borderWidthRight(float border) {
        return this;
    }

    public UniNativeBaseView borderWidthBottom(float border) {
        return this;
    }

    public UniNativeBaseView borderWidthLeft(float border) {
        return this;
    }

    /**
     * The int parameter of the color setters is not read.
     */
    public UniNativeBaseView borderColor(int sideId) {
        return this;
    }

    public UniNativeBaseView borderColorTop(int sideId) {
        return this;
    }

    public UniNativeBaseView borderColorRight(int sideId) {
        return this;
    }

    public UniNativeBaseView borderColorBottom(int sideId) {
        return this;
    }

    public UniNativeBaseView borderColorLeft(int sideId) {
        return this;
    }

    public UniNativeBaseView borderColor(UniNativeBorderColors color) {
        return this;
    }

    public UniNativeBaseView borderStyle(int style) {
        return this;
    }

    public UniNativeBaseView borderStyleTop(int style) {
        return this;
    }

    public UniNativeBaseView borderStyleRight(int style) {
        return this;
    }

    public UniNativeBaseView borderStyleBottom(int style) {
        return this;
    }

    public UniNativeBaseView borderStyleLeft(int style) {
        return this;
    }

    public UniNativeBaseView borderStyle(UniNativeBorderStyles style) {
        return this;
    }

    /**
     * The float radius setters ignore both the value and the mode.
     */
    public UniNativeBaseView borderRadiusBottomLeft(float valueUPx, int mode) {
        return this;
    }

    public UniNativeBaseView borderRadiusTopLeft(float valueUPx, int mode) {
        return this;
    }

    public UniNativeBaseView borderRadius(float valueUPx, int mode) {
        return this;
    }

    public UniNativeBaseView borderRadiusBottomRight(float valueUPx, int mode) {
        return this;
    }

    public UniNativeBaseView borderRadiusTopRight(float valueUPx, int mode) {
        return this;
    }

    /**
     * The object-based radius overloads are no-ops too, matching the float forms.
     */
    public UniNativeBaseView borderRadius(UniNativeBorderRadiuses radius) {
        return this;
    }

    public UniNativeBaseView borderRadiusBottomLeft(UniCSSUnitValue radius) {
        return this;
    }

    public UniNativeBaseView borderRadiusTopLeft(UniCSSUnitValue radius) {
        return this;
    }

    public UniNativeBaseView borderRadius(UniCSSUnitValue radius) {
        return this;
    }

    public UniNativeBaseView borderRadiusBottomRight(UniCSSUnitValue radius) {
        return this;
    }

    public UniNativeBaseView borderRadiusTopRight(UniCSSUnitValue radius) {
        return this;
    }
}
