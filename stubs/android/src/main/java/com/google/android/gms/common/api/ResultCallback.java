// Stand-in for Google Play services (host program: the Play services app, absent here).
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
