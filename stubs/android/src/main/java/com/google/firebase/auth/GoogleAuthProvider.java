// Stand-in for Firebase Authentication (a sign-in service, absent here).
package com.google.firebase.auth;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;

public final class GoogleAuthProvider {
    public static final String PROVIDER_ID = "google.com";

    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        // E-mail and photo come from GoogleSignInApi's record of this id token, not Firebase's
        // servers.
        GoogleSignInAccount account = idToken == null ? null : GoogleSignInApi.accountFor(idToken);
        return new AuthCredential(PROVIDER_ID, idToken != null ? idToken : accessToken,
                account == null ? null : account.getEmail(),
                account == null || account.getPhotoUrl() == null ? null : account.getPhotoUrl().toString());
    }
}
