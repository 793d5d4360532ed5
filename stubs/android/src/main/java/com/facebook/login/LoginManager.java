// Stand-in for the Facebook SDK (a sign-in and sharing service, whose app is absent here).
// logInWithReadPermissions starts, from the fragment, the intent that Facebook's app would
// answer; its answer (RESULT_OK with the EXTRA_* extras below: the token and the account's
// e-mail, or anything else for a cancel) reaches the registered callback through
// CallbackManager.onActivityResult.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.katana.ProxyAuth";
    public static final String EXTRA_PERMISSIONS = "scope";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_ERROR = "error";
    public static final int REQUEST_CODE = 0xface;

    private static LoginManager instance;
    /** The e-mail of the account that signed in, by token: what Facebook's servers know of a token. */
    private static final Map<String, String> EMAILS = new HashMap<>();
    private AccessToken currentAccessToken;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) instance = new LoginManager();
        return instance;
    }

    public static synchronized String emailFor(String token) {
        return EMAILS.get(token);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Registry) callbackManager).register(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (data != null && data.getStringExtra(EXTRA_ERROR) != null) {
                    callback.onError(new FacebookException(data.getStringExtra(EXTRA_ERROR)));
                } else if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra(EXTRA_ACCESS_TOKEN) == null) {
                    callback.onCancel();
                } else {
                    currentAccessToken = new AccessToken(data.getStringExtra(EXTRA_ACCESS_TOKEN));
                    synchronized (LoginManager.class) {
                        EMAILS.put(currentAccessToken.getToken(), data.getStringExtra(EXTRA_EMAIL));
                    }
                    callback.onSuccess(new LoginResult(currentAccessToken));
                }
            }
        });
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        fragment.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
        currentAccessToken = null;
    }
}
