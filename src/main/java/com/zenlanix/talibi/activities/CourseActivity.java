/*
 * Shows a ride in progress to the passenger and ends it through a rating dialog. The Course comes
 * from the launching intent. onMapReady draws driver, pickup and destination markers, and a
 * Firebase "user_metas" listener moves the driver marker as the driver's stored position changes.
 * Each passenger location fix is written to the same node and measured against the driver marker;
 * within 50 m a horn and a spoken message announce the arrival once. After the first layout, a
 * background Directions request fills in the time and distance. Back, the end button, the back
 * arrow and a "course_completed" broadcast all open one rating dialog, which clears the app-wide
 * course state and finishes.
 */
package com.zenlanix.talibi.activities;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.kevinsawicki.http.HttpRequest;
import com.zenlanix.clibandroid.net.NetError;
import com.zenlanix.clibandroid.net.NetRequest;
import com.zenlanix.clibandroid.net.OnNetResponse;
import com.zenlanix.talibi.App;
import com.zenlanix.talibi.R;
import com.zenlanix.talibi.helpers.SettingsHelper;
import com.zenlanix.talibi.helpers.Utils;
import com.zenlanix.talibi.models.Client;
import com.zenlanix.talibi.models.Course;
import com.zenlanix.talibi.models.Driver;
import com.zenlanix.talibi.models.Place;
import com.zenlanix.talibi.models.Position;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own map, network, marker-click and text-to-speech callback, so all asynchronous
 * results come back to this instance on the UI thread.
 */
