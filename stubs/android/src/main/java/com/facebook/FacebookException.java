// Stand-in for the Facebook SDK (a sign-in and sharing service, whose app is absent here).
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
