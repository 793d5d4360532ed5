// Stand-in for Google Play services (host program: the Play services app, absent here): why a
// GoogleApiClient could not connect. The stand-in client always connects, so none is made.
package com.google.android.gms.common;

public final class ConnectionResult {
    private final String errorMessage;

    public ConnectionResult(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
