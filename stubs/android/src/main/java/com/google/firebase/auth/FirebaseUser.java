// Stand-in for Firebase Authentication (a sign-in service, absent here): a signed-in user,
// anonymous until a provider's credential is linked to it.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

public final class FirebaseUser {
    private final FirebaseAuth auth;
    private final String uid;
    private String providerId;

    FirebaseUser(FirebaseAuth auth, String uid, String providerId) {
        this.auth = auth;
        this.uid = uid;
        this.providerId = providerId;
    }

    public String getUid() {
        return uid;
    }

    public boolean isAnonymous() {
        return providerId == null;
    }

    /** The providers give no e-mail address to these stand-ins. */
    public String getEmail() {
        return null;
    }

    public Uri getPhotoUrl() {
        return null;
    }

    /** Fails when the credential already belongs to another user, as the real service does. */
    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        return auth.link(this, credential);
    }

    void setProviderId(String providerId) {
        this.providerId = providerId;
    }
}
