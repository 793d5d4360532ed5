/*
 * Shows one driver passed in the launching intent: vehicle details and photos, a live list of
 * reviews from the Firebase database with a vote count and average, and the driver's favorite
 * status. Reviews arrive through a child listener on the driver's node under "reviews", which
 * keeps mReviews sorted, hands the whole list to the adapter and recomputes the rating summary
 * after every change. Touching the rating bar opens a review dialog whose post button saves a new
 * Review, and the signal button opens a behavior-report dialog whose text and spinner choice
 * become a BehaviorReport. The favorite button sends a bookmark request, and the server's answer
 * both updates the button and saves or deletes the local FavoriteDriver record, the same records a
 * loader queries at start to set the button's first state. The child listener is attached in
 * onCreate and detached in onDestroy.
 */
package com.zenlanix.talibi.activities;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.zenlanix.clibandroid.net.NetError;
import com.zenlanix.clibandroid.net.NetRequest;
import com.zenlanix.clibandroid.net.OnNetResponse;
import com.zenlanix.talibi.App;
import com.zenlanix.talibi.R;
import com.zenlanix.talibi.adapters.ReviewAdapter;
import com.zenlanix.talibi.helpers.DateUtils;
import com.zenlanix.talibi.helpers.SettingsHelper;
import com.zenlanix.talibi.helpers.Utils;
import com.zenlanix.talibi.helpers.database.DataBaseLoader;
import com.zenlanix.talibi.models.BehaviorReport;
import com.zenlanix.talibi.models.Driver;
import com.zenlanix.talibi.models.FavoriteDriver;
import com.zenlanix.talibi.models.Review;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * The activity is itself the listener for rating, click, spinner, network and loader callbacks, so
 * each handler below is reached through these interfaces rather than through separate objects.
 */