public class CourseActivity extends BaseActivity
        implements OnMapReadyCallback, OnNetResponse, GoogleMap.OnMapClickListener,
                GoogleMap.OnMarkerClickListener, TextToSpeech.OnInitListener
{

    public static final String EXTRA_DRIVER      = "extra_driver";
    public static final String EXTRA_START_PLACE = "extra_start_place";
    public static final String EXTRA_END_PLACE   = "extra_end_place";
    public static final String EXTRA_PRICE       = "extra_price";
    /**
     * The only extra read in this code: onCreate expects a Course parcel under this key and reads
     * driver, places and price from it.
     */
    public static final String EXTRA_COURSE      = "extra_course";
    private static final String LOG_TAG = "CourseActivity";
    /**
     * Stays null until onMapReady, which is why onPositionLocated checks it before touching
     * markers.
     */
    private GoogleMap map;
    /**
     * Rebuilt before each camera fit, so every fit covers only the points included just before it.
     */
    private LatLngBounds.Builder mBuilder;
    private Driver              mDriver;
    /**
     * Created in onMapReady; the Firebase listener may fire earlier, so it checks this for null.
     */
    private Marker              mDriverMarker;
    private Place               mStartPlace;
    private Place               mEndPlace;
    private Marker              mMyMarker;
    private Marker              mDestination;

    /**
     * In meters: seeded from the Course, then replaced by the Directions leg "value".
     */
    private long mDistance;
    /**
     * In seconds, with the same two sources as mDistance.
     */
    private long mDuration;
    private long mPrice;
    private Course mCourse;
    private int       position;
    private TextView  mStatus;
    private TextToSpeech tts;

    private TextView       mRatingStatus;
    private TextView       mRateDisplayName;
    private ImageView      mRatePhoto;
    private View           mRatingStatusLayout;
    private MaterialDialog mDialog;

    /**
     * When true, onPositionLocated follows the driver at zoom 12 instead of fitting bounds; the
     * track button and the driver marker set it, and a map click clears it.
     */
    private boolean isTrackingDriver;
    /**
     * Latches true on the first fix within 50 m and is never reset, so the horn plays once and
     * GetDistance stops updating.
     */
    private boolean isArrived;
    /**
     * Kept so onDestroy can detach exactly this listener from the driver's node.
     */
    private ValueEventListener mDriverPositionListener;

    private List<LatLng> mList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course);

        // The intent must carry a Course under EXTRA_COURSE; every later step reads from it.
        mCourse = getIntent().getParcelableExtra(EXTRA_COURSE);
        mDriver = mCourse.getDriver();
        mStartPlace = mCourse.getStartPlace();
        mEndPlace = mCourse.getEndPlace();
        mPrice = mCourse.getPrice();

        // Initialization is asynchronous; onInit sets the language once the engine is ready.
        tts = new TextToSpeech(getApplicationContext(), this);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // Map work waits for onMapReady; until then map and all markers are null.
        mapFragment.getMapAsync(this);

        mTrackDriver = (AppCompatButton) findViewById(R.id.track_driver_button);
        mTrackDriver.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Moves the camera to the driver now; later fixes keep it there because of this
                // flag.
                isTrackingDriver = true;
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(mDriverMarker.getPosition(), 12));
            }
        });

        View fab = findViewById(R.id.end_course_button);
        View callButton = findViewById(R.id.call_button);
        callButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A null number gets an info dialog instead, since call() trims the string.
                if (mCourse.getDriver().getPhoneNumber() != null)
                    call(mCourse.getDriver().getPhoneNumber());
                else
                {
                    new MaterialDialog.Builder(CourseActivity.this).title(R.string.info)
                            .content(R.string.no_phone_number)
                            .positiveText(R.string.ok)
                            .show();
                }
            }
        });

        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Ending the course always goes through the rating dialog.
                showRateDialog();
            }
        });

        ImageView photo = (ImageView) findViewById(R.id.photo);
        TextView displayName = (TextView) findViewById(R.id.display_name);
        displayName.setText(Utils.ucWords(mDriver.getDisplayName()));

        View.OnClickListener showDriverListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showDriverProfile();
            }
        };

        displayName.setOnClickListener(showDriverListener);
        photo.setOnClickListener(showDriverListener);
        TextView startPlace = (TextView) findViewById(R.id.start_place);
        TextView endPlace = (TextView) findViewById(R.id.end_place);

        // With no photo URL the view keeps its layout image; otherwise the default photo covers
        // loading, empty and failed cases.
        if (mCourse.getDriver().getPhoto() != null)
        {
            DisplayImageOptions options = new DisplayImageOptions.Builder().showImageForEmptyUri(
                    R.drawable.default_photo)
                    .showImageOnFail(R.drawable.default_photo)
                    .showImageOnLoading(R.drawable.default_photo)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .build();
            App.instance().getImageLoader().displayImage(mCourse.getDriver().getPhoto(), photo, options);
        }

        startPlace.setText(mStartPlace.getName());
        endPlace.setText(mEndPlace.getName());

        mStatus = (TextView) findViewById(R.id.status);
        mDuration = mCourse.getDuration();
        mDistance = mCourse.getDistance();
        // Initial text uses the Course's own duration and distance until GetDistance replaces
        // them.
        mStatus.setText(String.format(getString(R.string.reach_client_in),
                Utils.toTime(mCourse.getDuration()),
                Utils.formatDist(mDistance)));

        // Subscribed before the map exists, so early positions are stored in mDriver and used when
        // the marker is created.
        addDataBasePosition();

        // Built once here so every entry point only needs to show it; it must exist before back or
        // the broadcast can arrive.
        createRateDialog();

        findViewById(R.id.back_arrow).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showRateDialog();
            }
        });
        // Paired with the unregister in onDestroy; only the "course_completed" action reaches this
        // receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, new IntentFilter("course_completed"));
    }

    private void showDriverProfile()
    {
        Intent intent = new Intent(this, DriverProfileActivity.class);
        intent.putExtra(DriverProfileActivity.EXTRA_DRIVER, mCourse.getDriver());
        startActivity(intent);
    }

    /**
     * Any broadcast with the "course_completed" action opens the rating dialog, the same as
     * pressing the end button.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            App.debug(LOG_TAG, "BroadcastReceiver >> " + action);
            if (action.equals("course_completed"))
            {
                showRateDialog();
            }
        }
    };

    /**
     * ACTION_DIAL opens the dialer with the number filled in and does not place the call.
     */
    private void call(String phoneNumber)
    {
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        // Uri.encode escapes characters such as '+' or '#', so " +123 " becomes "tel:%2B123" after
        // trimming.
        callIntent.setData(Uri.parse("tel:" + Uri.encode(phoneNumber.trim())));
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(callIntent);
    }

    /**
     * GetDistance posts mTimeDistanceRunnable here 5 s after each result; onDestroy removes any
     * pending post.
     */
    private Handler mTimeDistanceHandler = new Handler();
    private Runnable mTimeDistanceRunnable = new Runnable()
    {
        @Override
        public void run()
        {
        }
    };

    @Override
    protected void onDestroy()
    {
        mTimeDistanceHandler.removeCallbacks(mTimeDistanceRunnable);
        // Must name the same path as addDataBasePosition, or the listener stays attached after the
        // activity is gone.
        App.instance().getDataBase().child("user_metas").child(mCourse.getDriver().getFirebaseId()).removeEventListener(mDriverPositionListener);
        // Frees the speech engine created in onCreate.
        tts.shutdown();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    /**
     * Called with each passenger fix; the position is published under the passenger's own Firebase
     * id whether or not the map is ready.
     */
    @Override
    protected void onPositionLocated(String address, Position position)
    {
        DatabaseReference ref = App.instance().getDataBase().child("user_metas").child(App.instance().getStoredUser().getFirebaseId());
        ref.setValue(position);

        if (map != null)
        {
            // Measured from the pickup marker, not the fix itself, to the driver marker, using the
            // haversine helper.
            float dist = distance(mMyMarker.getPosition().latitude,
                    mMyMarker.getPosition().longitude,
                    mDriverMarker.getPosition().latitude,
                    mDriverMarker.getPosition().longitude);

            // Driver is close enough: play the horn, then announce the arrival, once
            if (!isArrived && dist <= 50)
            {
                // Set before the sound starts so fixes that arrive during playback don't start a
                // second horn.
                isArrived = true;
                // Looks up the raw resource named "horn" by name at runtime.
                int resID = getResources().getIdentifier("horn", "raw", getPackageName());
                final MediaPlayer mediaPlayer = MediaPlayer.create(this, resID);
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                {
                    @Override
                    public void onCompletion(MediaPlayer mp)
                    {
                        // Releases the player, then speaks after the horn ends so the two don't
                        // overlap.
                        mediaPlayer.release();
                        // The four-argument speak exists from API 21; older devices use the
                        // map-based overload.
                        if (Build.VERSION.SDK_INT >= 21)
                        {
                            ttsGreater21(getString(R.string.driver_arrived));
                        } else
                        {
                            ttsUnder20(getString(R.string.driver_arrived));
                        }
                    }
                });
                mediaPlayer.start();
            }

            // Keeps the info window's distance current between Directions results, for example
            // after 120 m has shrunk to 40 m.
            mDriverMarker.setSnippet("à " + Utils.formatDist(dist));
        }

        // Without tracking the camera fits two points: passenger and driver before arrival,
        // passenger and destination after.
        if (map != null && !isTrackingDriver)
        {
            mBuilder = new LatLngBounds.Builder();
            if (isArrived)
            {
                mBuilder.include(mMyMarker.getPosition());
                mBuilder.include(mDestination.getPosition());
            } else
            {
                App.debug(LOG_TAG, "Here ");
                mBuilder.include(mMyMarker.getPosition());
                mBuilder.include(mDriverMarker.getPosition());
            }
            // Moves with no animation and a 30 px margin inside the padding set in onMapReady.
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(mBuilder.build(), 30));
        } else if (map != null)
        {
            // Tracking follows the driver at the same zoom the track button uses.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(mDriverMarker.getPosition(), 12));
        }
    }

    /**
     * Listens on the driver's "user_metas" node and fires once at once and again on each change.
     */
    private void addDataBasePosition()
    {

        mDriverPositionListener = App.instance().getDataBase().child("user_metas").child(mCourse.getDriver().getFirebaseId()).addValueEventListener(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {

                // Null when the node is missing or empty; that case is only logged.
                Position position = dataSnapshot.getValue(Position.class);
                if (position != null)
                {
                    App.debug(LOG_TAG, "Position " + position.toString());
                    // Before the map is ready the position waits in mDriver for the marker.
                    mDriver.setPosition(position);
                    if (mDriverMarker != null)
                        mDriverMarker.setPosition(position.getLatLng());
                } else
                {
                    // The driver marker and mDriver keep their last known position.
                    App.error(LOG_TAG, "Driver meta error " + dataSnapshot.toString());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError)
            {

            }
        });
    }

    private AppCompatButton mTrackDriver;

    /**
     * The language is set only on success; on ERROR the engine keeps its default.
     */
    @Override
    public void onInit(int status)
    {
        if (status != TextToSpeech.ERROR)
        {
            // Only the setting "fr" selects French; every other value falls back to English.
            tts.setLanguage(SettingsHelper.getLanguage().equals("fr") ? Locale.FRENCH : Locale.ENGLISH);
        }
    }

    @SuppressWarnings("deprecation")
    private void ttsUnder20(String text)
    {
        // The legacy overload takes the utterance id inside the params map.
        HashMap<String, String> map = new HashMap<>();
        map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MessageId");
        // QUEUE_FLUSH drops any speech still queued so the arrival message plays at once.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, map);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void ttsGreater21(String text)
    {
        // The id comes from this activity's hash, so every utterance here shares it.
        String utteranceId = this.hashCode() + "";
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
    }

    /**
     * Takes origin and destination as "lat,lng" strings and returns the first leg of the first
     * route, or null on any failure.
     */
    private class GetDistance extends AsyncTask<String, Void, JsonObject>
    {
        @Override
        protected JsonObject doInBackground(String... params)
        {
            String origin = params[0];
            String destination = params[1];
            JsonObject leg = null;
            try
            {
                // Building the parameters to the web service
                String str_origin = "origin=" + origin;
                String str_dest = "destination=" + destination;
                String sensor = "sensor=false";
                String parameters = str_origin + "&" + str_dest + "&" + sensor;
                String output = "json";

                // With origin "1.5,2.5" and destination "1.6,2.6" the query is
                // "origin=1.5,2.5&destination=1.6,2.6&sensor=false".
                String url = "https://maps.googleapis.com/maps/api/directions/" + output + "?" + parameters;

                HttpRequest request = HttpRequest.get(url);
                String rep = request.body();

                App.debug(LOG_TAG, "REsponse direction >> " + rep);

                // A body that isn't JSON, a missing key or an empty routes array all throw, and
                // the catch turns that into a null result.
                JsonObject response = new JsonParser().parse(rep).getAsJsonObject();
                App.debug(LOG_TAG, "GetDurationDistance >> " + response.toString());

                JsonArray routeArray = response.get("routes").getAsJsonArray();
                JsonObject routes = routeArray.get(0).getAsJsonObject();

                JsonArray legs = routes.get("legs").getAsJsonArray();
                // The first leg of the first route; with no waypoints in the request the route has
                // one leg.
                leg = legs.get(0).getAsJsonObject();

                JsonObject distOb = leg.get("distance").getAsJsonObject();
                JsonObject timeOb = leg.get("duration").getAsJsonObject();

                // Reads distance and duration once here so a leg without them fails inside the try
                // rather than on the UI thread.
                App.debug(LOG_TAG, "Hreer " + distOb.get("value").getAsLong() + " " + timeOb.get("value").getAsLong());
            } catch (Exception e)
            {
                e.printStackTrace();
                leg = null;
            }
            // The whole leg is returned; onPostExecute reads the values again on the UI thread.
            return leg;
        }

        @Override
        protected void onPostExecute(JsonObject leg)
        {
            super.onPostExecute(leg);
            // After arrival the result is dropped and nothing is rescheduled.
            if (!isArrived)
            {
                if (leg != null)
                {
                    JsonObject distOb = leg.get("distance").getAsJsonObject();
                    JsonObject timeOb = leg.get("duration").getAsJsonObject();

                    // Uses the numeric "value" fields, meters and seconds, not the display text.
                    mDistance = distOb.get("value").getAsLong();
                    mDuration = timeOb.get("value").getAsLong();
                    mDriverMarker.setSnippet(mCourse.getDriver().getDisplayName()
                            + " à " + Utils.formatDist(mDistance));

                    mDriverMarker.showInfoWindow();
                    mStatus.setText(String.format(getString(R.string.reach_client_in),
                            Utils.toTime(mDuration),
                            Utils.formatDist(mDistance)));
                }

                // Posted even when the leg is null, so a failed lookup still leads to the next
                // post 5 s later.
                mTimeDistanceHandler.postDelayed(mTimeDistanceRunnable, 5000);
            }
        }
    }

    // Haversine distance in meters
    public static float distance(double lat1, double lng1, double lat2, double lng2)
    {
        // Mean Earth radius in meters, so the result is in meters.
        double earthRadius = 6371000;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                        Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // c is the central angle; for 0.001° of latitude at the same longitude it is about
        // 1.745e-5 rad, about 111 m, so the 50 m arrival check needs about 0.00045°.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return (float) (earthRadius * c);
    }

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        // From here on, onPositionLocated can move the camera and markers.
        map = googleMap;
        map.getUiSettings().setMapToolbarEnabled(false);
        map.setOnMapClickListener(this);
        map.setOnMarkerClickListener(this);
        mBuilder = new LatLngBounds.Builder();
        final View infoLayout = findViewById(R.id.info_layout);
        final View form = findViewById(R.id.form);
        // Uses mDriver's position, which the Firebase listener may already have updated; it must
        // be non-null here.
        mDriverMarker = map.addMarker(new MarkerOptions().position(mDriver.getPosition().getLatLng())
                .title(getString(R.string.your_driver))
                .snippet(mDriver.getDisplayName() + "At " + Utils.formatDist(mCourse.getDistance()))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_cab)));
        mDriverMarker.showInfoWindow();
        // The tag is how onMarkerClick tells the driver marker apart from the two place markers,
        // which have no tag.
        mDriverMarker.setTag("driver");

        mMyMarker = addMarker(getString(R.string.your_position),
                mStartPlace.getPosition().getLatLng(),
                mStartPlace.getName(),
                R.drawable.ic_departure_marker);
        mDestination = addMarker(getString(R.string.destination),
                mEndPlace.getPosition().getLatLng(),
                mEndPlace.getName(),
                R.drawable.ic_destination_marker);

        mBuilder.include(mMyMarker.getPosition());
        mBuilder.include(mDriverMarker.getPosition());
        mBuilder.include(mDestination.getPosition());
        // Waits for layout so the form and info panel heights are known before padding the map.
        infoLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // Top padding is the form height plus 100 px and bottom padding the info panel
                // height, so the fitted markers stay clear of both overlays.
                map.setPadding(20, form.getHeight() + 100, 20, infoLayout.getHeight());
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(mBuilder.build(), 30));
                map.setOnMapLoadedCallback(null);
                // Removed after the first pass, so the initial fit and the single GetDistance run
                // happen once.
                infoLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                new GetDistance().execute(mMyMarker.getPosition().latitude + "," + mMyMarker.getPosition().longitude,
                        mDriverMarker.getPosition().latitude + "," + mDriverMarker.getPosition().longitude);
            }
        });

        // A null app course means this course has not been announced yet; storing it here keeps a
        // later onMapReady from sending the messages again.
        if (App.instance().getCourse() == null)
        {
            App.debug(LOG_TAG, "Course before saving >> " + mCourse.toString());
            App.instance().setCourseMode(true);
            App.instance().setCourse(mCourse);
            JsonObject gcmData = new JsonObject();
            JsonObject data = new JsonObject();

            // A fresh Course carries only what the messages need: places, price, client and date,
            // with an id taken from the clock.
            Course course = new Course();
            // The int cast keeps only the low 32 bits of the millisecond time.
            course.setId((int) System.currentTimeMillis());
            course.setStartPlace(mStartPlace);
            course.setPrice(mPrice);
            Client client = App.instance().getStoredUser().toClient(mStartPlace);
            course.setClient(client);
            course.setEndPlace(mEndPlace);
            course.setDate(new Date());
            data.add("course", course.toJson());
            JsonObject allGcmData = new JsonObject();
            // One payload goes out twice: "course_started" to the driver's device token and
            // "course_taken" to the shared course_requests topic.
            allGcmData.addProperty("action", "course_taken");
            allGcmData.add("data", data);
            gcmData.addProperty("action", "course_started");
            gcmData.add("data", data);
            Utils.sendFCMessage(mDriver.getDeviceToken(), gcmData);
            Utils.sendFCMessage("/topics/course_requests", allGcmData);
        }
    }

    /**
     * Builds a place marker with a custom icon; callable only after map is set.
     */
    private Marker addMarker(String title, LatLng position, String snippet, int icon)
    {
        return map.addMarker(new MarkerOptions().position(position)
                .title(title)
                .snippet(snippet)
                .icon(BitmapDescriptorFactory.fromResource(icon)));
    }

    @Override
    public void onBackPressed()
    {
        // Back never leaves directly; the dialog decides whether the course ends.
        showRateDialog();
    }


    private void createRateDialog()
    {
        // autoDismiss is off and the dialog can't be cancelled, so it closes only through the
        // explicit dismiss in each button callback.
        mDialog = new MaterialDialog.Builder(this).autoDismiss(false)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .title(R.string.course_completed)
                .customView(R.layout.dialog_rate, true)
                .positiveText(R.string.finish_course)
                .negativeText(R.string.cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback()
                {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                    {
                        // Cancel only hides the dialog; the course and its app-wide state
                        // continue.
                        dialog.dismiss();
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback()
                {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                    {
                        dialog.dismiss();
                        // Clears the same app state as a completed rating before finishing, so no
                        // stored course outlives this screen.
                        App.instance().setCourseMode(false);
                        App.instance().setCourse(null);
                        finish();
                    }
                })
                .build();

        // Non-null because a custom view was given, but checked before the fields are wired.
        View view = mDialog.getCustomView();
        if (view != null)
        {
            RatingBar ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
            mRatingStatusLayout = view.findViewById(R.id.rate_status_layout);
            mRatingStatus = (TextView) view.findViewById(R.id.rating_status);
            mRateDisplayName = (TextView) view.findViewById(R.id.display_name);
            mRatePhoto = (ImageView) view.findViewById(R.id.photo);
            mRateDisplayName.setText(Utils.ucWords(mCourse.getDriver().getDisplayName()));

            if (mCourse.getDriver().getPhoto() != null)
            {
                DisplayImageOptions options = new DisplayImageOptions.Builder().showImageForEmptyUri(
                        R.drawable.default_photo)
                        .showImageOnFail(R.drawable.default_photo)
                        .showImageOnLoading(R.drawable.default_photo)
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .considerExifParams(true)
                        .build();
                App.instance().getImageLoader().displayImage(mCourse.getDriver().getPhoto(), mRatePhoto, options);
            }
            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener()
            {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
                {
                    // Only user touches send a vote, and each change sends another request.
                    if (fromUser)
                    {
                        mRatingStatusLayout.setVisibility(View.VISIBLE);
                        rateOnServer(rating);
                    }
                }
            });
        }
    }

    /**
     * Votes as a float string; a rating of 4 is sent as "vote=4.0". The reply goes to
     * onResponseCompleted or onResponseFailed.
     */
    private void rateOnServer(float rating)
    {
        NetRequest netRequest = new NetRequest(this);
        netRequest.setOnNetResponseListener(this);
        String url = "http://api.example/api/android/v2/rating/rate?id=" + mCourse.getDriver().getId() + "&vote=" + rating;
        netRequest.load(App.getUrl(url));
    }

    private void showRateDialog()
    {
        // Re-showing the prebuilt dialog keeps the rating bar and status from the last time it was
        // open.
        mDialog.show();
    }

    @Override
    public void onResponseCompleted(JsonObject response, Object tag)
    {
        App.debug(LOG_TAG, response.toString());
        // After a two-second pause to show the confirmation, it runs the same clean-up as the
        // finish button.
        mRatingStatus.setText(getString(R.string.rate_completed));
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                mDialog.dismiss();
                App.instance().setCourseMode(false);
                App.instance().setCourse(null);
                finish();
            }
        }, 2000);
    }

    @Override
    public void onResponseFailed(NetError error, String responseText, Object tag)
    {
        // Failure is only logged; the dialog stays open so the user can rate again or finish.
        App.error(LOG_TAG, "Server error >> " + error.toString() + " | " + responseText);
    }

    @Override
    public void onMapClick(LatLng latLng)
    {
        // Panning by tapping the map stops tracking; tapping the driver marker turns it back on.
        isTrackingDriver = false;
        mTrackDriver.setEnabled(false);
    }

    @Override
    public boolean onMarkerClick(Marker marker)
    {
        try
        {
            // Place markers have no tag and fall through; the catch handles a tag that isn't a
            // String.
            String tag = (String) marker.getTag();
            if (tag != null && tag.equals("driver"))
            {
                mTrackDriver.setEnabled(true);
                isTrackingDriver = true;
            }
        } catch (Exception e)
        {
            mTrackDriver.setEnabled(true);
            isTrackingDriver = false;
        }
        // Returning false keeps the default marker click behavior: show the info window and center
        // on the marker.
        return false;
    }
}
