/*
 * Runs the rider's side of a ride request. It reads the pickup place, drop-off place and price
 * from the launching intent and shows them in the form. Once the map is ready it marks the pickup
 * and publishes a course_request message to the course_requests topic. Drivers who accept arrive
 * as local broadcasts and are appended together to the drivers list, the marker list and the pager
 * adapter; a driver cancel removes the same index from all three, so page i always pairs with
 * marker i+1. Leaving through back or the cancel button publishes course_client_cancel.
 */
package com.zenlanix.talibi.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlanix.talibi.App;
import com.zenlanix.talibi.R;
import com.zenlanix.talibi.adapters.DriverPageAdapter;
import com.zenlanix.talibi.fragments.DriverPageFragment;
import com.zenlanix.talibi.helpers.DateUtils;
import com.zenlanix.talibi.helpers.Utils;
import com.zenlanix.talibi.models.Client;
import com.zenlanix.talibi.models.Course;
import com.zenlanix.talibi.models.Driver;
import com.zenlanix.talibi.models.Place;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;

/**
 * Acts as its own map-ready, marker-click, page-change and button-click listener, so each of those
 * callbacks below is wired to this instance.
 */
public class CourseFindActivity extends BaseActivity implements
        OnMapReadyCallback, GoogleMap.OnMarkerClickListener, ViewPager.OnPageChangeListener,
        View.OnClickListener {

    protected String LOG_TAG = "CourseFindActivity";
    private Place mStartPlace;
    private Place mEndPlace;
    private long mPrice;
    private Snackbar mSnackBar;
    private ViewPager mViewPager;
    private DriverPageAdapter mDriverPageAdapter;
    /**
     * Accepted drivers in arrival order; position i here matches page i in mDriverPageAdapter.
     */
    private ArrayList<Driver> drivers = new ArrayList<>();
    /**
     * Slot 0 holds the pickup marker and slot i+1 the marker of drivers[i].
     */
    private ArrayList<Marker> mMarkers = new ArrayList<>();
    /**
     * Created in onMapReady and extended with every marker added, so the camera can be fitted
     * around the pickup and all accepted drivers.
     */
    private LatLngBounds.Builder mBuilder;
    private View mWaitingView;
    private GoogleMap map;
    private TextView mElapsedTimeView;
    private Date mDate;
    /**
     * Set once the request has been published, so a repeated onMapReady on the same instance does
     * not send a second request.
     */
    private boolean requestSent;
    private Handler mHandler = new Handler();
    /**
     * Rebuilds the elapsed-time label from mDate on every tick and then schedules itself again one
     * second later.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            String timeAgo = "Request sent " + DateUtils.getTimeAgo(CourseFindActivity.this, mDate);
            mElapsedTimeView.setText(timeAgo);
            mHandler.postDelayed(this, 1000);
        }
    };

    public static final String EXTRA_START_PLACE = "extra_start_place";
    public static final String EXTRA_END_PLACE = "extra_end_place";
    public static final String EXTRA_PRICE = "extra_price";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_find);

        // Both places must be present in the intent, because their names are read a few lines
        // below; a missing price falls back to 0.
        mStartPlace = getIntent().getParcelableExtra(EXTRA_START_PLACE);
        mEndPlace = getIntent().getParcelableExtra(EXTRA_END_PLACE);
        mPrice = getIntent().getLongExtra(EXTRA_PRICE, 0);

        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        mViewPager.addOnPageChangeListener(this);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        mWaitingView = findViewById(R.id.waiting);

        mDriverPageAdapter = new DriverPageAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mDriverPageAdapter);

        findViewById(R.id.cancel_button).setOnClickListener(this);
        findViewById(R.id.drivers_list_button).setOnClickListener(this);

        EditText start_place = (EditText) findViewById(R.id.start_place);
        EditText end_place = (EditText) findViewById(R.id.end_place);
        EditText price = (EditText) findViewById(R.id.price);

        start_place.setText(mStartPlace.getName());
        end_place.setText(mEndPlace.getName());
        price.setText(String.valueOf(mPrice));

        mElapsedTimeView = (TextView) findViewById(R.id.elapsed_time);
        mDate = new Date();
        // The first tick runs after 10 ms and the runnable then reposts itself every 1000 ms, so
        // the elapsed label keeps counting from mDate until onDestroy removes it.
        mHandler.postDelayed(mRunnable, 10);

        // Only these two actions reach mBroadcastReceiver: one driver accepting the course and one
        // driver withdrawing.
        IntentFilter filter = new IntentFilter();
        filter.addAction("course_driver_cancel");
        filter.addAction("course_accepted");

        // Registered here and unregistered in onDestroy, so broadcasts are handled for the whole
        // life of the activity, including while it is in the background.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        // Stops the self-reposting tick first, so it cannot update the label after the views are
        // gone.
        mHandler.removeCallbacks(mRunnable);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        App.debug(LOG_TAG, "OnMapReady");
        map.getUiSettings().setMapToolbarEnabled(false);
        final View waitingView = findViewById(R.id.waiting);
        final View form = findViewById(R.id.form);
        // Form and waiting-view heights are only known after layout, so the map padding is set
        // from a global-layout callback rather than directly.
        ViewTreeObserver vto = waitingView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                App.debug(LOG_TAG, " From height " + (form.getHeight() + 20));

                // Keep the map content clear of the form at the top and the waiting view at the bottom
                map.setPadding(20, form.getHeight() + 20, 20, waitingView.getHeight());
                // Removed after the first pass so the padding is computed once; this older removal
                // method is the reason for the deprecation suppression.
                waitingView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        map.setOnMarkerClickListener(this);

        mBuilder = new LatLngBounds.Builder();

        // The pickup marker is tagged 0; driver markers are tagged with their index in mMarkers
        Marker marker = addMarker(getString(R.string.your_position),
                mStartPlace.getPosition().getLatLng(),
                mStartPlace.getName(),
                R.drawable.ic_pickup_place);
        marker.setTag(0);
        marker.showInfoWindow();

        mMarkers.add(marker);
        mBuilder.include(marker.getPosition());

        // Zooms to level 12 on the pickup the first time tiles finish loading, then clears the
        // callback so later loads leave the camera alone.
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

            @Override
            public void onMapLoaded() {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(mStartPlace.getPosition().getLatLng(), 12));
                map.setOnMapLoadedCallback(null);
            }
        });

        if(!requestSent) {
            JsonObject gcmData = new JsonObject();
            JsonObject data = new JsonObject();
            Course course = new Course();

            // The cast keeps only the low 32 bits of the millisecond clock, so the id can come out
            // negative.
            course.setId((int) System.currentTimeMillis());
            course.setStartPlace(mStartPlace);
            course.setPrice(mPrice);
            Client client = App.instance().getStoredUser().toClient(mStartPlace);
            course.setClient(client);
            course.setEndPlace(mEndPlace);
            course.setDate(new Date());

            data.add("course", course.toJson());

            gcmData.addProperty("action", "course_request");
            gcmData.add("data", data);
            App.debug(LOG_TAG, "Sending GCM >> " + gcmData.toString());

            // The request goes to a topic rather than to a single device, so every subscriber to
            // course_requests receives it.
            Utils.sendFCMessage("/topics/course_requests", gcmData);
            requestSent = true;
        }
    }

    /**
     * Requires map to be set, so it is only usable from onMapReady onward.
     */
    private Marker addMarker(String title, LatLng latLng, String address,
                             int resource) {
        return map
                .addMarker(new MarkerOptions()
                        .position(latLng)
                        .title(title)
                        .snippet(address)
                        .icon(BitmapDescriptorFactory.fromResource(resource)));
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // The pickup marker is mMarkers[0] and never moves the pager; driver i's marker is
        // mMarkers[i+1] and its page is i. Returning false keeps the map's default marker-click
        // handling, which shows the info window and centres the camera.
        int id = mMarkers.indexOf(marker);
        // Examples: tapping mMarkers[2] selects page 1; the pickup (index 0) and a marker not in
        // the list (index -1) leave the pager unchanged, as does an empty adapter.
        if (id > 0 && mDriverPageAdapter.getCount() > 0)
            mViewPager.setCurrentItem(id - 1, true);
        return false;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Page 0 shows the info window of mMarkers[1], the first driver's marker, keeping the
        // pager and map highlight in step.
        Marker marker = mMarkers.get(position + 1);
        marker.showInfoWindow();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Uses map and mBuilder, which are only assigned in onMapReady.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            App.debug(LOG_TAG, "OnBroadcastReceived >> Received action : "
                    + action);

            if (action.equals("course_driver_cancel")) {
                boolean exists = false;
                int existPosition = 0;
                Course course = intent.getParcelableExtra("course");
                Driver driver = course.getDriver();

                // Drivers are matched by Firebase id, not by object identity, because each
                // broadcast carries a freshly unparcelled course.
                for (int i = 0; i < drivers.size(); i++) {
                    if (driver.getFirebaseId().equals(drivers.get(i).getFirebaseId())) {
                        exists = true;
                        existPosition = i;
                        break;
                    }
                }

                // The marker is removed from the map before it leaves the list, and all three
                // collections lose the same index so their alignment holds. Example: cancelling
                // drivers[1] removes mMarkers[2] and page 1.
                if (exists) {
                    drivers.remove(existPosition);
                    mMarkers.get(existPosition + 1).remove();
                    mMarkers.remove(existPosition + 1);
                    mDriverPageAdapter.removeItem(existPosition);
                    Toast.makeText(getApplicationContext(),
                            String.format(getString(R.string.driver_cancel_course), driver.getDisplayName()),
                            Toast.LENGTH_LONG).show();
                    App.debug(LOG_TAG, "Remaining drivers == " + drivers.size());
                    // With no drivers left, the waiting view comes back just as before the first
                    // acceptance.
                    if (drivers.size() == 0)
                        mWaitingView.setVisibility(View.VISIBLE);

                }
            }

            if (action.equals("course_accepted")) {
                boolean exists = false;
                Course course = intent.getParcelableExtra("course");
                Driver driver = course.getDriver();

                for (int i = 0; i < drivers.size(); i++) {
                    if (driver.getFirebaseId().equals(drivers.get(i).getFirebaseId())) {
                        exists = true;
                        break;
                    }
                }

                // A repeated acceptance from a driver already listed is ignored, so the same
                // driver never gets two pages or two markers.
                if (!exists) {
                    drivers.add(driver);
                    mDriverPageAdapter.addItem(DriverPageFragment.newInstance(course));

                    Marker marker = addMarker(getString(R.string.driver_position),
                            driver.getPosition().getLatLng(),
                            driver.getAddress() + " - " + Utils.formatDist(course.getDistance()),
                            R.drawable.ic_cab);

                    // At this point the tag equals the index the marker is about to take in
                    // mMarkers.
                    marker.setTag(mMarkers.size());
                    mMarkers.add(marker);
                    mBuilder.include(marker.getPosition());

                    // Refits the camera to every position gathered so far, with 30 pixels of
                    // padding around the bounds.
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(
                            mBuilder.build(), 30));

                    marker.showInfoWindow();
                    mWaitingView.setVisibility(View.GONE);

                    // The raw resource alert1 is looked up by name at runtime; the player releases
                    // itself once playback completes.
                    int resID = getResources().getIdentifier("alert1", "raw", getPackageName());
                    final MediaPlayer mediaPlayer = MediaPlayer.create(CourseFindActivity.this, resID);
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mediaPlayer.release();
                        }
                    });
                    mediaPlayer.start();
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        // The cancellation is published before the default back handling closes the activity.
        cancelRequest();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Only the cancel button and the drivers list button are given this listener, so every
        // other click opens the drivers screen.
        if (v.getId() == R.id.cancel_button) {
            cancelRequest();
            finish();
        } else {
            Intent intent = new Intent(this, DriversActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Builds a course from the same start place, price, client and end place as the request, but
     * with a fresh id and date, and publishes it as course_client_cancel on the same topic.
     */
    private void cancelRequest() {
        JsonObject gcmData = new JsonObject();
        JsonObject data = new JsonObject();
        Course course = new Course();

        // A new id is taken from the clock here, so it differs from the id sent with the original
        // request.
        course.setId((int) System.currentTimeMillis());
        course.setStartPlace(mStartPlace);
        course.setPrice(mPrice);
        Client client = App.instance().getStoredUser().toClient(mStartPlace);

        course.setClient(client);
        course.setEndPlace(mEndPlace);
        course.setDate(new Date());

        data.add("course", course.toJson());

        gcmData.addProperty("action", "course_client_cancel");
        gcmData.add("data", data);
        App.debug(LOG_TAG, "Sending GCM >> " + gcmData.toString());

        Utils.sendFCMessage("/topics/course_requests", gcmData);
    }
}
