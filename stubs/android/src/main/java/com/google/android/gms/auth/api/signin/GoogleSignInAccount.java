// Stand-in for Google Play services sign-in (host program: the Play services app, absent here):
// the Google account that the user chose.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public final class GoogleSignInAccount {
    private final String email;
    private final String idToken;
    private final Uri photoUrl;

    GoogleSignInAccount(String email, String idToken, Uri photoUrl) {
        this.email = email;
        this.idToken = idToken;
        this.photoUrl = photoUrl;
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        return idToken;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }
}
