/*
 * Location updates run only between onResume and onPause: each resume registers this activity with
 * whichever of the GPS and network providers exist, and each pause removes it. Subclasses get
 * results by overriding onPositionLocated, which runs on the main thread once the address lookup
 * service answers. The Google API client is auto-managed by this activity, and its connection
 * failures come to onConnectionFailed.
 */
package com.zenlanix.talibi.activities;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.os.ResultReceiver;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.Places;
import com.zenlanix.talibi.App;
import com.zenlanix.talibi.models.Position;
import com.zenlanix.talibi.services.FetchAddressIntentService;

/**
 * A screen that follows the device's location: each fix goes to onLocationChanged, is stored as
 * the last position, and is turned into an address by FetchAddressIntentService; the address
 * (stored as the last address when one was found) and the position then go to
 * onPositionLocated. It also holds the GoogleApiClient for Google's place details.
 */
public class BaseActivity extends AppCompatActivity implements LocationListener, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Passed to requestLocationUpdates as the minimum time (ms) and minimum distance (m) between
     * updates.
     */
    private static final long MIN_TIME = 5000;
    private static final float MIN_DISTANCE = 10;

    protected GoogleApiClient mGoogleApiClient;
    private LocationManager mLocationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle
        // and routes failures to onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Places.GEO_DATA_API)
                .build();
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                // Providers absent from the device are skipped; a missing location permission is
                // logged per provider and leaves the screen without updates from that provider.
                if (mLocationManager.getProvider(provider) != null)
                    mLocationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, this);
            } catch (SecurityException e) {
                App.error("BaseActivity", "No location permission: " + e.getMessage());
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mLocationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        final Position position = new Position(location.getLatitude(), location.getLongitude());
        App.instance().setLastPosition(position);

        Intent intent = new Intent(this, FetchAddressIntentService.class);
        // The handler posts onto the main looper, so onReceiveResult runs on the UI thread; it
        // captures this fix's position, so each address is paired with its own fix even when newer
        // fixes arrive meanwhile.
        intent.putExtra(FetchAddressIntentService.RECEIVER, new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                String address = resultData.getString(FetchAddressIntentService.RESULT_DATA_KEY);
                // On failure the lookup's string is still passed on but not stored as the last
                // address; the last position was stored above either way.
                if (resultCode == FetchAddressIntentService.SUCCESS_RESULT)
                    App.instance().setLastAddress(address);
                // Skips the callback once the activity is finishing, since the answer can arrive
                // after the user has left.
                if (!isFinishing())
                    onPositionLocated(address, position);
            }
        });
        intent.putExtra(FetchAddressIntentService.LOCATION_DATA_EXTRA, location);
        startService(intent);
    }

    /**
     * A fix and its address (or, when none was found, the reason) have arrived.
     */
    protected void onPositionLocated(String address, Position position) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        App.error("BaseActivity", "Google API connection failed: " + connectionResult.getErrorMessage());
    }
}
