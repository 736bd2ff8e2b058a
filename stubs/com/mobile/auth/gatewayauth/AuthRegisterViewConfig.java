// Stand-in for the carrier phone-number sign-in SDK (com.mobile.auth.gatewayauth, not served): a sign-in service that never signs in.
package com.mobile.auth.gatewayauth;

import android.view.View;

/** A view the app adds to the sign-in page. */
public class AuthRegisterViewConfig {
    public final View view;
    public final int rootViewId;

    private AuthRegisterViewConfig(View view, int rootViewId) { this.view = view; this.rootViewId = rootViewId; }

    public static class Builder {
        private View view;
        private int rootViewId;

        public Builder setView(View view) { this.view = view; return this; }
        public Builder setRootViewId(int id) { this.rootViewId = id; return this; }
        public AuthRegisterViewConfig build() { return new AuthRegisterViewConfig(view, rootViewId); }
    }
}
