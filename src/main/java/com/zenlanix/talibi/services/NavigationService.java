/*
 * Drives spoken stop-by-stop guidance along an itinerary handed over in the start intent. A start
 * command resets any earlier run, then sets up speech, a GPS listener and a notification, and
 * calls loadData, whose server reply yields a position that handlePosition routes to
 * getClosestStop on the first fix or to handleLegs afterward. handleLegs finds the current and
 * next stops with a non-zero type, speaks them once the position is within the configured radius,
 * and re-posts the poll every 3 seconds. The stop command, the notification's stop action and
 * arrival at the final stop all end in stopComponent, which undoes the setup.
 */
package com.zenlanix.talibi.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.zenlanix.clibandroid.net.NetError;
import com.zenlanix.clibandroid.net.NetRequest;
import com.zenlanix.clibandroid.net.OnNetResponse;
import com.zenlanix.talibi.App;
import com.zenlanix.talibi.R;
import com.zenlanix.talibi.helpers.SettingsHelper;
import com.zenlanix.talibi.models.Itinerary;
import com.zenlanix.talibi.models.Leg;
import com.zenlanix.talibi.models.Position;
import com.zenlanix.talibi.models.Route;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

public class NavigationService extends Service implements OnNetResponse {

    private static final String LOG_TAG = "NavigationService";
    private static final String ACTION_STOP = "action_stop";
    public static final String ACTION_START = "action_start";

    public static final String EXTRA_ROUTE = "extra_route";

    private TextToSpeech mTTS;

    private LocationManager mLocationManager;
    private MyLocationListener mLocationListener;
    /**
     * Progress through the itinerary: index of the ride being followed, together with
     * mCurrentLegPosition for the leg within it; handleLegs and handlePosition advance them and
     * resetComponent does not clear them.
     */
    private int mCurrentRoutePosition = 0;
    private boolean isFirst = true;
    private int mNextStop;
    private Itinerary mItinerary;
    private int mCurrentLegPosition = 0;
    private Route mCurrentRoute;
    private Leg mCurrentLeg;
    private String currentStopName;
    private String nextStopName;
    private NotificationCompat.Builder mBuilder;

    /**
     * Gate for server replies: onResponseCompleted and onResponseFailed act only while this is
     * true, so a reply landing after a stop command is dropped.
     */
    private boolean isWorking;

