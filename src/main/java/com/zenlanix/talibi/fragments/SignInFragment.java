/*
 * Runs the sign-in screen for three kinds of login: email and password, Google, and Facebook. Each
 * one ends in a POST to the account sign-in endpoint. A click sets mProvider and starts a flow.
 * The Google and Facebook flows come back through onActivityResult, store a token in mToken and
 * call linkAccount. A social credential is first linked to the Firebase user captured in
 * onViewCreated; if linking fails, AccountLinkTask signs in with that credential instead. A
 * successful server reply is handled by SignInDataTask, which stores the user and addresses and
 * then either finishes the activity or asks for a missing phone number.
 */
package com.zenlanix.talibi.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.MDButton;
import com.zenlanix.clibandroid.net.NetError;
import com.zenlanix.clibandroid.net.NetMethod;
import com.zenlanix.clibandroid.net.NetRequest;
import com.zenlanix.clibandroid.net.OnNetResponse;
import com.zenlanix.talibi.App;
import com.zenlanix.talibi.R;
import com.zenlanix.talibi.helpers.Utils;
import com.zenlanix.talibi.models.Address;
import com.zenlanix.talibi.models.User;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Arrays;

/**
 * Acts as the failure listener for the auto-managed Google client and the click handler for the
 * five clickable views. It is also the reply listener for the sign-in request; the phone update
 * request uses its own listener.
 */
public class SignInFragment extends Fragment implements GoogleApiClient.OnConnectionFailedListener, View.OnClickListener, OnNetResponse {
    private static final String LOG_TAG = "SignInFragment";

    /**
     * Lets onActivityResult recognise the Google sign-in result; every other request code is
     * forwarded to the Facebook callback manager.
     */
    private static final int GOOGLE_SIGN_IN_REQUEST = 1;

    private GoogleApiClient mGoogleApiClient;

    private EditText emailText;
    private EditText passwordText;
    private Button loginButton;

    private MaterialDialog errorDialog;
    private MaterialDialog progressDialog;
    private OnSwipeRequest mListener;
    private EditText recoverEmailInput;
    private MDButton recoverPasswordPositiveAction;

    private CallbackManager mCallbackManager;
    /**
     * Assigned in linkAccount for Google and Facebook only, then read by linkWithCredential and by
     * AccountLinkTask, so it must be set before either of them runs.
     */
    private AuthCredential mCredentials;

    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;
    /**
     * mToken holds the Google ID token or the Facebook access token. mProvider holds one of the
     * App provider constants and is set before each flow starts, because linkAccount and
     * authOnServer both branch on it.
     */
    private String mToken, mProvider;
    /**
     * Set only from the Google account. authOnServer prefers it over the Firebase photo, while the
     * auth listener uses it only when Firebase has no photo.
     */
    private Uri mPhoto;
    /**
     * Captured from the current Firebase user in onViewCreated and replaced by AccountLinkTask
     * after a credential sign-in. linkWithCredential and authOnServer both dereference it.
     */
    private FirebaseUser mFirebaseUser;
    private MaterialDialog phoneDialog;
    private EditText mPhoneNumber;
    /**
     * First filled by the auth listener from the stored user. SignInDataTask then replaces it with
     * the user parsed from the server reply, and the phone update modifies that object.
     */
    private User mUser;
    private View mPhoneLoader;

    /**
     * Only kept when the host context implements it; the sign-up link calls onSwipe(1) so the host
     * can move to another page.
     */
    public interface OnSwipeRequest
    {
        void onSwipe(int position);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mAuth = FirebaseAuth.getInstance();
        createAuthListener();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if(context instanceof OnSwipeRequest)
        {
            mListener = (OnSwipeRequest) context;
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mListener = null;
    }

