// Stand-in for Firebase Authentication (a sign-in service, absent here).
package com.google.firebase.auth;

import com.facebook.login.LoginManager;

public final class FacebookAuthProvider {
    public static final String PROVIDER_ID = "facebook.com";

    private FacebookAuthProvider() {
    }

    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential(PROVIDER_ID, accessToken, LoginManager.emailFor(accessToken), null);
    }
}
