/*
 * Lets the user create or edit an address by picking a place from autocomplete suggestions, then
 * looks up its coordinates and stores it. An existing Address may arrive through the intent, and
 * it prefills the fields. Choosing a suggestion, or pressing Done while suggestions are showing,
 * stores a place id in mPlaceId. The save button uses that id to look up the place through the
 * Places GeoDataApi. The result callback fills mAddress and calls saveOnServer, which ends in a
 * local save and RESULT_OK, or in an error dialog whose retry repeats the lookup with the same id.
 */
package com.zenlanix.talibi.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.zenlanix.clibandroid.net.NetError;
import com.zenlanix.clibandroid.net.NetMethod;
import com.zenlanix.clibandroid.net.NetRequest;
import com.zenlanix.clibandroid.net.OnNetResponse;
import com.zenlanix.talibi.App;
import com.zenlanix.talibi.R;
import com.zenlanix.talibi.adapters.PlaceAutoCompleteAdapter;
import com.zenlanix.talibi.helpers.AutoCompleteLoading;
import com.zenlanix.talibi.helpers.Utils;
import com.zenlanix.talibi.models.Address;
import com.zenlanix.talibi.models.GooglePlaceAddress;
import com.zenlanix.talibi.models.Position;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.gson.JsonObject;

/**
 * Acts as its own listener for Play services connection failures, suggestion clicks, the save
 * button and network responses, so all of these callbacks share the fields below.
 */
