/*
 * Lets the user pick a start and end place by typing into two inputs. Text left unchanged for 500
 * ms is sent to the Google Places autocomplete service, and the predictions fill a list. Tapping a
 * prediction fills the active input and fetches that place's coordinates through the Places
 * GeoDataApi. mField records which input was last touched, and isUserAction lets text written by
 * the code skip the search. The start place can also come from onPositionLocated. Once both places
 * are set, the floating button opens a price dialog, which can ask the server for a suggested
 * price and then starts CourseFindActivity with both places and the price.
 */
package com.zenlanix.talibi.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.kevinsawicki.http.HttpRequest;
import com.zenlanix.clibandroid.net.NetError;
import com.zenlanix.clibandroid.net.NetRequest;
import com.zenlanix.clibandroid.net.OnNetResponse;
import com.zenlanix.talibi.App;
import com.zenlanix.talibi.R;
import com.zenlanix.talibi.adapters.TaxiPlaceAdapter;
import com.zenlanix.talibi.helpers.RecyclerItemClickListener;
import com.zenlanix.talibi.models.Course;
import com.zenlanix.talibi.models.Position;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Serves as the click, list-item and touch listener for its own views, so those callbacks all
 * arrive in the methods below.
 */
public class DriveFindActivity extends BaseActivity implements View.OnClickListener, RecyclerItemClickListener.OnItemClickListener, View.OnTouchListener {

    private static final String LOG_TAG = "DriveFindActivity";

    private EditText mStartInput;
    private EditText mEndInput;
    private EditText mPriceInput;
    private View mLoader;
    private View mPriceLoader;

    /**
     * Which input a tapped prediction fills: 1 for the start input, 2 for the end input. It starts
     * at 2 because onCreate gives the end input focus, and onTouch updates it afterwards.
     */
    private int mField = 2;

    /**
     * Both places must be non-null before onClick opens the price dialog; their positions are
     * filled in by mUpdatePlaceDetailsCallback or onPositionLocated.
     */
    private com.zenlanix.talibi.models.Place mStartPlace;
    private com.zenlanix.talibi.models.Place mEndPlace;

    private TaxiPlaceAdapter mAdapter;
    /**
     * Predictions from the last search, indexed by the adapter position passed to onItemClick;
     * cleared before each search and after each pick.
     */
    private ArrayList<com.zenlanix.talibi.models.Place> mPlaces = new ArrayList<>();

    /**
     * Copy of mField taken when a prediction is picked, so the asynchronous details callback
     * updates the place chosen then even if the user touches the other input before it returns.
     */
    private int mFetchField;
    /**
     * Last text scheduled for searching; afterTextChanged compares new text to it to skip repeats,
     * and mSearchRunnable reads it when it fires.
     */
    private String mQuery = "";

    /**
     * Debounces searches: each text change removes the pending runnable before any repost, so only
     * text left unchanged for 500 ms reaches searchQuery.
     */
    private Handler mSearchHandler = new Handler(Looper.getMainLooper());
    private Runnable mSearchRunnable = new Runnable() {
        @Override
        public void run() {
            App.debug(LOG_TAG, "Running search query on :Field = " + mField + " >> " + mQuery);
            searchQuery(mQuery);
        }
    };

