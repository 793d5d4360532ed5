/*
 * Holds one bus route between two places: its bus, direction, distance, duration and an ordered
 * list of legs. The Parcel constructor and writeToParcel pass a route between Android components.
 * toMap builds nested maps for Firebase, and toJson builds a Gson tree with snake_case keys, which
 * toString prints. fromJson reads a different shape (from, to, detail and a bus with a bare
 * operator id), so it does not invert toJson. Nested Place, Bus and Leg objects convert themselves
 * through their own matching methods.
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

public class Route implements Parcelable {
    private Place startPlace;
    private Place endPlace;
    private Bus bus;
    private String direction;
    private double distance;
    private long duration;
    /**
     * Starts as an empty list so that the map and JSON builders can loop over a new Route; setLegs
     * can still replace it with null.
     */
    private ArrayList<Leg> legs = new ArrayList<>();

    public Route() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, since a change in order or type
     * would shift every later value.
     */
    private Route(Parcel in) {
        startPlace = in.readParcelable(Place.class.getClassLoader());
        endPlace = in.readParcelable(Place.class.getClassLoader());
        bus = in.readParcelable(Bus.class.getClassLoader());
        direction = in.readString();
        distance = in.readDouble();
        duration = in.readLong();
        legs = in.createTypedArrayList(Leg.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(startPlace, flags);
        dest.writeParcelable(endPlace, flags);
        dest.writeParcelable(bus, flags);
        dest.writeString(direction);
        dest.writeDouble(distance);
        dest.writeLong(duration);
        // writeTypedList writes each Leg without a class name, so the constructor must read them
        // back through Leg.CREATOR.
        dest.writeTypedList(legs);
    }

    public static final Creator<Route> CREATOR = new Creator<Route>() {
        @Override
        public Route createFromParcel(Parcel in) {
            return new Route(in);
        }

        @Override
        public Route[] newArray(int size) {
            return new Route[size];
        }
    };

    public Place getStartPlace() {
        return startPlace;
    }

    public void setStartPlace(Place startPlace) {
        this.startPlace = startPlace;
    }

    public Place getEndPlace() {
        return endPlace;
    }

    public void setEndPlace(Place endPlace) {
        this.endPlace = endPlace;
    }

    public Bus getBus() {
        return bus;
    }

    public void setBus(Bus bus) {
        this.bus = bus;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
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

    public void setLegs(ArrayList<Leg> legs) {
        this.legs = legs;
    }

    public ArrayList<Leg> getLegs() {
        return legs;
    }

    /**
     * Keys each leg by its index as a string, so three legs become "0", "1" and "2", each holding
     * that leg's toMap.
     */
    @Exclude
    private Map<String, Object> getLegsMap() {
        HashMap<String, Object> result = new HashMap<>();
        for (int i = 0; i < getLegs().size(); i++) {
            Leg leg = getLegs().get(i);
            result.put(String.valueOf(i), leg.toMap());
        }
        return result;
    }

    private JsonArray getLegsJson() {
        JsonArray result = new JsonArray();
        for (int i = 0; i < getLegs().size(); i++) {
            Leg leg = getLegs().get(i);
            result.add(leg.toJson());
        }
        return result;
    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("startPlace", startPlace.toMap());
        result.put("endPlace", endPlace.toMap());
        result.put("bus", bus.toMap());
        result.put("direction", getDirection());
        result.put("distance", getDistance());
        result.put("duration", getDuration());
        result.put("legs", getLegsMap());
        return result;
    }

    /**
     * Unlike toMap, legs go out here as a JSON array in list order.
     */
    public JsonObject toJson() {
        JsonObject object = new JsonObject();
        object.add("start_place", getStartPlace().toJson());
        object.add("end_place", getEndPlace().toJson());
        object.add("bus", getBus().toJson());
        object.addProperty("direction", getDirection());
        object.addProperty("distance", getDistance());
        object.addProperty("duration", getDuration());
        object.add("legs", getLegsJson());
        return object;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    /**
     * The json must hold from, to, bus, duration, distance, direction and detail, and bus must
     * hold a numeric operator and a string type; an absent key makes get return null and the next
     * call throw.
     */
    public static Route fromJson(JsonObject json) {
        Route route = new Route();
        route.setStartPlace(Place.fromJson(json.get("from").getAsJsonObject()));
        route.setEndPlace(Place.fromJson(json.get("to").getAsJsonObject()));
        JsonObject busJson = json.get("bus").getAsJsonObject();
        // The API sends the operator as a bare id; wrap it with the bus type as an operator object
        JsonObject busOperatorJson = new JsonObject();
        // For example, operator 4 with type "minibus" becomes operator {"id": 4, "name":
        // "minibus"}. busJson is the caller's own nested object, so its operator field is replaced
        // in place before Bus.fromJson reads it.
        busOperatorJson.addProperty("id", busJson.get("operator").getAsInt());
        busOperatorJson.addProperty("name", busJson.get("type").getAsString());
        busJson.add("operator", busOperatorJson);
        route.setBus(Bus.fromJson(busJson));
        route.setDuration(json.get("duration").getAsLong());
        route.setDistance(json.get("distance").getAsDouble());
        route.setDirection(json.get("direction").getAsString());
        JsonArray legsJsonArray = json.get("detail").getAsJsonArray();
        ArrayList<Leg> legs = new ArrayList<>();
        // Legs keep the order of the detail array.
        for (int i = 0; i < legsJsonArray.size(); i++) {
            legs.add(Leg.fromJson(legsJsonArray.get(i).getAsJsonObject()));
        }
        route.setLegs(legs);
        return route;
    }
}
