// Stand-in for the carrier phone-number sign-in SDK (com.mobile.auth.gatewayauth, not served): a sign-in service that never signs in.
package com.mobile.auth.gatewayauth;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import java.util.HashMap;
import java.util.Map;

/** The sign-in page's look: the settings are kept; no page is ever shown. */
public class AuthUIConfig {
    private final Map<String, Object> values;

    private AuthUIConfig(Map<String, Object> values) { this.values = values; }

    public Object get(String name) { return values.get(name); }

    public static class Builder {
        private final Map<String, Object> values = new HashMap<>();

        private Builder put(String name, Object value) { values.put(name, value); return this; }

        public Builder setLightColor(boolean v) { return put("LightColor", v); }
        public Builder setStatusBarHidden(boolean v) { return put("StatusBarHidden", v); }
        public Builder setNavHidden(boolean v) { return put("NavHidden", v); }
        public Builder setNavReturnHidden(boolean v) { return put("NavReturnHidden", v); }
        public Builder setLogoHidden(boolean v) { return put("LogoHidden", v); }
        public Builder setHiddenLoading(boolean v) { return put("HiddenLoading", v); }
        public Builder setLogBtnToastHidden(boolean v) { return put("LogBtnToastHidden", v); }
        public Builder setPrivacyState(boolean v) { return put("PrivacyState", v); }
        public Builder setCheckboxHidden(boolean v) { return put("CheckboxHidden", v); }
        public Builder setPrivacyAlertIsNeedShow(boolean v) { return put("PrivacyAlertIsNeedShow", v); }
        public Builder setPrivacyAlertIsNeedAutoLogin(boolean v) { return put("PrivacyAlertIsNeedAutoLogin", v); }
        public Builder setPrivacyAlertMaskIsNeedShow(boolean v) { return put("PrivacyAlertMaskIsNeedShow", v); }
        public Builder setSwitchAccHidden(boolean v) { return put("SwitchAccHidden", v); }
        public Builder setStatusBarColor(int v) { return put("StatusBarColor", v); }
        public Builder setNavColor(int v) { return put("NavColor", v); }
        public Builder setNavTextColor(int v) { return put("NavTextColor", v); }
        public Builder setNavReturnImgWidth(int v) { return put("NavReturnImgWidth", v); }
        public Builder setNavReturnImgHeight(int v) { return put("NavReturnImgHeight", v); }
        public Builder setWebViewStatusBarColor(int v) { return put("WebViewStatusBarColor", v); }
        public Builder setWebNavColor(int v) { return put("WebNavColor", v); }
        public Builder setWebNavTextColor(int v) { return put("WebNavTextColor", v); }
        public Builder setWebNavTextSizeDp(int v) { return put("WebNavTextSizeDp", v); }
        public Builder setSloganTextColor(int v) { return put("SloganTextColor", v); }
        public Builder setSloganTextSizeDp(int v) { return put("SloganTextSizeDp", v); }
        public Builder setNumberColor(int v) { return put("NumberColor", v); }
        public Builder setNumberSizeDp(int v) { return put("NumberSizeDp", v); }
        public Builder setLogBtnTextColor(int v) { return put("LogBtnTextColor", v); }
        public Builder setLogBtnTextSizeDp(int v) { return put("LogBtnTextSizeDp", v); }
        public Builder setLogBtnWidth(int v) { return put("LogBtnWidth", v); }
        public Builder setLogBtnHeight(int v) { return put("LogBtnHeight", v); }
        public Builder setLogBtnMarginLeftAndRight(int v) { return put("LogBtnMarginLeftAndRight", v); }
        public Builder setLogBtnLayoutGravity(int v) { return put("LogBtnLayoutGravity", v); }
        public Builder setPrivacyOperatorIndex(int v) { return put("PrivacyOperatorIndex", v); }
        public Builder setPrivacyOffsetY_B(int v) { return put("PrivacyOffsetY_B", v); }
        public Builder setPrivacyMargin(int v) { return put("PrivacyMargin", v); }
        public Builder setCheckBoxWidth(int v) { return put("CheckBoxWidth", v); }
        public Builder setCheckBoxHeight(int v) { return put("CheckBoxHeight", v); }
        public Builder setPrivacyTextSizeDp(int v) { return put("PrivacyTextSizeDp", v); }
        public Builder setProtocolGravity(int v) { return put("ProtocolGravity", v); }
        public Builder setProtocolLayoutGravity(int v) { return put("ProtocolLayoutGravity", v); }
        public Builder setScreenOrientation(int v) { return put("ScreenOrientation", v); }
        public Builder setNumFieldOffsetY(int v) { return put("NumFieldOffsetY", v); }
        public Builder setSloganOffsetY(int v) { return put("SloganOffsetY", v); }
        public Builder setLogBtnOffsetY(int v) { return put("LogBtnOffsetY", v); }
        public Builder setSwitchOffsetY(int v) { return put("SwitchOffsetY", v); }
        public Builder setSwitchAccTextColor(int v) { return put("SwitchAccTextColor", v); }
        public Builder setSwitchAccTextSizeDp(int v) { return put("SwitchAccTextSizeDp", v); }
        public Builder setNavText(String v) { return put("NavText", v); }
        public Builder setSloganText(String v) { return put("SloganText", v); }
        public Builder setLogBtnText(String v) { return put("LogBtnText", v); }
        public Builder setPrivacyBefore(String v) { return put("PrivacyBefore", v); }
        public Builder setPrivacyEnd(String v) { return put("PrivacyEnd", v); }
        public Builder setVendorPrivacyPrefix(String v) { return put("VendorPrivacyPrefix", v); }
        public Builder setVendorPrivacySuffix(String v) { return put("VendorPrivacySuffix", v); }
        public Builder setProtocolAction(String v) { return put("ProtocolAction", v); }
        public Builder setPackageName(String v) { return put("PackageName", v); }
        public Builder setSwitchAccText(String v) { return put("SwitchAccText", v); }
        public Builder setNavReturnImgDrawable(Drawable v) { return put("NavReturnImgDrawable", v); }
        public Builder setWebNavReturnImgDrawable(Drawable v) { return put("WebNavReturnImgDrawable", v); }
        public Builder setPageBackgroundDrawable(Drawable v) { return put("PageBackgroundDrawable", v); }
        public Builder setLogBtnBackgroundDrawable(Drawable v) { return put("LogBtnBackgroundDrawable", v); }
        public Builder setUncheckedImgDrawable(Drawable v) { return put("UncheckedImgDrawable", v); }
        public Builder setCheckedImgDrawable(Drawable v) { return put("CheckedImgDrawable", v); }
        public Builder setLogBtnTypeface(Typeface v) { return put("LogBtnTypeface", v); }
        public Builder setSwitchTypeface(Typeface v) { return put("SwitchTypeface", v); }
        public Builder setAppPrivacyColor(int base, int link) { put("AppPrivacyColorBase", base); return put("AppPrivacyColorLink", link); }
        public Builder setPrivacyConectTexts(String[] v) { return put("PrivacyConectTexts", v); }
        public Builder setAppPrivacyOne(String name, String url) { put("AppPrivacyOneName", name); return put("AppPrivacyOneUrl", url); }
        public Builder setAppPrivacyTwo(String name, String url) { put("AppPrivacyTwoName", name); return put("AppPrivacyTwoUrl", url); }

        public AuthUIConfig create() { return new AuthUIConfig(new HashMap<>(values)); }
    }
}
