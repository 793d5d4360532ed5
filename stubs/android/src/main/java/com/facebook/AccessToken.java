// Stand-in for the Facebook SDK (a sign-in and sharing service, whose app is absent here): the
// token that Facebook's app hands back for the signed-in user.
package com.facebook;

public final class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
