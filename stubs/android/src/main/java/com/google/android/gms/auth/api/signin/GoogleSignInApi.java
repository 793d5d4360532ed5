// Stand-in for Google Play services sign-in (host program: the Play services app and the Google
// account app, absent here). getSignInIntent gives the intent that the Google account app would
// answer; its answer carries the chosen account in the EXTRA_* extras below, and an answer
// without an account (cancelled) gives an unsuccessful result.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public final class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_ID_TOKEN = "idToken";
    public static final String EXTRA_PHOTO_URL = "photoUrl";

    /** The accounts that signed in, by id token: what Google's servers know of a token. */
    private static final Map<String, GoogleSignInAccount> ACCOUNTS = new HashMap<>();

    public static synchronized GoogleSignInAccount accountFor(String idToken) {
        return ACCOUNTS.get(idToken);
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_ID_TOKEN) == null)
            return new GoogleSignInResult(null, new Status(Status.CANCELED, "Sign-in cancelled"));
        String photo = data.getStringExtra(EXTRA_PHOTO_URL);
        GoogleSignInAccount account = new GoogleSignInAccount(data.getStringExtra(EXTRA_EMAIL),
                data.getStringExtra(EXTRA_ID_TOKEN), photo == null ? null : Uri.parse(photo));
        synchronized (GoogleSignInApi.class) {
            ACCOUNTS.put(account.getIdToken(), account);
        }
        return new GoogleSignInResult(account, new Status(Status.SUCCESS, null));
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        return new PendingResult<>(new Callable<Status>() {
            @Override
            public Status call() {
                return new Status(Status.SUCCESS, null);
            }
        });
    }
}
