// Stand-in for the carrier phone-number sign-in SDK (com.mobile.auth.gatewayauth, not served): a sign-in service that never signs in.
package com.mobile.auth.gatewayauth;

import android.content.Context;

/** Hears taps on the sign-in page's controls (code, context, details as JSON). */
public interface AuthUIControlClickListener {
    void onClick(String code, Context context, String jsonString);
}
