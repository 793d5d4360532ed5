// Stand-in for Google Play services tasks (host program: the Play services app, absent here).
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
