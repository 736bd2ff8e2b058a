// Stand-in for the carrier phone-number sign-in SDK (com.mobile.auth.gatewayauth, not served): a sign-in service that never signs in.
package com.mobile.auth.gatewayauth;

/** Hears the SDK's answers (a TokenRet as JSON). */
public interface TokenResultListener {
    void onTokenSuccess(String ret);
    void onTokenFailed(String ret);
}
