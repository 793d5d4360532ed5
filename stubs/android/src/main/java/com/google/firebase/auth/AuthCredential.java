// Stand-in for Firebase Authentication (a sign-in service, absent here): a provider's proof of
// identity, its provider and token, and the e-mail and photo that the provider gives with it.
package com.google.firebase.auth;

public class AuthCredential {
    private final String provider;
    private final String token;
    final String email;
    final String photoUrl;

    AuthCredential(String provider, String token, String email, String photoUrl) {
        this.provider = provider;
        this.token = token;
        this.email = email;
        this.photoUrl = photoUrl;
    }

    public String getProvider() {
        return provider;
    }

    String key() {
        return provider + ":" + token;
    }
}
