/*
 * onClick checks the fields on the device first. Only when all pass does it disable the button and
 * post the name, login and password through NetRequest, with this fragment as the response
 * listener. The Firebase uid is added when a Firebase user is present. The answer arrives in
 * onResponseCompleted or onResponseFailed, and both re-enable the button. On success each returned
 * address is saved to the local table, the App user and connected flag are set, and the activity
 * finishes. The sign-in link instead asks the host activity to swipe to page 0.
 */
package com.zenlanix.talibi.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenlanix.clibandroid.net.NetError;
import com.zenlanix.clibandroid.net.NetMethod;
import com.zenlanix.clibandroid.net.NetRequest;
import com.zenlanix.clibandroid.net.OnNetResponse;
import com.zenlanix.talibi.App;
import com.zenlanix.talibi.R;
import com.zenlanix.talibi.models.Address;
import com.zenlanix.talibi.models.User;

/**
 * The sign-up page: name, e-mail and password go to App.SIGN_UP_URL, and the account that comes
 * back is stored as sign-in stores it.
 */
public class SignUpFragment extends Fragment implements View.OnClickListener, OnNetResponse {

    private static final String LOG_TAG = "SignUpFragment";

    private EditText mName, mEmail, mPassword;
    private View mButton;
    private TextView mError;
    /**
     * Null when the host activity does not implement the interface; its one use checks for that.
     */
    private SignInFragment.OnSwipeRequest mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a host that implements the interface is kept; otherwise the sign-in link does
        // nothing.
        if (context instanceof SignInFragment.OnSwipeRequest) mListener = (SignInFragment.OnSwipeRequest) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sign_up, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mName = (EditText) view.findViewById(R.id.input_name);
        mEmail = (EditText) view.findViewById(R.id.input_email);
        mPassword = (EditText) view.findViewById(R.id.input_password);
        mError = (TextView) view.findViewById(R.id.error);
        mButton = view.findViewById(R.id.btn_signup);
        mButton.setOnClickListener(this);
        view.findViewById(R.id.signin_link).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // This one handler serves both the sign-up button and the sign-in link, told apart by view
        // id.
        if (v.getId() == R.id.signin_link) {
            if (mListener != null) mListener.onSwipe(0);
            return;
        }
        String name = mName.getText().toString().trim();
        String email = mEmail.getText().toString().trim();
        // The password is not trimmed, unlike the name and e-mail, so leading and trailing spaces
        // count toward its length.
        String password = mPassword.getText().toString();
        // Every check runs even after one fails, so each bad field shows its own error in the same
        // tap.
        boolean valid = true;
        if (name.isEmpty()) {
            mName.setError(getString(R.string.field_required));
            valid = false;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mEmail.setError(getString(R.string.email_required));
            valid = false;
        }
        // Four characters is the minimum: "abc" is rejected and "abcd" passes.
        if (password.length() < 4) {
            mPassword.setError(getString(R.string.password_required));
            valid = false;
        }
        if (!valid) return;

        // The button stays disabled until one of the two response callbacks re-enables it, so
        // repeated taps cannot send a second request meanwhile.
        mButton.setEnabled(false);
        mError.setVisibility(View.GONE);
        NetRequest request = new NetRequest(getContext());
        request.setRequestMethod(NetMethod.POST);
        request.setOnNetResponseListener(this);
        request.addParameter("name", name);
        request.addParameter("login", email);
        request.addParameter("password", password);
        // Sent only when a Firebase user is present; otherwise the parameter is left out of the
        // request.
        if (FirebaseAuth.getInstance().getCurrentUser() != null)
            request.addParameter("firebase_id", FirebaseAuth.getInstance().getCurrentUser().getUid());
        request.load(App.getUrl(App.SIGN_UP_URL));
    }

    @Override
    public void onResponseCompleted(JsonObject response, Object tag) {
        mButton.setEnabled(true);
        // Any status other than "ok" shows the server's message, or a generic authentication error
        // when none is sent, and the user stays on the page.
        if (!response.get("status").getAsString().equals("ok")) {
            mError.setText(response.has("message") ? response.get("message").getAsString() : getString(R.string.authentification_error));
            mError.setVisibility(View.VISIBLE);
            return;
        }
        JsonObject userObject = response.get("user").getAsJsonObject();
        // Each returned address goes through Address.save, which updates a row whose id already
        // exists and inserts the rest, before the user is stored.
        JsonArray addresses = userObject.get("addresses").getAsJsonArray();
        for (int i = 0; i < addresses.size(); i++) {
            Address.fromJsonObject(addresses.get(i).getAsJsonObject()).save();
        }
        App.instance().setUser(User.fromJson(userObject));
        App.instance().setConnected(true);
        getActivity().finish();
    }

    @Override
    public void onResponseFailed(NetError netError, String content, Object tag) {
        // Covers failures where no JSON response was handled; the content is only logged
        // indirectly through the error, and the user sees a fixed server-error message.
        App.error(LOG_TAG, netError.toString());
        mButton.setEnabled(true);
        mError.setText(getString(R.string.authentification_server_error));
        mError.setVisibility(View.VISIBLE);
    }
}