    /**
     * Uses page visibility to attach the auth listener when the page is shown and remove it when
     * hidden. The mAuth check skips calls that arrive before onCreate has set it.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible)
    {
        super.setMenuVisibility(menuVisible);
        if(mAuth != null)
        {
            if(menuVisible)
                mAuth.addAuthStateListener(mAuthListener);
            else if(mAuthListener != null)
                mAuth.removeAuthStateListener(mAuthListener);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        mAuth.addAuthStateListener(mAuthListener);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if( mAuthListener != null)
        {
            mAuth.removeAuthStateListener(mAuthListener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_sign_in, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The link labels are wrapped in <u> tags and parsed with Html.fromHtml so they display
        // underlined; any markup characters in the label text would be parsed too.
        TextView signUpLink = (TextView)view.findViewById(R.id.signup_link);
        TextView resetPasswordLink = (TextView)view.findViewById(R.id.reset_password_link);

        String signUpLinkText = signUpLink.getText().toString();
        String resetPasswordLinkText = resetPasswordLink.getText().toString();

        signUpLink.setText(Html.fromHtml("<u>" + signUpLinkText + "</u>"));
        resetPasswordLink.setText(Html.fromHtml("<u>" + resetPasswordLinkText + "</u>"));

        View googleLogin = view.findViewById(R.id.google_login_button);
        View facebookLogin = view.findViewById(R.id.facebook_login_button);

        emailText = (EditText)view.findViewById(R.id.input_email);
        passwordText = (EditText)view.findViewById(R.id.input_password);
        // The keyboard Done action behaves like the login button. It returns true only for
        // IME_ACTION_DONE, so other editor actions keep their default handling.
        passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    Utils.hideKeyboard(v);
                    mProvider = App.LOCAL_PROVIDER;
                    connectDefault();
                    handled = true;
                }
                return handled;
            }
        });
        loginButton = (Button)view.findViewById(R.id.btn_login);

        googleLogin.setOnClickListener(this);
        facebookLogin.setOnClickListener(this);
        signUpLink.setOnClickListener(this);
        resetPasswordLink.setOnClickListener(this);
        loginButton.setOnClickListener(this);

        // Snapshot of the signed-in Firebase user. Later steps read its uid and email and link
        // social credentials to it.
        mFirebaseUser = mAuth.getCurrentUser();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == GOOGLE_SIGN_IN_REQUEST)
        {
            // On success the account goes to authWithGoogle. A failure is only logged, so no
            // dialog appears and the screen stays as it was.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if(result.isSuccess())
            {
                GoogleSignInAccount account = result.getSignInAccount();
                authWithGoogle(account);
            }
            else
            {
                App.error(LOG_TAG, "OnActivityResults >> " + result.getStatus().toString());
            }
        }
        else
        {
            // mCallbackManager is created by buildFacebookLogin on the first Facebook click; it
            // dispatches this result to the callback registered there.
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v)
    {
        final int id = v.getId();

        // The sign-up link is checked before connectivity because it only changes page and needs
        // no network.
        if(id == R.id.signup_link)
        {
            mListener.onSwipe(1);
        }
        else
        {
            // Every other action needs an active network. Without one, a single error dialog is
            // shown and no flow starts.
            if(App.instance().isNetworkActive())
            {
                if (id == R.id.btn_login)
                {
                    mProvider = App.LOCAL_PROVIDER;
                    connectDefault();
                }
                else if (id == R.id.google_login_button)
                {
                    mProvider = App.GOOGLE_PROVIDER;
                    connectGoogle();
                }
                else if (id == R.id.facebook_login_button)
                {
                    mProvider = App.FACEBOOK_PROVIDER;
                    connectFacebook();
                }
                else if (id == R.id.reset_password_link)
                {
                    showResetDialog();
                }
            }
            else
            {
                showErrorDialog(getString(R.string.network_error));
            }
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult)
    {
        App.error(LOG_TAG, "Connection fail >> " + connectionResult.getErrorMessage());
    }

    /**
     * Builds the listener once, in onCreate. For each non-anonymous signed-in state it copies the
     * Firebase uid into the stored user. For the photo it uses the Firebase photo first and mPhoto
     * second. The result is kept in mUser; setUser is not called here.
     */
    private void createAuthListener()
    {
        mAuthListener = new FirebaseAuth.AuthStateListener()
        {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth)
            {
                FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();
                if(firebaseUser != null && !firebaseUser.isAnonymous())
                {
                    App.debug(LOG_TAG, "onAuthStateChanged >> Signed In:" + firebaseUser.getUid());
                    User user = App.instance().getStoredUser();
                    user.setFirebaseId(firebaseUser.getUid());
                    Uri uri = firebaseUser.getPhotoUrl();
                    if(uri != null) {
                        user.setPhoto(uri.toString());
                    } else if(mPhoto != null) {
                        user.setPhoto(mPhoto.toString());
                    }

                    mUser = user;
                }
            }
        };
    }

