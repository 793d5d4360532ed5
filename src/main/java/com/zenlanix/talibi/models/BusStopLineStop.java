/*
 * Builds a line's stops from the API's JSON and carries them in Android parcels; it has no toJson
 * and no Firebase map. fromJson reads the id and name and an optional description, then hands the
 * same object to Position.fromJson, which picks latitude and longitude from beside those fields.
 * fromJsonArray applies this to each element of an array.
 */
package com.zenlanix.talibi.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

/**
 * A stop of a bus line, in the line's order: its id, name, description and position (flat in
 * the API).
 */
public class BusStopLineStop implements Parcelable {

    private int id;
    private String name;
    private String description;
    private Position position;

    public BusStopLineStop() {
    }

    /**
     * The field order here must match writeToParcel: id, name, description, then position.
     */
    protected BusStopLineStop(Parcel in) {
        id = in.readInt();
        name = in.readString();
        description = in.readString();
        position = in.readParcelable(Position.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeParcelable(position, flags);
    }

    public static final Creator<BusStopLineStop> CREATOR = new Creator<BusStopLineStop>() {
        @Override
        public BusStopLineStop createFromParcel(Parcel in) {
            return new BusStopLineStop(in);
        }

        @Override
        public BusStopLineStop[] newArray(int size) {
            return new BusStopLineStop[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Position getPosition() {
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    public static BusStopLineStop fromJson(JsonObject object) {
        BusStopLineStop stop = new BusStopLineStop();
        stop.setId(object.get("id").getAsInt());
        stop.setName(object.get("name").getAsString());
        // A missing description becomes null; id, name, latitude and longitude must be present.
        stop.setDescription(object.has("description") ? object.get("description").getAsString() : null);
        stop.setPosition(Position.fromJson(object));
        return stop;
    }

    public static ArrayList<BusStopLineStop> fromJsonArray(JsonArray array) {
        ArrayList<BusStopLineStop> stops = new ArrayList<>();
        // Keeps the array's order, so the list follows the line's order of stops; an empty array
        // gives an empty list, and every element must be a JSON object.
        for (int i = 0; i < array.size(); i++) {
            stops.add(fromJson(array.get(i).getAsJsonObject()));
        }
        return stops;
    }
}
