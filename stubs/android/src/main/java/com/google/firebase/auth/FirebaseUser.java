// Stand-in for Firebase Authentication (a sign-in service, absent here): a signed-in user,
// anonymous until a provider's credential is linked to it.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

public final class FirebaseUser {
    private final FirebaseAuth auth;
    private final String uid;
    private String providerId;
    private String email;
    private String photoUrl;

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

    public String getEmail() {
        return email;
    }

    public Uri getPhotoUrl() {
        return photoUrl == null ? null : Uri.parse(photoUrl);
    }

    /** Fails when the credential already belongs to another user, as the real service does. */
    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        return auth.link(this, credential);
    }

    /** The user takes the identity that a linked or signed-in credential carries. */
    void takeIdentity(AuthCredential credential) {
        providerId = credential.getProvider();
        if (credential.email != null) email = credential.email;
        if (credential.photoUrl != null) photoUrl = credential.photoUrl;
    }
}
