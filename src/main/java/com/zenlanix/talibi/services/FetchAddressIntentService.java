package com.zenlanix.talibi.services;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;
import com.zenlanix.talibi.App;
import com.zenlanix.talibi.R;
import com.zenlanix.talibi.helpers.SettingsHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchAddressIntentService extends IntentService {
    
    private static final String LOG_TAG = "FetchAddressIS";

    public static final String PACKAGE_NAME = "com.zenlanix.talibi";

    public static final String RECEIVER = PACKAGE_NAME + ".RECEIVER";

    public static final String RESULT_DATA_KEY = PACKAGE_NAME + ".RESULT_DATA_KEY";

    public static final String LOCATION_DATA_EXTRA = PACKAGE_NAME + ".LOCATION_DATA_EXTRA";

    protected ResultReceiver mReceiver;

    /**
     * The result code that will be sent back if there is a failure.
     */
    public static final int FAILURE_RESULT = 1;

    /**
     * The result code that will be sent back if there is a success.
     */
    public static final int SUCCESS_RESULT = 0;
    
    public FetchAddressIntentService() {
        super(LOG_TAG);
    }

    /**
     * This will be called on a background thread by the IntentService, once
     * for each call to startService().
     * @param intent The intent used to call startService().
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        String errorMessage = "";

        App.debug(LOG_TAG, "Running Address fetch");

        mReceiver = intent.getParcelableExtra(RECEIVER);

        // Check if receiver was properly registered.
        if (mReceiver == null) {
            App.error(LOG_TAG, "No receiver received. There is nowhere to send the results.");
            return;
        }

        // Get the location passed to this service through an extra.
        Location location = intent.getParcelableExtra(LOCATION_DATA_EXTRA);

        if (location == null) {
            errorMessage = getString(R.string.no_location_data_provided);
            App.error(LOG_TAG, errorMessage);
            deliverResultToReceiver(FAILURE_RESULT, errorMessage, location);
            return;
        }

        List<Address> addresses = null;
        App.debug(LOG_TAG, "Fetching address");

        Locale myLocale = new Locale(SettingsHelper.getLanguage());
        Geocoder geocoder = new Geocoder(this, myLocale);

        try {
            addresses = geocoder.getFromLocation(
                    location.getLatitude(),
                    location.getLongitude(),
                    // Get just a single address.
                    1);
        } catch (IOException ioException) {
            // Catch network or other I/O problems.
            errorMessage = getString(R.string.service_not_available);
            App.error(LOG_TAG, errorMessage + " " + ioException.getMessage());
        } catch (IllegalArgumentException illegalArgumentException) {
            // Catch invalid latitude or longitude values.
            errorMessage = getString(R.string.invalid_lat_long_used);
            App.error(LOG_TAG, errorMessage + ". " +
                    "Latitude = " + location.getLatitude() +
                    ", Longitude = " +
                    location.getLongitude() + illegalArgumentException.getMessage()
            );
        }

        // Handle case where no address was found.
        if (addresses == null || addresses.size()  == 0) {
            if (errorMessage.isEmpty()) {
                errorMessage = getString(R.string.no_address_found);
                Log.e(LOG_TAG, errorMessage);
            }
            deliverResultToReceiver(FAILURE_RESULT, errorMessage,location);
        } else {
            Address address = addresses.get(0);
            ArrayList<String> addressFragments = new ArrayList<String>();
            // Fetch the address lines using getAddressLine,
            // join them, and send them to the receiver.
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                addressFragments.add(address.getAddressLine(i));
            }

            App.debug(LOG_TAG, getString(R.string.address_found));

            String addressLine = TextUtils.join(" ",addressFragments);
            addressLine=addressLine.replace(",", " ");
            
            // Ask the server for a named place here; the plain address is kept if none is found.
            try {
                String finderUrl = "http://transit.example/api/place_finder?location=" + URLEncoder.encode(addressLine, "UTF-8")+"," + location.getLatitude() + "," + location.getLongitude() ;

                HttpRequest httpRequest = HttpRequest.get(finderUrl);
                String body = httpRequest.body();
    
                JsonParser jsonParser = new JsonParser();
                JsonObject jsonResponse = jsonParser.parse(body).getAsJsonObject();
    
                if (jsonResponse.get("status").getAsString().equals("ok")) {
                    JsonArray locations = jsonResponse.get("entries").getAsJsonArray();
                    addressLine = locations.get(0).getAsJsonObject().get("name").getAsString();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            deliverResultToReceiver(SUCCESS_RESULT,addressLine,location);
                        
        }
    }

    /**
     * Sends a resultCode and message to the receiver.
     */
    private void deliverResultToReceiver(int resultCode, String message,Location location) {
        Bundle bundle = new Bundle();
        bundle.putString(RESULT_DATA_KEY, message);
        bundle.putParcelable(LOCATION_DATA_EXTRA, location);
        mReceiver.send(resultCode, bundle);
    }

}