public class SelectAddressActivity extends AppCompatActivity
        implements GoogleApiClient.OnConnectionFailedListener,
        AdapterView.OnItemClickListener,
        View.OnClickListener,
        OnNetResponse {

    /**
     * Intent extra key for an Address to edit; when it is absent the screen builds a new address.
     */
    public static final String EXTRA_ADDRESS = "address_extra";

    private static final String LOG_TAG = "SelectAddressActivity";

    private GoogleApiClient mGoogleApiClient;

    private AutoCompleteLoading mAutocompleteView;

    private EditText mAddressLabel;

    private PlaceAutoCompleteAdapter mAdapter;

    private MaterialDialog progressDialog;

    private MaterialDialog errorDialog;

    /**
     * Id of the chosen suggestion. It stays null until a suggestion is clicked or Done picks the
     * first one, and it decides what the save button does. Retry reuses it.
     */
    private String mPlaceId;

    /**
     * The address being edited or built. It comes from the intent, or the place callback creates
     * it with type "other" when none was passed.
     */
    private Address mAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_address);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (getIntent().hasExtra(SelectAddressActivity.EXTRA_ADDRESS)) {
            mAddress = getIntent().getParcelableExtra(SelectAddressActivity.EXTRA_ADDRESS);
        }

        // Edit mode shows the existing description as the subtitle; new mode shows generic titles.
        if (mAddress != null) {
            toolbar.setTitle(getString(R.string.edit_address));
            toolbar.setSubtitle(mAddress.getDescription());
        } else {
            toolbar.setTitle(getString(R.string.other_addresses));
            toolbar.setSubtitle(getString(R.string.new_address));
        }

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // enableAutoManage ties connecting and disconnecting to this activity's lifecycle, so the
        // lookups below need no manual connect call.
        buildGoogleClientApi();

        FloatingActionButton saveAddressButton = (FloatingActionButton) findViewById(R.id.save_address_button);
        mAddressLabel = (EditText) findViewById(R.id.address_label);
        mAutocompleteView = (AutoCompleteLoading) findViewById(R.id.autocompleteView);
        setUpAutoCompleteView();
        saveAddressButton.setOnClickListener(this);

        // Runs last because it writes into the views found just above.
        setUpDefault();
    }

    /**
     * Only RESULT_OK attaches mAddress, under the key "extra_address"; any other code finishes
     * with no data.
     */
    private void finishWithResult(int result) {
        if (result == RESULT_OK) {
            Intent intent = new Intent();
            intent.putExtra("extra_address", mAddress);
            setResult(result, intent);
        } else {
            setResult(result);
        }

        finish();
    }

    /**
     * Prefills the label from the description, and the search field from the title unless the
     * title is null or equals the "address not defined" placeholder text. An address of type
     * "main" keeps its label locked, and every other type can edit it.
     */
    private void setUpDefault() {
        if (mAddress != null) {
            App.debug(LOG_TAG, " Address >> "+mAddress.toString());
            mAddressLabel.setText(mAddress.getDescription());
            if (mAddress.getTitle() != null && !mAddress.getTitle().equals(getString(R.string.address_not_defined)))
                mAutocompleteView.setText(mAddress.getTitle());

            if (mAddress.getType().equals("main")) {
                mAddressLabel.setEnabled(false);
            } else {
                mAddressLabel.setEnabled(true);
            }
        }
    }

    /**
     * Indeterminate spinner that back presses and outside taps cannot close, so only
     * hideProgressDialog removes it.
     */
    private void createProgressDialog() {
        progressDialog = new MaterialDialog.Builder(this)
                .autoDismiss(false)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .content(R.string.locating_address)
                .progress(true, 0)
                .build();
    }

    /**
     * Built on first use, then reused for every lookup and retry.
     */
    private void showProgressDialog() {
        if (progressDialog == null)
            createProgressDialog();

        progressDialog.show();
    }

    /**
     * Does nothing if the dialog was never built or is already hidden, so failure paths can call
     * it unconditionally.
     */
    private void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Shown after a failed lookup or save. Retry runs the whole place lookup again with the same
     * mPlaceId, and cancel leaves with RESULT_CANCELED.
     */
    private void createErrorDialog() {
        errorDialog = new MaterialDialog.Builder(this)
                .autoDismiss(false)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .title(R.string.locating_error)
                .content(R.string.locating_address_error)
                .positiveText(R.string.retry)
                .negativeText(R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();

                        showProgressDialog();

                        PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi
                                .getPlaceById(mGoogleApiClient, mPlaceId);
                        placeResult.setResultCallback(mUpdatePlaceDetailsCallback);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        finishWithResult(RESULT_CANCELED);
                    }
                })
                .build();

    }

    /**
     * Built once and reused on later failures.
     */
    private void showError() {
        if (errorDialog == null) createErrorDialog();
        errorDialog.show();
    }

    /**
     * Wires the search field to its loader view, to item clicks and to the Done key, then attaches
     * the suggestions adapter.
     */
    private void setUpAutoCompleteView() {
        mAutocompleteView.setLoadingIndicator(
                ((ProgressBar) findViewById(R.id.autocomplete_loader)));
        mAutocompleteView.setOnItemClickListener(this);
        mAutocompleteView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mAutocompleteView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done hides the keyboard and, if suggestions exist, takes the first one as the
                // choice, copying its id and title. With no suggestions, Done is still consumed
                // and mPlaceId keeps its previous value.
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Utils.hideKeyboard(v);
                    if (mAdapter.getCount() > 0) {
                        GooglePlaceAddress item = mAdapter.getItem(0);
                        if (item != null) {
                            mPlaceId = item.getId();
                            mAutocompleteView.setText(item.getTitle());
                            mAutocompleteView.dismissDropDown();
                        }
                    }
                    handled = true;
                }
                return handled;
            }
        });
        mAdapter = new PlaceAutoCompleteAdapter(this);
        mAutocompleteView.setAdapter(mAdapter);
    }

    private void buildGoogleClientApi() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, 0, this)
                .addApi(Places.GEO_DATA_API)
                .build();
    }

    /**
     * Only the place id is kept here; the coordinates are fetched later, when save is pressed.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        GooglePlaceAddress item = mAdapter.getItem(position);
        if (item != null) {
            mPlaceId = item.getId();
        } else {
            App.error(LOG_TAG, "Selected item has no place");
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.save_address_button) {
            // Example: editing an address whose longitude is 2.35 with no new suggestion picked
            // finishes as canceled, so nothing is looked up or saved. A longitude of 0, or no
            // position, falls through and requires a chosen place.
            if (mAddress != null &&
                    mAddress.getPosition() != null &&
                    mAddress.getPosition().getLongitude() != 0 &&
                    mPlaceId == null) {
                finishWithResult(RESULT_CANCELED);
                return;
            }
            // The lookup is asynchronous; mUpdatePlaceDetailsCallback continues the save once it
            // returns.
            if (mPlaceId != null) {
                showProgressDialog();

                PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi
                        .getPlaceById(mGoogleApiClient, mPlaceId);
                placeResult.setResultCallback(mUpdatePlaceDetailsCallback);
            } else{
                // No place chosen and nothing to keep: an info dialog is shown and the activity
                // stays open.
                new MaterialDialog.Builder(this)
                        .autoDismiss(false)
                        .canceledOnTouchOutside(false)
                        .cancelable(false)
                        .title(R.string.info)
                        .content(R.string.no_address_to_save)
                        .positiveText(R.string.ok)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        }
    }

    /**
     * On a failed status it releases the buffer and offers retry. On success it uses the first
     * place, fills mAddress and starts the save. An empty buffer makes get(0) throw, which reaches
     * the catch and shows the same error dialog. The finally block releases the buffer on the
     * success path.
     */
    private ResultCallback<PlaceBuffer> mUpdatePlaceDetailsCallback
            = new ResultCallback<PlaceBuffer>() {
        @Override
        public void onResult(@NonNull PlaceBuffer places) {
            if (!places.getStatus().isSuccess()) {
                App.error(LOG_TAG, "Place query did not complete. Error: " +
                        places.getStatus().toString());
                places.release();
                hideProgressDialog();
                showError();
            } else {
                try {
                    App.debug(LOG_TAG, "Places size for "+mPlaceId+" >> "+places.getCount());
                    final Place place = places.get(0);
                    App.debug(LOG_TAG, "Place details received: " + place.getLatLng());

                    if (mAddress == null) {
                        mAddress = new Address();
                        mAddress.setType("other");
                    }

                    // The title comes from the place name. The description is the label text
                    // passed through Utils.ucWords, and the position is the place's latitude and
                    // longitude.
                    mAddress.setUserId(App.instance().getStoredUser().getId());
                    mAddress.setTitle(place.getName().toString());
                    mAddress.setDescription(Utils.ucWords(mAddressLabel.getText().toString()));
                    mAddress.setPosition(new Position(place.getLatLng().latitude, place.getLatLng().longitude));

                    // Save address
                    saveOnServer();

                } catch (Exception e) {
                    // Any exception while filling the address or starting the save clears the
                    // spinner and offers retry.
                    hideProgressDialog();
                    e.printStackTrace();
                    showError();
                } finally {
                    places.release();
                }
            }
        }
    };

    /**
     * Save address on server
     *
     * */
    private void saveOnServer() {
        // Without a connection the address is stored through fireBaseSave and the activity
        // finishes with RESULT_OK at once, without a server id. Otherwise the fields are POSTed,
        // with the position sent as its simple string form. The reply arrives in
        // onResponseCompleted or onResponseFailed.
        if (!App.instance().isConnected()) {
            App.debug(LOG_TAG, "SaveOnServer >> User not connected");
            mAddress.fireBaseSave();
            hideProgressDialog();
            finishWithResult(RESULT_OK);
        } else {
            final NetRequest netRequest = new NetRequest(this);
            netRequest.setOnNetResponseListener(this);
            netRequest.setRequestMethod(NetMethod.POST);
            netRequest.addParameter("id", mAddress.getId());
            netRequest.addParameter("title", mAddress.getTitle());
            netRequest.addParameter("description", mAddress.getDescription());
            netRequest.addParameter("type", mAddress.getType());
            netRequest.addParameter("position", mAddress.getPosition().toSimpleString());
            netRequest.load(App.getUrl("http://backend.example/api/android/v2/address/create?user_id="
                    + App.instance().getStoredUser().getId()));
        }
    }

    @Override
    public void onResponseCompleted(JsonObject response, Object tag) {
        App.debug(LOG_TAG, "SaveOnServer >> Server Response >> " + response.toString());
        // Only the status "ok" counts as success. The server's address id is copied into mAddress
        // before the local save, so the returned address carries it. Any other status shows the
        // retry dialog, and retry redoes both the lookup and the POST.
        if (response.get("status").getAsString().equals("ok")) {
            JsonObject address = response.get("address").getAsJsonObject();
            mAddress.setId(address.get("id").getAsInt());
            mAddress.save();
            hideProgressDialog();
            finishWithResult(RESULT_OK);
        } else {
            hideProgressDialog();
            showError();
        }
    }

    @Override
    public void onResponseFailed(NetError error, String responseText, Object tag) {
        // A transport or HTTP failure is logged and handled like a rejected save.
        App.error(LOG_TAG, "Server error >> " + error.toString() + " | " + responseText);
        hideProgressDialog();
        showError();
    }
}
