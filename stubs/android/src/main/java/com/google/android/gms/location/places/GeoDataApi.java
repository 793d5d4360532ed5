// Stand-in for Google Play services places (host program: the Play services app, absent here).
// getPlaceById asks Google's place-details web API for each id, as the Play services app would,
// on a background thread, and hands the places found with their status.
package com.google.android.gms.location.places;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class GeoDataApi {
    private static final String DETAILS_URL = "https://maps.googleapis.com/maps/api/place/details/json?placeid=";

    /**
     * The client argument is ignored here, while Play services needs a client connected with the
     * Places API; each id is fetched by its own web request, one after another.
     */
    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, final String... placeIds) {
        return new PendingResult<>(new Callable<PlaceBuffer>() {
            @Override
            public PlaceBuffer call() {
                List<Place> places = new ArrayList<>();
                try {
                    for (String id : placeIds) {
                        JsonObject answer = JsonParser.parseString(
                                HttpRequest.get(DETAILS_URL + URLEncoder.encode(id, "UTF-8")).body()).getAsJsonObject();
                        if (!"OK".equals(answer.get("status").getAsString()))
                            return new PlaceBuffer(places, new Status(Status.INTERNAL_ERROR, answer.get("status").getAsString()));
                        JsonObject result = answer.getAsJsonObject("result");
                        JsonObject location = result.getAsJsonObject("geometry").getAsJsonObject("location");
                        places.add(new DetailsPlace(result.get("name").getAsString(),
                                new LatLng(location.get("lat").getAsDouble(), location.get("lng").getAsDouble())));
                    }
                } catch (HttpRequest.HttpRequestException | IOException e) {
                    return new PlaceBuffer(places, new Status(Status.NETWORK_ERROR, e.getMessage()));
                }
                return new PlaceBuffer(places, new Status(Status.SUCCESS, null));
            }
        });
    }

    private static final class DetailsPlace implements Place {
        private final String name;
        private final LatLng latLng;

        DetailsPlace(String name, LatLng latLng) {
            this.name = name;
            this.latLng = latLng;
        }

        @Override
        public CharSequence getName() {
            return name;
        }

        @Override
        public LatLng getLatLng() {
            return latLng;
        }
    }
}
