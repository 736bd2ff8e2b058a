// Stand-in for the carrier phone-number sign-in SDK (com.mobile.auth.gatewayauth, not served): a sign-in service that never signs in.
package com.mobile.auth.gatewayauth;

/** Hears the answer to accelerateLoginPage. */
public interface PreLoginResultListener {
    void onTokenSuccess(String vendor);
    void onTokenFailed(String vendor, String ret);
}