    private Handler mHandler = new Handler();
    /**
     * Each run performs one poll; it is posted with a 3 second delay after each handled position
     * and after each failed request, which forms the polling loop.
     */
    private Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            loadData();
        }
    };

    @Override public IBinder onBind(Intent intent) {

        return null;
    }


    /**
     * Only the two actions are acted on; a null intent on a sticky restart, or one without an
     * action, changes nothing. A start tears down the previous run first, so a second start does
     * not leave a second listener or speech engine behind.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            if (action.equals(ACTION_START)) {
                resetComponent();
                isWorking = true;
                handleActionStart(intent);
            } else if (action.equals(ACTION_STOP)) {
                isWorking = false;
                stopComponent();
            }
        }

        return START_STICKY;
    }

    private void stopComponent() {
        resetComponent();
        stopSelf();
    }

    /**
     * Releases what a start creates and removes notification 1, the id updateNotification posts
     * under. Because mHandler is nulled, handleActionStart must create a fresh one before any poll
     * is re-posted; mBuilder is kept and reused.
     */
    private void resetComponent() {
        if (mTTS != null) {
            try {
                mTTS.shutdown();
            }catch (Exception e) {
                e.printStackTrace();
            }

            mTTS = null;
        }

        if (mLocationListener != null && mLocationManager != null) {
            mLocationManager.removeUpdates(mLocationListener);
        }

        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
        }

        mHandler = null;
        mLocationManager = null;
        mLocationListener = null;

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1);
    }

    private void handleActionStart(final Intent intent) {

        mItinerary = intent.getParcelableExtra(EXTRA_ROUTE);

        // resetComponent() cleared the handler; polling needs a fresh one.
        mHandler = new Handler();

        updateNotification(getString(R.string.audio_navigation_starting));

        // The language is chosen in onInit, once the engine reports ready: English when the
        // setting is "en", French for any other value.
        mTTS = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {

            @Override public void onInit(int status) {
                mTTS.setLanguage(SettingsHelper.getLanguage().equals("en") ? Locale.ENGLISH : Locale.FRENCH);
            }
        });

        mLocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        mLocationListener = new MyLocationListener();

        // Fixes come at most every 5000 ms or 10 m; the listener only shows a toast, so navigation
        // runs on the server-polled positions instead.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, mLocationListener);

        loadData();
    }

    @Override public void onDestroy() {
        // Whoever stops the service, the location listener, the speech engine and the polling go
        // with it.
        resetComponent();
        super.onDestroy();
    }

    private void createNotification() {
        Intent intent = new Intent(this, NavigationService.class);
        intent.setAction(ACTION_STOP);
        // The notification's stop action sends ACTION_STOP back to onStartCommand, so tapping it
        // ends the run through stopComponent.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);

        mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.audio_navigation))
                .setContentText(getString(R.string.audio_navigation_starting))
                .addAction(R.drawable.ic_delete_black, getString(R.string.action_stop), pendingIntent);
    }

    /**
     * The builder is created on first use and afterwards only its text changes, so each update
     * replaces notification 1 rather than adding another.
     */
    private void updateNotification(String message) {
        if (mBuilder == null) {
            createNotification();
        }

        mBuilder.setContentText(message);
        int notificationId = 1;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Builds the notification and issues it.
        notificationManager.notify(notificationId, mBuilder.build());
    }

    private void loadData() {
        NetRequest netRequest = new NetRequest(this);
        netRequest.setOnNetResponseListener(this);
        // The reply arrives in onResponseCompleted or onResponseFailed, where the next poll gets
        // scheduled; loadData itself does not repeat.
        netRequest.load("http://transit.example/api/android/mock/location");
    }

    @Override public void onResponseCompleted(final JsonObject response, Object tag) {
        App.debug(LOG_TAG, "Server >>" + response.toString());
        if (isWorking) {
            Position currentLocation = Position.fromLatLngString(response.get("data").getAsString());
            handlePosition(currentLocation);
        }
    }

    @Override public void onResponseFailed(NetError netError, String s, Object o) {
        // A failed poll is followed by the next one.
        if (isWorking && mHandler != null) mHandler.postDelayed(mRunnable, 3000);
    }

    /**
     * Accepts either an Android Location or a Position so both sources can share this dispatcher;
     * any other type fails the Position cast.
     */
    private void handlePosition(Object object) {

        double currentLatitude, currentLongitude;

        if (object instanceof Location) {
            Location location = (Location) object;
            currentLatitude = location.getLatitude();
            currentLongitude = location.getLongitude();
        } else {
            Position pos = (Position) object;
            currentLatitude = pos.getLatitude();
            currentLongitude = pos.getLongitude();
        }

        // On the first position no ride is chosen yet, so the nearest stop sets the start. Past
        // the last leg of a ride with another ride left, the next ride starts from its first leg;
        // past the last leg of the final ride, arrival is announced and the service stops 5
        // seconds later.
        if (mCurrentRoute == null) {
            updateNotification(getString(R.string.audio_navigation_starting));
            getClosestStop(currentLatitude, currentLongitude);
        } else if (mCurrentLegPosition < mCurrentRoute.getLegs().size()) {
            handleLegs(currentLatitude, currentLongitude);
        } else if (mCurrentRoutePosition + 1 < mItinerary.getRoutes().size()) {
            mCurrentRoutePosition += 1;
            mCurrentLegPosition = 0;
            handleLegs(currentLatitude, currentLongitude);
        } else if (mCurrentLegPosition >= mCurrentRoute.getLegs().size()) {
            String msg = getString(R.string.arrived_to_destination);
            mTTS.speak(msg, TextToSpeech.QUEUE_FLUSH, null);
            updateNotification(msg);
            new Handler().postDelayed(new Runnable() {
                public void run(){
                    App.error(LOG_TAG , " Stopping service");
                    stopComponent();
                }
            }, 5000);
        }
    }


    /**
     * Returns the index of the first smallest element, or -1 for an empty list; the strict
     * less-than keeps the earlier index on ties, so [5, 2, 2] gives 1.
     */
    public static <T extends Comparable<T>> int findMinIndex(List<T> xs) {
        int minIndex = -1;
        if (xs.isEmpty()) return minIndex;

        ListIterator<T> itr = xs.listIterator();
        T min = itr.next(); // first element as the current minimum
        minIndex = itr.previousIndex();
        while (itr.hasNext()) {
            T curr = itr.next();
            if (curr.compareTo(min) < 0) {
                min = curr;
                minIndex = itr.previousIndex();
            }
        }
        return minIndex;
    }

    private void getClosestStop(double currentLatitude, double currentLongitude) {
        ArrayList<Float> distances = new ArrayList<>();

        // Only the first ride's legs are measured; distanceBetween writes the distance in meters
        // into distance[0].
        Route route = mItinerary.getRoutes().get(0);

        for (int k=0; k < route.getLegs().size(); k++) {

            float[] distance = new float[2];

            Leg leg = route.getLegs().get(k);

            Location.distanceBetween( currentLatitude, currentLongitude,
                    leg.getPosition().getLatitude(), leg.getPosition().getLongitude(), distance);

            distances.add(distance[0]);
        }

        // The nearest leg can have type 0; handleLegs then moves forward to the first leg at or
        // after it with a non-zero type.
        mCurrentLegPosition = findMinIndex(distances);
        handleLegs(currentLatitude, currentLongitude);
    }

    /**
     * With leg types [0, 1, 0, 1] and the index at 0, getValidLeg moves it to 1 and getNextValid
     * returns 3; within the radius of leg 1 both stop names are spoken and the index jumps to 3.
     * Later, leg 3 has no successor, so the index is pushed past the end to hand over to the next
     * ride or, on the last ride, arrival is announced.
     */
    private void handleLegs(double currentLatitude, double currentLongitude) {

        mCurrentRoute = mItinerary.getRoutes().get(mCurrentRoutePosition);

        mCurrentLeg = getValidLeg();

        String msg = getString(R.string.audio_navigation_starting);

        // When no leg from the current index on has a non-zero type, nothing is announced and no
        // poll is re-posted, so the loop stops here.
        if (mCurrentLeg != null) {
            currentStopName = mCurrentLeg.getName();
            App.debug(LOG_TAG , "Legposition " + mCurrentLegPosition);
            int nextStopPosition = getNextValid();
            App.debug(LOG_TAG , "Nex stop position ==" +nextStopPosition);

            if (nextStopPosition >= 0) {
                nextStopName = mCurrentRoute.getLegs().get(nextStopPosition).getName();
                App.debug(LOG_TAG ,"Next stop name " + nextStopName);
            }

            float[] distance = new float[2];

            Location.distanceBetween( currentLatitude, currentLongitude,
                    mCurrentLeg.getPosition().getLatitude(), mCurrentLeg.getPosition().getLongitude(), distance);

            // Outside the radius nothing changes and the same stop is checked again on the next
            // poll.
            if ( distance[0] > SettingsHelper.getDistanceRadius() ) {
                App.debug(LOG_TAG , "Outside " + distance[0]);
            } else{

                App.debug(LOG_TAG , "InSideside " + distance[0]);

                if (nextStopPosition == -1 && mCurrentRoutePosition + 1 < mItinerary.getRoutes().size()) {
                    // last stop of this ride: the next poll goes on to the next ride, which
                    // announces this stop and its next one
                    mCurrentLegPosition = mCurrentRoute.getLegs().size();
                } else if (nextStopPosition == -1) {
                    //we are at destination
                    msg = getString(R.string.arrived_to_destination);
                    updateNotification(msg);
                    mTTS.speak(msg, TextToSpeech.QUEUE_FLUSH, null);
                    // This 2 second stop runs before the 3 second poll posted below and removes it
                    // through resetComponent.
                    new Handler().postDelayed(new Runnable() {
                        public void run(){
                            App.error(LOG_TAG , " Stopping service");
                            stopComponent();
                        }
                    }, 2000);
                } else {
                    // The index moves to the announced next stop, which becomes the stop checked
                    // against the radius on later polls.
                    msg = String.format(getString(R.string.audio_navigation_current_next_stop), currentStopName, nextStopName);
                    mCurrentLegPosition = nextStopPosition;
                    updateNotification(msg);
                    mTTS.speak(msg, TextToSpeech.QUEUE_FLUSH, null);
                }
            }

            // Re-posted after every handled leg, inside or outside the radius, which keeps polling
            // 3 seconds apart.
            mHandler.postDelayed(mRunnable, 3000);
        }
    }

    /**
     * Finds the first leg after the current index in the current ride whose type is non-zero, or
     * -1 when none remains, which handleLegs reads as the last stop of the ride.
     */
    private int getNextValid() {

        if (mCurrentLegPosition + 1 <= mCurrentRoute.getLegs().size()) {
            for (int i=mCurrentLegPosition + 1; i < mCurrentRoute.getLegs().size(); i++) {
                Leg leg = mItinerary.getRoutes().get(mCurrentRoutePosition).getLegs().get(i);
                if (leg.getType() != 0) {
                    return i;
                }
            }

            return -1;
        }

        return -1;
    }

    /**
     * Moves mCurrentLegPosition to the first leg at or after it with a non-zero type and returns
     * that leg, so type 0 legs are never treated as stops; returns null, leaving the index
     * unchanged, when none is left.
     */
    private Leg getValidLeg() {
        for (int i = mCurrentLegPosition; i < mCurrentRoute.getLegs().size(); i++) {
            Leg leg = mCurrentRoute.getLegs().get(i);
            if (leg.getType() != 0) {
                mCurrentLegPosition = i;
                return leg;
            }
        }

        return null;
    }


    /**
     * Each GPS fix is only shown as a toast; it is never passed to handlePosition.
     */
    private class MyLocationListener implements LocationListener {

        @Override public void onLocationChanged(Location loc) {

            Toast.makeText(getBaseContext(),"Location changed: Lat: " + loc.getLatitude()
                            + " Lng: " + loc.getLongitude(), Toast.LENGTH_SHORT).show();
        }

        @Override public void onProviderDisabled(String provider) {}
        @Override public void onProviderEnabled(String provider) {}
        @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    }
}