    private void buildGoogleApi()
    {
        // Requesting an ID token with the web client id is what makes account.getIdToken() return
        // a token that GoogleAuthProvider can turn into a Firebase credential.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        // enableAutoManage ties the client's connection to the activity's lifecycle and routes
        // unresolved connection failures to onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .enableAutoManage(getActivity(), this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }
    private void buildFacebookLogin()
    {
        // Called only while mCallbackManager is null, so the callback is registered once. A
        // successful login hands its access token to authWithFacebook; cancel and error only show
        // a toast.
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>()
        {
            @Override
            public void onSuccess(LoginResult loginResult)
            {
                authWithFacebook(loginResult.getAccessToken());
            }

            @Override
            public void onCancel()
            {
                App.debug(LOG_TAG, "Login cancel");
                Toast.makeText(getActivity(), "Login Cancel", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(FacebookException exception)
            {
                Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * For invalid input, validate has already set the field errors and the button stays usable.
     * For valid input, the button is disabled while the request runs; a failed server reply
     * re-enables it.
     */
    public void connectDefault() {
        if (!validate())
        {
            loginButton.setEnabled(true);
        } else {
            showProgressDialog(null);
            loginButton.setEnabled(false);
            authWithCredentials();
        }
    }

    /**
     * The Google client is built on the first Google click and reused afterwards. The sign-in
     * activity's result returns to onActivityResult with GOOGLE_SIGN_IN_REQUEST.
     */
    private void connectGoogle() {
        if (mGoogleApiClient == null) {
            buildGoogleApi();
        }

        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, GOOGLE_SIGN_IN_REQUEST);
    }

    private void connectFacebook()
    {
        if(mCallbackManager == null)
        {
            buildFacebookLogin();
        }

        // Asks Facebook for the public profile and email; the outcome reaches the registered
        // callback through onActivityResult.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile" ,"email"));
    }

    /**
     * The email and password flow also goes through linkAccount. Because mProvider is the local
     * provider, it falls to the default branch and calls authOnServer directly.
     */
    private void authWithCredentials()
    {
        linkAccount();
    }
    /**
     * The photo and token are stored in fields because linkAccount, authOnServer and the async
     * steps between them read them later.
     */
    private void authWithGoogle(GoogleSignInAccount account)
    {
        showProgressDialog(null);
        mPhoto = account.getPhotoUrl();
        mToken = account.getIdToken();

        linkAccount();
    }

    private void authWithFacebook(AccessToken accessToken)
    {
        showProgressDialog(null);
        mToken = accessToken.getToken();

        linkAccount();
    }

    /**
     * Google and Facebook tokens become Firebase credentials (Google with a null access token) and
     * are linked first. Any other provider value skips Firebase and goes straight to the server
     * request.
     */
    private void linkAccount()
    {
        switch (mProvider)
        {
            case App.GOOGLE_PROVIDER:
                mCredentials = GoogleAuthProvider.getCredential(mToken, null);
                linkWithCredential();
                break;
            case App.FACEBOOK_PROVIDER:
                mCredentials = FacebookAuthProvider.getCredential(mToken);
                linkWithCredential();
                break;
            default:
                authOnServer();
                break;
        }
    }

    /**
     * Tries to attach the social credential to the captured Firebase user. The completion callback
     * either continues to authOnServer or hands over to AccountLinkTask.
     */
    private void linkWithCredential()
    {
        mFirebaseUser.linkWithCredential(mCredentials).addOnCompleteListener(new OnCompleteListener<AuthResult>()
        {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task)
            {
                App.debug(LOG_TAG, "LinkWithCredential >> OnComplete:" + task.isSuccessful());
                if(!task.isSuccessful())
                {
                    // Linking failed: fall back to signing in with the credential
                    new AccountLinkTask().execute();
                }
                else
                {
                    App.debug(LOG_TAG, "LinkWithCredential >> Account linked successfully");
                    authOnServer();
                }
            }
        });
    }

    /**
     * Sends a POST whose reply comes back to this fragment's onResponseCompleted or
     * onResponseFailed. Social logins send social=yes, the provider, the token as social_id and
     * the Firebase email as login. Local logins send the typed email. Both send firebase_id and
     * the password field.
     */
    private void authOnServer()
    {
        NetRequest netRequest = new NetRequest(getContext());
        netRequest.setRequestMethod(NetMethod.POST);
        netRequest.setOnNetResponseListener(this);
        if(!mProvider.equals(App.LOCAL_PROVIDER))
        {
            netRequest.addParameter("social", "yes");
            netRequest.addParameter("provider", mProvider);
            netRequest.addParameter("social_id", mToken);
            netRequest.addParameter("login", mFirebaseUser.getEmail());

            // The photo is mPhoto if set, otherwise the Firebase user's photo, otherwise an empty
            // string. For a Facebook login mPhoto is null because only the Google flow sets it, so
            // the Firebase photo is sent, or an empty string if there is none.
            String photo = null;
            if(mPhoto != null)
                photo = mPhoto.toString();
            else if(mFirebaseUser.getPhotoUrl() != null)
                photo = mFirebaseUser.getPhotoUrl().toString();

            if(photo == null)
                photo = "";

            netRequest.addParameter("photo", photo);
        }
        else
        {
            netRequest.addParameter("login", emailText.getText().toString());
        }

        netRequest.addParameter("firebase_id", mFirebaseUser.getUid());
        netRequest.addParameter("password", passwordText.getText().toString());

        netRequest.load(App.getUrl("http://service.example/api/android/v2/account/signin/"));
    }

    /**
     * A status of "ok" moves parsing to SignInDataTask. Any other status re-enables the button,
     * hides progress and shows the credentials error.
     */
    @Override
    public void onResponseCompleted(JsonObject response, Object tag)
    {
        App.debug(LOG_TAG, "Login response >> " + response.toString());
        if(response.get("status").getAsString().equals("ok"))
        {
            new SignInDataTask().execute(response);
        }
        else
        {
            loginButton.setEnabled(true);
            hideProgressDialog();
            showErrorDialog(getString(R.string.authentification_credentials_error));
        }
    }

    /**
     * Parses the reply's "user" object off the main thread. It saves each address, stores the user
     * and sets the connected flag, then reports whether the phone prompt is needed.
     */
    private class SignInDataTask extends AsyncTask<JsonObject, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(JsonObject... params)
        {
            JsonObject userObject = params[0].get("user").getAsJsonObject();

            mUser = User.fromJson(userObject);
            JsonArray entries = userObject.get("addresses").getAsJsonArray();

            for(int i = 0; i < entries.size(); i++)
            {
                Address address = Address.fromJsonObject(entries.get(i).getAsJsonObject());
                address.save();
            }

            App.instance().setUser(mUser);
            App.instance().setConnected(true);

            // True when phone_number is JSON null, an empty string or the literal "false". For
            // example, {"phone_number":"false"} leads to the phone dialog, while any other
            // non-empty string finishes the activity.
            return userObject.get("phone_number").isJsonNull()
                    || userObject.get("phone_number").getAsString().isEmpty()
                    || userObject.get("phone_number").getAsString().equals("false");

        }

        /**
         * Runs on the main thread. Both branches hide progress: one shows the phone dialog, the
         * other finishes the host activity, which ends sign-in.
         */
        @Override
        protected void onPostExecute(Boolean isShowPhoneDialog)
        {
            super.onPostExecute(isShowPhoneDialog);
            if(isShowPhoneDialog)
            {
                hideProgressDialog();
                showPhoneDialog();
            }
            else
            {
                hideProgressDialog();
                getActivity().finish();
            }
        }
    }

    private void showPhoneDialog()
    {
        if(phoneDialog == null)
        {
            createPhoneDialog();
        }

        phoneDialog.show();
    }

    /**
     * Built once and reused. Because it is non-cancelable and has autoDismiss off, it closes only
     * through these callbacks. Ignore closes the dialogs and finishes without a phone number. OK
     * rejects empty input with a field error; otherwise it disables both buttons until the update
     * reply arrives.
     */
    private void createPhoneDialog()
    {
        phoneDialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.no_phone_set)
                .autoDismiss(false)
                .canceledOnTouchOutside(false)
                .cancelable(false)
                .customView(R.layout.dialog_phone, true)
                .negativeText(R.string.ignore)
                .positiveText(R.string.ok)
                .onNegative(new MaterialDialog.SingleButtonCallback()
                {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                    {
                        dialog.dismiss();
                        hideErrorDialog();
                        hideProgressDialog();
                        getActivity().finish();
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback()
                {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                    {
                        String text = mPhoneNumber.getText().toString();
                        if(text.isEmpty())
                        {
                            mPhoneNumber.setError(getString(R.string.phone_required));
                        }
                        else
                        {
                            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                            dialog.getActionButton(DialogAction.NEGATIVE).setEnabled(false);
                            updatePhoneNumber(text);
                        }
                    }
                })
                .build();

        // Reads the custom view's input and loader once, here; the button callbacks and the update
        // listener use these fields.
        View view = phoneDialog.getCustomView();
        if(view != null)
        {
            mPhoneNumber = (EditText) view.findViewById(R.id.phone_number);
            mPhoneLoader = view.findViewById(R.id.phone_loader);
        }
    }

    /**
     * No request method is set here, unlike in authOnServer. On "ok" the number from the reply is
     * copied into mUser, the user is stored, the dialogs close and the activity finishes. Any
     * other status, or a transport failure, re-enables both buttons and shows an error on the
     * field, so the user can retry or ignore.
     */
    private void updatePhoneNumber(String text)
    {
        NetRequest netRequest = new NetRequest(getActivity());
        netRequest.setOnNetResponseListener(new OnNetResponse() {
            @Override
            public void onResponseCompleted(JsonObject response, Object tag) {
                App.debug(LOG_TAG, "UpdatePhone >> " + response.toString());
                if(response.get("status").getAsString().equals("ok")) {
                    mUser.setPhoneNumber(response.get("user").getAsJsonObject().get("phone_number").getAsString());
                    App.instance().setUser(mUser);
                    phoneDialog.dismiss();
                    hideErrorDialog();
                    hideProgressDialog();
                    getActivity().finish();
                }
                else {
                    mPhoneLoader.setVisibility(View.GONE);
                    phoneDialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                    phoneDialog.getActionButton(DialogAction.NEGATIVE).setEnabled(true);
                    mPhoneNumber.setError(getString(R.string.phone_update_error));
                }
            }

            @Override
            public void onResponseFailed(NetError error, String responseText, Object tag) {
                App.error(LOG_TAG, "UpdatePhone >> " + error.toString() + " | " + responseText);
                mPhoneLoader.setVisibility(View.GONE);
                phoneDialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                phoneDialog.getActionButton(DialogAction.NEGATIVE).setEnabled(true);
                mPhoneNumber.setError(getString(R.string.phone_update_error));
            }
        });

        // Uri.encode escapes characters that would break the query string; for example "+12 34" is
        // sent as "%2B12%2034".
        netRequest.load(App.getUrl("http://service.example/api/android/v2/account/update?id="
        + App.instance().getStoredUser().getId() +"&phone_number=" + Uri.encode(text)));
    }

    /**
     * A transport failure gets the same handling as a non-ok status, but with the server-error
     * message instead of the credentials message.
     */
    @Override
    public void onResponseFailed(NetError error, String responseText, Object tag)
    {
        App.error(LOG_TAG, "Login response >> " + error.toString() + " >> " + responseText);
        hideProgressDialog();
        showErrorDialog(getString(R.string.authentification_server_error));
        loginButton.setEnabled(true);
    }

    /**
     * Runs after linking fails. Tasks.await blocks, and Play services rejects it on the main
     * thread, so the sign-in happens in doInBackground. Success replaces mFirebaseUser, so
     * authOnServer sends the signed-in user's uid and email. Any exception yields false.
     */
    private class AccountLinkTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean signedIn = false;
            try
            {
                mFirebaseUser = Tasks.await(mAuth.signInWithCredential(mCredentials)).getUser();
                signedIn = true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return signedIn;
        }

        @Override
        protected void onPostExecute(Boolean signedIn)
        {
            super.onPostExecute(signedIn);
            // The Google failure message is shown whether the credential came from Google or
            // Facebook.
            if(!signedIn)
            {
                App.error(LOG_TAG, "LinkWithCredential >> Fail to link");
                hideProgressDialog();
                showErrorDialog(getString(R.string.google_auth_fail));
            }
            else
            {
                App.debug(LOG_TAG, "Account linked successfully");
                authOnServer();
            }
        }
    }

    /**
     * Checks both fields every time so both errors can show at once, and clears the error on a
     * valid field. The email only has to be non-empty. The password needs at least four
     * characters: "abc" fails and "abcd" passes, and the isEmpty test is already covered by the
     * length test.
     */
    public boolean validate()
    {
        boolean valid = true;

        String email = emailText.getText().toString();
        String password = passwordText.getText().toString();

        if (email.isEmpty())
        {
            emailText.setError(getString(R.string.email_required));
            valid = false;
        }
        else
        {
            emailText.setError(null);
        }

        if (password.isEmpty() || password.length() < 4)
        {
            passwordText.setError(getString(R.string.password_required));
            valid = false;
        }
        else
        {
            passwordText.setError(null);
        }

        return valid;
    }

    /**
     * Built once. Its content text is replaced on each showErrorDialog call, and because
     * autoDismiss is off the OK button must hide it explicitly.
     */
    private void createErrorDialog()
    {
        errorDialog = new MaterialDialog.Builder(getActivity())
                .cancelable(false)
                .autoDismiss(false)
                .canceledOnTouchOutside(false)
                .title(getString(R.string.authentification_error))
                .content(getString(R.string.conection_error))
                .positiveText(getString(R.string.ok))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        hideErrorDialog();
                    }
                })
                .build();
    }

