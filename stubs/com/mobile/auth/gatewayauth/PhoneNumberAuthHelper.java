// Stand-in for the carrier phone-number sign-in SDK (com.mobile.auth.gatewayauth, not served): a sign-in service that never signs in.
// It answers as a device without a carrier network: the environment check, the pre-login and the token request fail.
package com.mobile.auth.gatewayauth;

import android.content.Context;
import com.mobile.auth.gatewayauth.model.TokenRet;
import java.util.LinkedHashMap;
import java.util.Map;

public class PhoneNumberAuthHelper {
    /** The SDK's code for "the cellular network is not available". */
    public static final String CODE_NO_CARRIER_NETWORK = "600008";
    private static final String MSG_NO_CARRIER_NETWORK = "蜂窝网络未开启或不稳定";
    private static PhoneNumberAuthHelper instance;

    private TokenResultListener listener;
    private String sdkInfo;
    private AuthUIConfig uiConfig;
    private AuthUIControlClickListener clickListener;
    private final Map<String, AuthRegisterViewConfig> registeredViews = new LinkedHashMap<>();

    private PhoneNumberAuthHelper() {}

    public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (instance == null) instance = new PhoneNumberAuthHelper();
        instance.listener = listener;
        return instance;
    }

    public static String getVersion() { return "stand-in"; }

    public void setAuthSDKInfo(String info) { this.sdkInfo = info; }
    public void setAuthListener(TokenResultListener listener) { this.listener = listener; }
    public void setUIClickListener(AuthUIControlClickListener listener) { this.clickListener = listener; }
    public void setAuthUIConfig(AuthUIConfig config) { this.uiConfig = config; }
    public void addAuthRegistViewConfig(String name, AuthRegisterViewConfig config) { registeredViews.put(name, config); }
    public void removeAuthRegisterViewConfig() { registeredViews.clear(); }
    public void removeAuthRegisterXmlConfig() {}
    public void removePrivacyAuthRegisterViewConfig() {}
    public void expandAuthPageCheckedScope(boolean expand) {}
    public void setAuthPageUseDayLight(boolean dayLight) {}
    public void keepAuthPageLandscapeFullSreen(boolean keep) {}
    public void hideLoginLoading() {}
    public void quitLoginPage() {}

    private String noNetwork() { return TokenRet.of(CODE_NO_CARRIER_NETWORK, MSG_NO_CARRIER_NETWORK).toJsonString(); }

    /** No carrier network here: the check fails. */
    public void checkEnvAvailable(int type) {
        if (listener != null) listener.onTokenFailed(noNetwork());
    }

    /** Nothing to pre-fetch without a carrier network. */
    public void accelerateLoginPage(int timeoutMs, PreLoginResultListener callback) {
        if (callback != null) callback.onTokenFailed("", noNetwork());
    }

    /** No sign-in page opens and no token comes without a carrier network. */
    public void getLoginToken(Context context, int timeoutMs) {
        if (listener != null) listener.onTokenFailed(noNetwork());
    }
}
