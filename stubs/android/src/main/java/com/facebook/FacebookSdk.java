// Stand-in for the Facebook SDK (a sign-in and sharing service, whose app is absent here): the
// stand-ins need no set-up, so initialising does nothing.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }
}
