// Stand-in for Firebase Authentication (a sign-in service, absent here): a provider's proof of
// identity, its provider and token.
package com.google.firebase.auth;

public class AuthCredential {
    private final String provider;
    private final String token;

    AuthCredential(String provider, String token) {
        this.provider = provider;
        this.token = token;
    }

    public String getProvider() {
        return provider;
    }

    String key() {
        return provider + ":" + token;
    }
}