public class DriverProfileActivity extends AppCompatActivity implements RatingBar.OnRatingBarChangeListener,
        View.OnClickListener, AdapterView.OnItemSelectedListener, OnNetResponse,
        LoaderManager.LoaderCallbacks<ArrayList<FavoriteDriver>> {
    private static final String LOG_TAG = "DriverProfileActivity";

    /**
     * Intent key under which the caller must put a Parcelable Driver; onCreate reads it without a
     * null check, so starting this screen without it fails as soon as mDriver is used.
     */
    public static final String EXTRA_DRIVER = "driver_extra";


    private Driver mDriver;
    private RatingBar mRatingBar;
    private ReviewAdapter mAdapter;

    private TextView mNumVotes;
    private TextView mNote;
    private EditText mEditContent;

    /**
     * Local mirror of the reviews under this driver's node, filled only by childEventListener; it
     * is the single source for both the adapter and updateRatingInfo.
     */
    private ArrayList<Review> mReviews = new ArrayList<>();

    private MaterialDialog reviewDialog;
    private MaterialDialog reportDialog;
    /**
     * Reason attached to the next report: preset to the first bad behavior when the report dialog
     * is built, then replaced on each spinner selection.
     */
    private String mSelectedBehavior;
    private MaterialDialog progressDialog;

    /**
     * Kept as a field so onDestroy can detach the same listener from the same node it was added
     * to.
     */
    private DatabaseReference mRef;

    private TextView mReportUserName;
    private ImageView mReportUserImage;
    private EditText mReportTextField;
    private Spinner mReportSpinner;

    private ImageView mFavoriteIcon;
    private TextView mFavoriteText;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_profile);

        // Setup Action Bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The Driver, its vehicle and its id are dereferenced below without checks, so the parcel
        // must carry a vehicle.
        mDriver = getIntent().getParcelableExtra(EXTRA_DRIVER);
        setTitle(Utils.ucWords(mDriver.getDisplayName()));

        ImageView vehicleImage = (ImageView) findViewById(R.id.vehicle_image);
        ImageView userPhoto = (ImageView) findViewById(R.id.photo);

        App.instance().getImageLoader().displayImage(mDriver.getVehicle().getImage(), vehicleImage);
        App.instance().getImageLoader().displayImage(mDriver.getPhoto(), userPhoto);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // specify an adapter
        mAdapter = new ReviewAdapter(this);
        recyclerView.setAdapter(mAdapter);

        TextView brand = (TextView) findViewById(R.id.vehicle_brand);
        TextView model = (TextView) findViewById(R.id.vehicle_model);
        TextView conditioned = (TextView) findViewById(R.id.vehicle_air_conditioned);

        brand.setText(mDriver.getVehicle().getBrand());
        model.setText(mDriver.getVehicle().getModel());
        conditioned.setText(mDriver.getVehicle().isAirConditioned() ? "Yes" : "No");

        mRatingBar = (RatingBar) findViewById(R.id.ratingBar);
        // Only changes made by the user open the review dialog; see onRatingChanged.
        mRatingBar.setOnRatingBarChangeListener(this);

        // Create Firebase Reference
        mRef = App.instance().getDataBase().child("reviews").child(String.valueOf(mDriver.getId()));
        mRef.orderByChild("date");
        // On registration the Firebase client delivers onChildAdded once for each review already
        // stored and again for later additions, so this call is what fills the list.
        mRef.addChildEventListener(childEventListener);

        mNumVotes = (TextView) findViewById(R.id.num_votes);
        mNote = (TextView) findViewById(R.id.note);

        View signalButton = findViewById(R.id.signal_button);
        View favoriteButton = findViewById(R.id.favorite_button);
        mFavoriteIcon = (ImageView) findViewById(R.id.favorite_icon);
        mFavoriteText = (TextView) findViewById(R.id.favorite_text);
        signalButton.setOnClickListener(this);
        favoriteButton.setOnClickListener(this);

        // Loader id 1 reads local FavoriteDriver rows for this driver; it is started after
        // mFavoriteIcon and mFavoriteText are assigned because onLoadFinished writes to both.
        getSupportLoaderManager().initLoader(1, null, this);
    }


    @Override
    protected void onDestroy() {
        // Detaching before super stops further review callbacks from touching the views and
        // adapter of a destroyed activity.
        mRef.removeEventListener(childEventListener);
        super.onDestroy();
    }

    // [START child_event_listener_recycler]
    private ChildEventListener childEventListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
            App.debug(LOG_TAG, "onChildAdded:" + dataSnapshot.getKey());

            // A new comment has been added, add it to the displayed list
            Review review = dataSnapshot.getValue(Review.class);
            // Appends, then re-sorts with Review's own ordering, and gives the adapter the full
            // list each time rather than a single new item.
            mReviews.add(review);
            Collections.sort(mReviews);
            mAdapter.addItems(mReviews);

            updateRatingInfo();
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String previousChildKey) {
            App.debug(LOG_TAG, "onChildChanged:" + dataSnapshot.getKey());

            // A comment has changed, use the key to determine if we are displaying this
            // comment and if so displayed the changed comment.
            Review newReview = dataSnapshot.getValue(Review.class);
            String reviewKey = dataSnapshot.getKey();
            int index = 0;
            // Finds the position of the changed review by its Firebase key; this relies on that
            // review having been added to mReviews earlier by onChildAdded.
            for (int i = 0; i < mReviews.size(); i++) {
                if (mReviews.get(i).getKey().equals(reviewKey)) {
                    index = i;
                    break;
                }
            }
            mReviews.set(index, newReview);
            Collections.sort(mReviews);
            mAdapter.addItems(mReviews);

            updateRatingInfo();
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            App.debug(LOG_TAG, "onChildRemoved:" + dataSnapshot.getKey());

            // A comment has changed, use the key to determine if we are displaying this
            // comment and if so remove it.
            String reviewKey = dataSnapshot.getKey();
            int index = 0;
            for (int i = 0; i < mReviews.size(); i++) {
                if (mReviews.get(i).getKey().equals(reviewKey)) {
                    index = i;
                    break;
                }
            }
            // Removal keeps the remaining order; the list is still re-sorted and the whole list
            // passed to the adapter, as in the other callbacks.
            mReviews.remove(index);
            Collections.sort(mReviews);
            mAdapter.addItems(mReviews);

            updateRatingInfo();
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String previousChildKey) {
            App.debug(LOG_TAG, "onChildMoved:" + dataSnapshot.getKey());

            // Moves are not reflected in the displayed list
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            App.error(LOG_TAG, "postComments:onCancelled " + databaseError.toString());
        }
    };
    // [END child_event_listener_recycler]


    private void updateRatingInfo() {

        // Count and average are recomputed from the full list on every change; for rates 4, 5 and
        // 3 the average is 12 / 3 = 4.0, and an empty list shows 0.0 because the total of 0 skips
        // the division.
        mNumVotes.setText(Utils.spacer(mReviews.size()) + " votes");

        int total = mReviews.size();
        float starCount = 0;
        for (int i = 0; i < mReviews.size(); i++) {
            Review r = mReviews.get(i);
            starCount += r.getRate();
        }

        float avg = total > 0 ? starCount / total : 0;

        // Uses the device locale, so the decimal separator follows it, for example "4,0" under a
        // French locale.
        mNote.setText(String.format(Locale.getDefault(), "%.1f", avg));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow simply finishes this screen, returning to whatever started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // setIsIndicator is called only here and never reset, so after the first touch the bar
        // stays read-only for the life of the activity, even if the dialog is cancelled, and its
        // value is what a posted review carries.
        if (fromUser) {
            mRatingBar.setIsIndicator(true);
            showReviewDialog();
        }
    }

    private void createReviewDialog() {
        // With autoDismiss and cancelation turned off, the dialog closes only through the explicit
        // dismiss calls in the two button callbacks.
        reviewDialog = new MaterialDialog.Builder(this)
                .autoDismiss(false)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .title(R.string.give_your_review)
                .customView(R.layout.dialog_review, true)
                .positiveText(R.string.post)
                .negativeText(R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The text is read before dismissing; the rate is taken from the rating
                        // bar at the moment of posting.
                        String content = mEditContent.getText().toString();
                        reviewDialog.dismiss();

                        Review newReview = new Review();
                        newReview.setDriverId(mDriver.getId());
                        // Author photo and name come from the stored user, which must be present
                        // here.
                        newReview.setPhoto(App.instance().getStoredUser().getPhoto());
                        newReview.setUsername(Utils.ucWords(App.instance().getStoredUser().getDisplayName()));
                        newReview.setRate(mRatingBar.getRating());
                        newReview.setContent(content);
                        newReview.setDate(DateUtils.formatDate(new Date()));
                        newReview.save(); // Save online
                        // The dialog instance is reused, so the field is cleared to make the next
                        // opening start empty.
                        mEditContent.setText(null);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .build();

        // mEditContent is assigned only here, once per built dialog, so the positive callback
        // depends on dialog_review containing the content field.
        View customView = reviewDialog.getCustomView();
        if (customView != null) {
            mEditContent = (EditText) customView.findViewById(R.id.content);
        }
    }


    /**
     * Built lazily on first use and reused afterwards; the isShowing check avoids showing it
     * twice.
     */
    private void showReviewDialog() {
        if (reviewDialog == null) {
            createReviewDialog();
        }
        if (!reviewDialog.isShowing())
            reviewDialog.show();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.signal_button) {
            showBehaviorReportDialog();

        } else if (id == R.id.favorite_button) {
            updateFavorite();
        }
    }

    private void createProgressDialog() {
        // An indeterminate, non-cancellable spinner that stays up until hideProgressDialog runs in
        // one of the two network callbacks.
        progressDialog = new MaterialDialog.Builder(this)
                .autoDismiss(false)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .content(R.string.changing_favorite_status)
                .progress(true, 0)
                .build();
    }

    private void showProgressDialog() {
        if (progressDialog == null) {
            createProgressDialog();
        }

        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }


    private void updateFavorite() {
        // A stored user id of 0 is treated as not signed in, so no request is sent.
        if(App.instance().getStoredUser().getId() == 0){
            Toast.makeText(this, getString(R.string.authentification_required), Toast.LENGTH_LONG).show();
        } else
            saveOnServer();
    }

    /**
     * The request carries only the user and driver ids; whether the driver ends up bookmarked is
     * read from the response in onResponseCompleted.
     */
    private void saveOnServer() {
        showProgressDialog();

        NetRequest netRequest = new NetRequest(this);
        netRequest.setOnNetResponseListener(this);
        String url = "http://service.example/api/android/v2/driver/bookmark?id=" + App.instance().getStoredUser().getId() + "&driver_id=" + mDriver.getId();
        netRequest.load(App.getUrl(url));
    }

    private void createReportDialog() {
        // The positive callback checks that the report text is not empty before sending anything.
        reportDialog = new MaterialDialog.Builder(this)
                .customView(R.layout.dialog_report_behavior, true)
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        String text = mReportTextField.getText().toString();
                        // Empty text only sets an error on the field and sends nothing; otherwise
                        // the error is cleared, the dialog dismissed and the report sent.
                        if (text.isEmpty()) {
                            mReportTextField.setError(getString(R.string.field_required));
                        } else {
                            mReportTextField.setError(null);
                            dialog.dismiss();
                            sendReport(text); // Save online
                        }
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .build();

        View customView = reportDialog.getCustomView();
        if (customView != null) {
            mReportTextField = (EditText) customView.findViewById(R.id.report_text);
            mReportUserImage = (ImageView) customView.findViewById(R.id.photo);
            mReportUserName = (TextView) customView.findViewById(R.id.display_name);
            mReportSpinner = (Spinner) customView.findViewById(R.id.spinner);

            // The spinner lists SettingsHelper.getBadBehaviors(), and element 0 is preset as the
            // reason so a report sent without touching the spinner still has one; this needs the
            // array to be non-empty.
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, SettingsHelper.getBadBehaviors());
            mReportSpinner.setAdapter(dataAdapter);
            mReportSpinner.setOnItemSelectedListener(this);
            mSelectedBehavior = SettingsHelper.getBadBehaviors()[0];
        }
    }

    private void sendReport(String content) {
        // Combines the stored user, this driver, the selected reason, the typed text and the
        // current formatted date into one report saved through saveOnFireBase.
        BehaviorReport report = new BehaviorReport();
        report.setId((int) System.currentTimeMillis()); // TODO get a uniq ID
        report.setUserId(App.instance().getStoredUser().getId());
        report.setDriverId(mDriver.getId());
        report.setReason(mSelectedBehavior);
        report.setContent(content);
        report.setDate(DateUtils.formatDate(new Date()));

        report.saveOnFireBase();

        // The positive callback has already dismissed the dialog, and hideBehaviorReportDialog
        // checks isShowing, so this call is harmless; the text is cleared because the dialog is
        // reused.
        hideBehaviorReportDialog();
        mReportTextField.setText(null);
    }


    private void hideBehaviorReportDialog() {
        if (reportDialog != null && reportDialog.isShowing()) {
            reportDialog.dismiss();
        }
    }

    private void showBehaviorReportDialog() {
        if (reportDialog == null) {
            createReportDialog();
        }
        if (!reportDialog.isShowing())
            reportDialog.show();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Stores the selected item's text, which becomes the reason of the next report.
        mSelectedBehavior = adapterView.getItemAtPosition(i).toString();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onResponseCompleted(JsonObject response, Object tag) {
        App.debug(LOG_TAG, "Server Response >> " + response.toString());

        // A "yes" in "bookmarked" saves the returned entry locally and switches the button to
        // remove; any other value deletes it and switches to add, keeping the local FavoriteDriver
        // rows queried by onCreateLoader in step with the server.
        if (response.get("status").getAsString().equals("ok")) {
            FavoriteDriver entry = FavoriteDriver.fromJsonObject(response.get("entry").getAsJsonObject());
            boolean isBookmarked = response.get("bookmarked").getAsString().equals("yes");

            if (isBookmarked) {
                entry.saveAsync();
                mFavoriteIcon.setImageResource(R.drawable.ic_rate);
                mFavoriteText.setText(getString(R.string.remove_from_favorite));

            } else {
                entry.delete();
                mFavoriteIcon.setImageResource(R.drawable.ic_star_black);
                mFavoriteText.setText(getString(R.string.add_to_favorite));
            }

        } else {
            Toast.makeText(this, getString(R.string.favorite_error), Toast.LENGTH_LONG).show();
        }

        // Hidden whether the status was ok or not; onResponseFailed hides it as well, so the
        // spinner never stays up after a response.
        hideProgressDialog();
    }

    @Override
    public void onResponseFailed(NetError error, String response, Object tag) {
        Toast.makeText(this, getString(R.string.favorite_error), Toast.LENGTH_LONG).show();
        hideProgressDialog();
    }

    @Override
    public Loader<ArrayList<FavoriteDriver>> onCreateLoader(int i, Bundle bundle) {
        // Selects local rows whose driver_id equals this driver's id.
        return new DataBaseLoader<>(this, new FavoriteDriver(), "driver_id=?", new String[]{String.valueOf(mDriver.getId())}, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<FavoriteDriver>> loader, ArrayList<FavoriteDriver> data) {
        // Any matching row means the driver is a favorite; an empty result shows the add state.
        if (data.size() > 0) {
            mFavoriteIcon.setImageResource(R.drawable.ic_rate);
            mFavoriteText.setText(getString(R.string.remove_from_favorite));
        } else {
            mFavoriteIcon.setImageResource(R.drawable.ic_star_black);
            mFavoriteText.setText(getString(R.string.add_to_favorite));
        }
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<FavoriteDriver>> loader) {

    }
}
