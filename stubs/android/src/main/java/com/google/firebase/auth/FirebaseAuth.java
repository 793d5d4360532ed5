// Stand-in for Firebase Authentication (a sign-in service, absent here). Users live in this
// process: anonymous sign-in makes a user with a new uid, a provider's credential is linked to
// one user, and signing in with a linked credential gives that user back. Auth state listeners
// are called on the main thread on registration and on every change, as the real ones are.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public final class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static FirebaseAuth instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private final Map<String, FirebaseUser> linked = new HashMap<>();
    /**
     * The signed-in user lives only in this process, so it is null again after a restart; the real
     * client keeps it across launches.
     */
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Every call makes a user with a new uid; the real service gives back the anonymous user
     * already signed in.
     */
    public synchronized Task<AuthResult> signInAnonymously() {
        setCurrentUser(new FirebaseUser(this, UUID.randomUUID().toString().replace("-", ""), null));
        return Tasks.forResult(new AuthResult(currentUser));
    }

    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        FirebaseUser user = linked.get(credential.key());
        if (user == null) {
            user = new FirebaseUser(this, UUID.randomUUID().toString().replace("-", ""), credential.getProvider());
            user.takeIdentity(credential);
            linked.put(credential.key(), user);
        }
        setCurrentUser(user);
        return Tasks.forResult(new AuthResult(user));
    }

    synchronized Task<AuthResult> link(FirebaseUser user, AuthCredential credential) {
        FirebaseUser owner = linked.get(credential.key());
        // A credential held by another user fails with an IllegalStateException here; the real
        // service fails with a FirebaseAuthUserCollisionException.
        if (owner != null && owner != user)
            return Tasks.forException(new IllegalStateException("This credential is already associated with a different user account."));
        linked.put(credential.key(), user);
        user.takeIdentity(credential);
        notifyListeners();
        return Tasks.forResult(new AuthResult(user));
    }

    public synchronized void signOut() {
        setCurrentUser(null);
    }

    /**
     * No mail is sent: any well-formed address succeeds.
     */
    public Task<Void> sendPasswordResetEmail(String email) {
        if (email == null || !EMAIL.matcher(email).matches())
            return Tasks.forException(new IllegalArgumentException("The email address is badly formatted."));
        return Tasks.forResult(null);
    }

    public synchronized void addAuthStateListener(final AuthStateListener listener) {
        listeners.add(listener);
        post(listener);
    }

    public synchronized void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private void setCurrentUser(FirebaseUser user) {
        currentUser = user;
        notifyListeners();
    }

    private void notifyListeners() {
        for (AuthStateListener listener : new ArrayList<>(listeners)) post(listener);
    }

    /** Skips a listener removed before its turn comes. */
    private void post(final AuthStateListener listener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                synchronized (FirebaseAuth.this) {
                    if (!listeners.contains(listener)) return;
                }
                listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }
}
