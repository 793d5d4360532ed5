/*
 * Extends the client form with a vehicle: the parcel appends it after Client's fields, toMap and
 * toJson add it under "vehicle", and fromJson fills a Driver through Client's generic parser
 * before reading the vehicle.
 */
package com.zenlanix.talibi.models;

import android.os.Parcel;

import com.google.firebase.database.Exclude;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

/**
 * A driver: a person who, like a client, reports its own position, address and device token,
 * with its vehicle.
 */
public class Driver extends Client {

    private Vehicle vehicle;

    public Driver() {
    }

    /**
     * Reads the vehicle after super(in), matching writeToParcel, which appends it last.
     */
    protected Driver(Parcel in) {
        super(in);
        vehicle = in.readParcelable(Vehicle.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(vehicle, flags);
    }

    public static final Creator<Driver> CREATOR = new Creator<Driver>() {
        @Override
        public Driver createFromParcel(Parcel in) {
            return new Driver(in);
        }

        @Override
        public Driver[] newArray(int size) {
            return new Driver[size];
        }
    };

    public Vehicle getVehicle() {
        return vehicle;
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    @Exclude
    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> result = super.toMap();
        // With no vehicle, the key is still written, with a null value.
        result.put("vehicle", getVehicle() != null ? getVehicle().toMap() : null);
        return result;
    }

    @Override
    public JsonObject toJson() {
        JsonObject object = super.toJson();
        // Gson's JsonObject.add stores a null element as JsonNull, so the JSON shows "vehicle":
        // null rather than leaving the key out.
        object.add("vehicle", getVehicle() != null ? getVehicle().toJson() : null);
        return object;
    }

    /**
     * Null for null.
     */
    public static Driver fromJson(JsonObject json) {
        if (json == null) return null;
        // Passing a new Driver lets Client's parser fill the inherited fields on the subclass
        // instance; the vehicle is read only when present as an object, otherwise it is null.
        Driver driver = fromJson(json, new Driver());
        driver.setVehicle(json.has("vehicle") && json.get("vehicle").isJsonObject() ? Vehicle.fromJson(json.get("vehicle").getAsJsonObject()) : null);
        return driver;
    }

    /**
     * Null for null and for text that isn't a driver's JSON.
     */
    public static Driver fromString(String content) {
        try {
            JsonElement element = content == null ? null : new JsonParser().parse(content);
            return element != null && element.isJsonObject() ? fromJson(element.getAsJsonObject()) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