    /**
     * Set just before the code itself writes into an input, so the next afterTextChanged call
     * consumes the flag instead of searching for a name just chosen.
     */
    private boolean isUserAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drive_find);

        // In course mode with a stored course, the activity hands over to CourseActivity and
        // finishes. Views are set up outside course mode, and when course mode is dropped for want
        // of a stored course.
        if (App.instance().isCourseMode()) {
            Course course = App.instance().getCourse();
            if (course != null) {
                Intent intent = new Intent(this, CourseActivity.class);
                intent.putExtra(CourseActivity.EXTRA_COURSE, course);
                startActivity(intent);
                finish();
            } else {
                App.error(LOG_TAG, "A course was not found");
                App.instance().setCourseMode(false);
            }
        }
        if (!App.instance().isCourseMode()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            setTitle(getString(R.string.find_driver));

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            handleCourseMode();

            mLoader = findViewById(R.id.loader);
            mStartInput = (EditText) findViewById(R.id.start_input);
            mEndInput = (EditText) findViewById(R.id.end_input);
            RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
            FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.doSearch_button);

            fab.setOnClickListener(this);

            mStartInput.setOnTouchListener(this);
            mEndInput.setOnTouchListener(this);

            mStartInput.addTextChangedListener(mTextWatcher);
            mEndInput.addTextChangedListener(mTextWatcher);

            // Focus starts on the end input, matching the initial mField of 2.
            mEndInput.requestFocus();

            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            // Item taps reach onItemClick with the adapter position, which is used as an index
            // into mPlaces.
            recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, recyclerView, this));
            mAdapter = new TaxiPlaceAdapter(this);
            recyclerView.setAdapter(mAdapter);
        }
    }

    private void handleCourseMode() {

    }

    private void searchQuery(String query) {
        // Starts a GetPlaces task that fetches predictions off the main thread and publishes them
        // in its onPostExecute.
        new GetPlaces().execute(query);
    }

    @Override
    protected void onPositionLocated(String address, Position position) {
        // The start place is filled only when none exists yet, so a later location fix does not
        // replace a place the user picked. isUserAction is set first so the setText below does not
        // trigger a search for the address.
        if (mStartPlace == null) {
            isUserAction = true;
            mStartPlace = new com.zenlanix.talibi.models.Place();
            mStartPlace.setName(address);
            mStartPlace.setPosition(position);
            mStartInput.setText(mStartPlace.getName());
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.doSearch_button) {
            // Only the presence of both places is checked here, not whether their positions have
            // arrived yet.
            if (mStartPlace != null && mEndPlace != null) {
                showPriceDialog();
            } else {
                Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void showPriceDialog() {
        // autoDismiss(false) keeps the dialog open after a button press so the positive handler
        // can refuse an empty price; each handler dismisses the dialog itself.
        MaterialDialog dialog = new MaterialDialog.Builder(DriveFindActivity.this)
                .autoDismiss(false)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .title(getString(R.string.submit_price))
                .customView(R.layout.dialog_price, true)
                .positiveText(getString(R.string.find_driver))
                .negativeText(R.string.cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // mPriceInput is bound from the custom view after build and before show,
                        // so it is set by the time a button is pressed.
                        String price = mPriceInput.getText().toString();

                        if (price.isEmpty()) {
                            mPriceInput.setError(getString(R.string.price_required));
                        } else {
                            dialog.dismiss();
                            Intent intent = new Intent(DriveFindActivity.this, CourseFindActivity.class);
                            intent.putExtra(CourseFindActivity.EXTRA_START_PLACE, mStartPlace);
                            intent.putExtra(CourseFindActivity.EXTRA_END_PLACE, mEndPlace);
                            // The price travels as a long parsed from the input text, so "2500"
                            // becomes 2500L.
                            intent.putExtra(CourseFindActivity.EXTRA_PRICE, Long.parseLong(price));
                            startActivity(intent);
                        }
                    }
                })
                .build();

        View view = dialog.getCustomView();

        if (view != null) {
            TextView textView = (TextView) view.findViewById(R.id.suggest_price_text);
            // The label is an HTML string resource rendered with Html.fromHtml; tapping it
            // requests a suggested price.
            textView.setText(Html.fromHtml(getString(R.string.suggest_price)));
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The input and both buttons are disabled while the request runs so the dialog
                    // cannot be submitted or cancelled mid-request; both response paths enable
                    // them again.
                    mPriceLoader.setVisibility(View.VISIBLE);
                    mPriceInput.setEnabled(false);
                    dialog.getActionButton(DialogAction.NEGATIVE).setEnabled(false);
                    dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);

                    NetRequest netRequest = new NetRequest(DriveFindActivity.this);
                    netRequest.setOnNetResponseListener(new OnNetResponse() {
                        @Override
                        public void onResponseCompleted(JsonObject response, Object tag) {
                            dialog.getActionButton(DialogAction.NEGATIVE).setEnabled(true);
                            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                            mPriceLoader.setVisibility(View.GONE);
                            mPriceInput.setEnabled(true);
                            // Reads the price member of the response JSON and writes it into the
                            // input as text, where the user can still edit it before submitting.
                            mPriceInput.setText(response.get("price").getAsString());
                        }

                        @Override
                        public void onResponseFailed(NetError error, String responseText, Object tag) {
                            dialog.getActionButton(DialogAction.NEGATIVE).setEnabled(true);
                            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                            mPriceLoader.setVisibility(View.GONE);
                            mPriceInput.setEnabled(true);
                            // On failure the input keeps its current text and shows an error
                            // message instead.
                            mPriceInput.setError(getString(R.string.price_suggest_error));
                        }
                    });
                    // The URL goes through App.getUrl before loading; the result arrives in the
                    // listener set above.
                    netRequest.load(App.getUrl("http://api.example/api/android/v2/course/suggest_price"));
                }
            });

            // These fields are rebound each time a dialog is built with a custom view, so the
            // callbacks above use the views of the dialog being shown.
            mPriceInput = (EditText) view.findViewById(R.id.price_input);
            mPriceLoader = view.findViewById(R.id.price_loader);
        }

        dialog.show();
    }

    @Override
    public void onItemClick(View view, int position) {
        // Set before setText so the resulting text change does not start a new search.
        isUserAction = true;
        com.zenlanix.talibi.models.Place place;
        if (mField == 1) {
            // The chosen Place holds only the id and description from autocomplete; the details
            // request below replaces its name and sets its position.
            mStartPlace = mPlaces.get(position);
            place = mStartPlace;
            mStartInput.setText(place.getName());
        } else {
            mEndPlace = mPlaces.get(position);
            place = mEndPlace;
            mEndInput.setText(place.getName());
        }

        mFetchField = mField;

        // The details lookup is asynchronous; mUpdatePlaceDetailsCallback later updates whichever
        // place mFetchField selects.
        PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi
                .getPlaceById(mGoogleApiClient, place.getId());
        placeResult.setResultCallback(mUpdatePlaceDetailsCallback);

        // The list is emptied so the predictions disappear once one is picked.
        mPlaces.clear();
        mAdapter.clearItems();
    }

    @Override
    public void onItemLongClick(View view, int position) {

    }

    private ResultCallback<PlaceBuffer> mUpdatePlaceDetailsCallback = new ResultCallback<PlaceBuffer>() {
        @Override
        public void onResult(@NonNull PlaceBuffer places) {
            // The buffer is released on both paths, since a PlaceBuffer holds its data until
            // release is called.
            if (!places.getStatus().isSuccess()) {
                Log.e(LOG_TAG, "Place query did not complete. Error: " + places.getStatus().toString());
                places.release();
            } else {
                try {
                    // Only the first result is used, as a lookup by one id is expected to return
                    // one place; any exception here, such as from an empty buffer, is printed and
                    // the buffer is still released in finally.
                    final Place place = places.get(0);
                    mLoader.setVisibility(View.GONE);
                    if (mFetchField == 1) {
                        // Replaces the autocomplete description with the place's name and stores
                        // its latitude and longitude as a Position.
                        mStartPlace.setName(place.getName().toString());
                        mStartPlace.setPosition(new Position(place.getLatLng().latitude, place.getLatLng().longitude));
                    } else {
                        mEndPlace.setName(place.getName().toString());
                        mEndPlace.setPosition(new Position(place.getLatLng().latitude, place.getLatLng().longitude));
                    }

                    Log.i(LOG_TAG, "Place details received: " + place.getLatLng());
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    places.release();
                }
            }
        }
    };

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns false so the touch is not consumed and the EditText still handles focus and the
        // cursor as usual; this only records which input is active.
        switch (v.getId()) {
            case R.id.start_input:
                mField = 1;
                break;
            case R.id.end_input:
                mField = 2;
                break;
        }
        return false;
    }

    /**
     * Runs one autocomplete query per execution: onPreExecute clears the list and shows the loader
     * on the main thread, doInBackground makes the HTTP call, and onPostExecute publishes the
     * results.
     */
    class GetPlaces extends AsyncTask<String, Void, ArrayList<com.zenlanix.talibi.models.Place>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mLoader.setVisibility(View.VISIBLE);
            mPlaces.clear();
            mAdapter.clearItems();
        }

        @Override
        protected ArrayList<com.zenlanix.talibi.models.Place> doInBackground(String... args) {
            String query = args[0];
            ArrayList<com.zenlanix.talibi.models.Place> items = new ArrayList<>();
            try {
                // The query is URL-encoded as UTF-8, results are restricted by a country component
                // and French language, and the key is read from a string resource.
                HttpRequest request = HttpRequest.get("https://maps.googleapis.com/maps/api/place/autocomplete/json?input=" +
                        URLEncoder.encode(query, "UTF-8") +
                        "&components=country:sn&language=fr&sensor=false&key=" +
                        getString(R.string.google_api_key));
                String body = request.body();
                // Each prediction contributes its place_id and description; any failure in the
                // request or parsing is caught and returns the items collected so far, possibly
                // none.
                JsonArray predictions = new JsonParser().parse(body).getAsJsonObject().get("predictions").getAsJsonArray();
                for (int i = 0; i < predictions.size(); i++) {
                    JsonObject prediction = predictions.get(i).getAsJsonObject();
                    com.zenlanix.talibi.models.Place place = new com.zenlanix.talibi.models.Place();
                    place.setId(prediction.get("place_id").getAsString());
                    place.setName(prediction.get("description").getAsString());
                    items.add(place);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return items;
        }

        @Override
        protected void onPostExecute(ArrayList<com.zenlanix.talibi.models.Place> result) {
            // mPlaces is refilled rather than replaced, so the indices onItemClick receives match
            // what the adapter shows.
            mPlaces.clear();
            mPlaces.addAll(result);
            mAdapter.addItems(mPlaces);
            mLoader.setVisibility(View.GONE);
        }
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Every change cancels a pending search first, so a search only runs after the text
            // stays the same for the full delay.
            mSearchHandler.removeCallbacks(mSearchRunnable);
            mLoader.setVisibility(View.GONE);
            // Text written by the code consumes the flag here and starts no search.
            if (isUserAction) {
                App.debug(LOG_TAG, "User action prevent search action");
                isUserAction = false;
            } else {
                App.debug(LOG_TAG, " Input == " + s.toString() + " and Query " + mQuery);
                // Empty text, or text equal to the last query, resets mQuery and schedules
                // nothing; emptying the input thus clears mQuery, so retyping the same text is
                // searched again rather than treated as a repeat.
                if (s.toString().isEmpty() || mQuery.equals(s.toString())) {
                    mQuery = "";
                } else {
                    mQuery = s.toString();
                    // The search runs 500 ms later on the main looper and reads mQuery at that
                    // moment.
                    mSearchHandler.postDelayed(mSearchRunnable, 500);
                }
            }
        }
    };
}
