/*
 * Lets the user pick a stop near their location on a map and returns it to the caller. Once
 * BaseActivity reports a located position, getClosestStop requests nearby stops. A background task
 * parses them into mPlaces and marker options, and onPostExecute draws the markers, preselects the
 * first stop, enables the select button and fits the camera around them. Clicking a marker
 * replaces the selection, using the index stored as the marker's tag. The select button returns
 * the chosen Place under "extra_location_stop" with RESULT_OK, and the back arrow returns
 * RESULT_CANCELED.
 */
package com.zenlanix.talibi.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.Toast;

import com.zenlanix.clibandroid.net.NetError;
import com.zenlanix.clibandroid.net.NetRequest;
import com.zenlanix.clibandroid.net.OnNetResponse;
import com.zenlanix.talibi.App;
import com.zenlanix.talibi.R;
import com.zenlanix.talibi.models.Place;
import com.zenlanix.talibi.models.Position;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonObject;

import java.util.ArrayList;

/**
 * Stop selection activity
 */
public class ClosestStopActivity extends BaseActivity implements OnNetResponse, OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener,View.OnClickListener {

    private static final String LOG_TAG = "ClosestStopActivity";

    /**
     * Set in onMapReady; onPostExecute adds the stop markers to this map.
     */
    private GoogleMap map;
    /**
     * The stop the select button returns; it is set to the first result after a lookup and
     * replaced on each marker click.
     */
    private Place mPlace;
    private Position mPosition;
    private String mAddress;
    /**
     * Marker options are built off the main thread, and the markers themselves are only added to
     * the map in onPostExecute.
     */
    private ArrayList<MarkerOptions> mMarkersOptions = new ArrayList<>();
    private ArrayList<Marker> mMarkers = new ArrayList<>();
    private ArrayList<Place> mPlaces = new ArrayList<>();
    private EditText mAddressText;

    private SpinKitView mLoader;
    private AppCompatButton mSelectStopButton;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_closest_stop);

        // Adding action for "Select stop"  button
        mSelectStopButton = (AppCompatButton) findViewById(R.id.select_stop_button);
        // Stays disabled until the results of the first lookup are shown.
        mSelectStopButton.setEnabled(false);
        mSelectStopButton.setOnClickListener(this);

        // Adding on click listener for "Back" button
        View btnBack = findViewById(R.id.back_arrow);
        btnBack.setOnClickListener(this);

        mLoader = (SpinKitView) findViewById(R.id.loader);
        mAddressText = (EditText) findViewById(R.id.address_title);
        // The field only displays the located address or the chosen stop name; it cannot be
        // focused for typing.
        mAddressText.setFocusable(false);
        mAddressText.setFocusableInTouchMode(false);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady is called later with the map.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        map.setMyLocationEnabled(true);
        map.getUiSettings().setMapToolbarEnabled(false);

        final View form = findViewById(R.id.form);
        ViewTreeObserver vto = form.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Pads the map so the markers and the camera fit between the top form and the
                // bottom button. For example, a 200 px form and a 100 px button give a top padding
                // of 240, a bottom padding of 140 and 20 on each side.
                map.setPadding(20, form.getHeight() + 40, 20, mSelectStopButton.getHeight() + 40);
                // The listener is removed after the first layout pass, so the padding is set once,
                // from the measured heights.
                form.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
        map.setOnMarkerClickListener(this);
    }

    @Override
    protected void onPositionLocated(String address, Position position) {
        super.onPositionLocated(address, position);
        // Only the first located position triggers a lookup, and later location updates are
        // ignored until a lookup fails. A marker click also sets mPosition.
        if(mPosition == null) {
            this.mPosition = position;
            this.mAddress = address;
            getClosestStop();
        }
    }

    private void getClosestStop() {
        NetRequest netRequest = new NetRequest(this);
        netRequest.setOnNetResponseListener(this);
        // The located latitude and longitude become segments of the request path.
        final String url = "http://transit.example/api/get_closest_stop/" + mPosition.getLatitude() + "/" + mPosition.getLongitude() + "/5";
        netRequest.load(App.getUrl(url));
    }

    @Override
    public void onResponseCompleted(JsonObject response, Object tag) {
        mLoader.setVisibility(View.GONE);
        App.debug(LOG_TAG, "Response >> Get closest stop" + response.toString());
        new StopParserTask().execute(response);
    }

    @Override
    public void onResponseFailed(NetError error, String responseText, Object tag) {
        App.debug(LOG_TAG, "Error >> " + responseText + " | " + error.toString());
        // The loader goes, and the next located position looks up again.
        mLoader.setVisibility(View.GONE);
        mPosition = null;
        Toast.makeText(this, getString(R.string.server_response_error), Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {

        mPlace = new Place();
        mPlace.setPosition(new Position(marker.getPosition().latitude,marker.getPosition().longitude));
        // The tag is the index set in onPostExecute and selects the stop id from mPlaces, while
        // the position and name come from the marker itself.
        mPlace.setId(mPlaces.get((int)marker.getTag()).getId());
        mPlace.setName(marker.getTitle());
        mPosition = mPlace.getPosition();
        mAddress = mPlace.getName();
        mAddressText.setText(mAddress);
        // Returning false keeps the map's default marker behaviour, which centres on the marker
        // and opens its info window.
        return false;
    }

    // Implement onclick listener of the activity
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if(id == R.id.select_stop_button) {
            // mPlace stays null when a lookup returned no stops and no marker was clicked, so the
            // user is asked to pick one.
            if(mPlace!=null) {
                Intent intent = new Intent();
                intent.putExtra("extra_location_stop", mPlace);
                setResult(RESULT_OK, intent);
                finish();
            }else{
                Toast.makeText(ClosestStopActivity.this,getString(R.string.select_stop_required),Toast.LENGTH_SHORT).show();
            }
        } else if(id == R.id.back_arrow){
            setResult(RESULT_CANCELED);
            finish();
        }
    }


    /**
     * Parse closest stops responses
     */
    private class StopParserTask extends AsyncTask<JsonObject, Void, Void> {

        @Override
        protected Void doInBackground(JsonObject... params) {
            JsonObject response = params[0];
            ArrayList<Place> results = Place.fromJson(response.get("entries").getAsJsonArray());

            // mPlaces is replaced with this lookup's stops, which onPostExecute and onMarkerClick
            // then index.
            mPlaces.clear();
            mPlaces.addAll(results);

            for (int i = 0; i < results.size(); i++) {
                Place p = results.get(i);
                MarkerOptions options = new MarkerOptions().position(p.getPosition().getLatLng())
                        .title(p.getName());
                mMarkersOptions.add(options);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The located address is shown until a marker click replaces it with a stop name.
            mAddressText.setText(mAddress);
            mSelectStopButton.setEnabled(true);
            mSelectStopButton.setText(getString(R.string.select_stop));

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            mMarkers.clear();
            for (int i = 0; i < mMarkersOptions.size(); i++) {
                Marker m = map.addMarker(mMarkersOptions.get(i));
                m.setTag(i); // Set tag in order to identify the marker
                mMarkers.add(m);
                builder.include(m.getPosition());
            }

            // The first stop is preselected with its info window open, so the select button works
            // without a marker click.
            if (mMarkers.size() > 0) {
                mMarkers.get(0).showInfoWindow();
                mPlace = mPlaces.get(0);
            }

            // Bounds can only be built from at least one location
            if (mMarkers.size() > 0) {
                final LatLngBounds bounds = builder.build(); // Get locations bounds
                // 30 px of padding keeps the outermost markers away from the edge of the map's
                // padded area.
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 30));
            }
        }
    }

}
