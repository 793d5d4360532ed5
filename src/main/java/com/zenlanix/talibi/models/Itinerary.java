/*
 * Holds one computed trip: total distance, duration and an ordered list of Route legs. It converts
 * to three forms: a Parcel for Android components, a nested map for Firebase that includes the id,
 * and a Gson JsonObject that leaves the id out, which fromJson reads back. toString returns that
 * JSON text.
 */
package com.zenlanix.talibi.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.Exclude;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Itinerary implements Parcelable {
    private static final String LOG_TAG = "Itinerary";

    private int id;
    private double distance;
    private long duration;
    /**
     * Starts empty so that toMap, toJson and writeToParcel work on a new itinerary with no routes
     * added.
     */
    private ArrayList<Route> routes = new ArrayList<>();

    public Itinerary(){}

    private Itinerary(Parcel in) {
        id = in.readInt();
        distance = in.readDouble();
        duration = in.readLong();
        // Rebuilds each Route through Route.CREATOR; the order of reads must match writeToParcel.
        routes = in.createTypedArrayList(Route.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeDouble(distance);
        dest.writeLong(duration);
        dest.writeTypedList(routes);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public static final Creator<Itinerary> CREATOR = new Creator<Itinerary>() {
        @Override
        public Itinerary createFromParcel(Parcel in) {
            return new Itinerary(in);
        }

        @Override
        public Itinerary[] newArray(int size) {
            return new Itinerary[size];
        }
    };

    public ArrayList<Route> getRoutes() {
        return routes;
    }

    public void setRoutes(ArrayList<Route> routes) {
        this.routes = routes;
    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("id", getId());
        result.put("distance", getDistance());
        result.put("duration", getDuration());
        result.put("routes", getRoutesMap());

        return result;
    }

    /**
     * Keys routes by their list index as strings, so two routes give {"0": ..., "1": ...} and each
     * entry's position can be recovered from its key.
     */
    private Map<String, Object> getRoutesMap() {
        HashMap<String, Object> result = new HashMap<>();

        for(int i=0; i<getRoutes().size(); i++){
            Route route = getRoutes().get(i);
            result.put(String.valueOf(i), route.toMap());
        }

        return result;
    }

    private JsonArray getRouteJson(){
        JsonArray result = new JsonArray();

        for(int i=0; i<getRoutes().size(); i++){
            Route route = getRoutes().get(i);
            result.add(route.toJson());
        }

        return result;
    }

    /**
     * The list goes under the key "route" (singular), the name fromJson expects. The id is not
     * written, so a round trip yields id 0.
     */
    public JsonObject toJson(){
        JsonObject object = new JsonObject();
        object.addProperty("distance", getDistance());
        object.addProperty("duration", getDuration());
        object.add("route", getRouteJson());

        return object;
    }

    @Override
    public String toString(){
        return toJson().toString();
    }

    /**
     * The keys distance, duration and route must all be present, because Gson's get returns null
     * for a missing key and the call that follows then throws. Each array element must be an
     * object.
     */
    public static Itinerary fromJson(JsonObject object){
        Itinerary itinerary = new Itinerary();
        itinerary.setDistance(object.get("distance").getAsDouble());
        itinerary.setDuration(object.get("duration").getAsLong());

        JsonArray routeArray = object.get("route").getAsJsonArray();
        ArrayList<Route> routes = new ArrayList<>();
        for(int i=0; i<routeArray.size(); i++){
            Route route = Route.fromJson(routeArray.get(i).getAsJsonObject());
            routes.add(route);
        }

        itinerary.setRoutes(routes);

        return itinerary;
    }
}