    private void showErrorDialog(String message)
    {
        if(errorDialog == null)
        {
            createErrorDialog();
        }

        errorDialog.setContent(message);
        errorDialog.show();
    }

    private void hideErrorDialog()
    {
        if(errorDialog != null && errorDialog.isShowing())
        {
            errorDialog.dismiss();
        }
    }

    private void createProgressDialog()
    {
        progressDialog = new MaterialDialog.Builder(getActivity())
                .autoDismiss(false)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .content(getString(R.string.authenticating))
                .progress(true, 0)
                .build();
    }

    /**
     * Null content falls back to the authenticating text. The dialog is shown only if it is not
     * already up, so repeated calls just update the text. Orientation is locked to the current one
     * until hideProgressDialog unlocks it.
     */
    private void showProgressDialog(String content)
    {
        if(progressDialog == null)
        {
            createProgressDialog();
        }

        progressDialog.setContent(content != null ? content : getString(R.string.authenticating));

        if(!progressDialog.isShowing())
        {
            progressDialog.show();
        }

        Utils.lockOrientation(getActivity(), Utils.getCurrentOrientation(getActivity()));
    }

    /**
     * Orientation is unlocked even when the dialog was not showing.
     */
    private void hideProgressDialog()
    {
        if(progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }

        Utils.unlockOrientation(getActivity());
    }
    /**
     * Builds a new dialog on every tap. The recovery button is enabled only while the input has
     * non-blank text. On click the email must also match Patterns.EMAIL_ADDRESS; otherwise the
     * field error is shown and the dialog stays open.
     */
    private void showResetDialog() {
        MaterialDialog dialog = new MaterialDialog.Builder(getContext())
                .autoDismiss(false)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .title(R.string.reseting_password)
                .customView(R.layout.dialog_reset_password, true)
                .positiveText(R.string.recovery)
                .negativeText(android.R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        String email = recoverEmailInput.getText().toString();
                        if(email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                            recoverEmailInput.setError(getString(R.string.email_required));
                        } else {
                            recoverEmailInput.setError(null);
                            dialog.dismiss();
                            sendRecoveryEmail(email);
                        }
                    }
                })
                .build();

        // These fields are overwritten on each opening so the watcher and the positive callback
        // reach the current dialog's button and input.
        recoverPasswordPositiveAction = dialog.getActionButton(DialogAction.POSITIVE);
        recoverEmailInput = (EditText) dialog.getCustomView().findViewById(R.id.email);
        recoverEmailInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Trimming keeps the button disabled for whitespace-only input: "   " trims to
                // length 0.
                recoverPasswordPositiveAction.setEnabled(s.toString().trim().length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

        dialog.show();
        // The input starts empty, so the button starts disabled until the watcher sees text.
        recoverPasswordPositiveAction.setEnabled(false);
    }

    /**
     * Shows the sending text while Firebase sends the reset email. Its completion callback hides
     * progress and only logs on success; on failure it logs the exception message and shows the
     * recovery error dialog.
     */
    private void sendRecoveryEmail(String emailAddress) {
        showProgressDialog(getString(R.string.sending_recovery_email));
        mAuth.sendPasswordResetEmail(emailAddress).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                hideProgressDialog();
                if(task.isSuccessful()) {
                    App.debug(LOG_TAG, "SendPasswordResetEmail >> Recovery email sent");
                } else {
                    App.error(LOG_TAG, "SendPasswordResetEmail >> " + task.getException().getMessage());
                    showErrorDialog(getString(R.string.recovery_email_fail));
                }
            }
        });
    }
}
