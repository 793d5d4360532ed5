package com.zenlanix.talibi.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.database.Exclude;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A point on the map. Its JSON, Firebase and API forms all use the keys "latitude" and
 * "longitude"; its string form is "latitude,longitude", fit for a URL path segment.
 */
public class Position implements Parcelable {

    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?([eE]-?\\d+)?");

    private double latitude;
    private double longitude;

    public Position() {
    }

    public Position(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    protected Position(Parcel in) {
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    public static final Creator<Position> CREATOR = new Creator<Position>() {
        @Override
        public Position createFromParcel(Parcel in) {
            return new Position(in);
        }

        @Override
        public Position[] newArray(int size) {
            return new Position[size];
        }
    };

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Exclude
    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("latitude", latitude);
        result.put("longitude", longitude);
        return result;
    }

    public JsonObject toJson() {
        JsonObject object = new JsonObject();
        object.addProperty("latitude", latitude);
        object.addProperty("longitude", longitude);
        return object;
    }

    /**
     * Reads its own toJson and the flat stop and place objects of the API, which carry the same
     * two keys beside their other fields.
     */
    public static Position fromJson(JsonObject object) {
        return new Position(object.get("latitude").getAsDouble(), object.get("longitude").getAsDouble());
    }

    @Override
    public String toString() {
        return latitude + "," + longitude;
    }

    /**
     * Six decimals, about ten centimetres.
     */
    public String toSimpleString() {
        return String.format(Locale.US, "%.6f,%.6f", latitude, longitude);
    }

    /**
     * Reads toString and toSimpleString.
     */
    public static Position fromString(String content) {
        String[] parts = content.split(",");
        return new Position(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
    }

    /**
     * Reads the mock-location answer, a text holding the latitude then the longitude, such as
     * "lat/lng: (14.6937,-17.44406)". Null when it holds fewer than two numbers.
     */
    public static Position fromLatLngString(String content) {
        Matcher matcher = NUMBER.matcher(content);
        if (!matcher.find()) return null;
        double latitude = Double.parseDouble(matcher.group());
        if (!matcher.find()) return null;
        return new Position(latitude, Double.parseDouble(matcher.group()));
    }
}
