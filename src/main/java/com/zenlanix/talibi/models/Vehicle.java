/*
 * Describes a driver's vehicle in three forms: a Parcel for passing between components, a
 * camelCase map for Firebase, and a snake_case JSON object that fromJson reads back. The Parcel
 * constructor and writeToParcel must agree on field order, and toJson and fromJson must agree on
 * key names.
 */
package com.zenlanix.talibi.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.Exclude;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A driver's vehicle: brand, model, photo URL and whether it is air-conditioned.
 */
public class Vehicle implements Parcelable {

    private String brand;
    private String model;
    private String image;
    private boolean airConditioned;

    public Vehicle() {
    }

    protected Vehicle(Parcel in) {
        brand = in.readString();
        model = in.readString();
        image = in.readString();
        // airConditioned travels as an int; 1 reads back as true and any other value as false.
        airConditioned = in.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(brand);
        dest.writeString(model);
        dest.writeString(image);
        dest.writeInt(airConditioned ? 1 : 0);
    }

    public static final Creator<Vehicle> CREATOR = new Creator<Vehicle>() {
        @Override
        public Vehicle createFromParcel(Parcel in) {
            return new Vehicle(in);
        }

        @Override
        public Vehicle[] newArray(int size) {
            return new Vehicle[size];
        }
    };

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public boolean isAirConditioned() {
        return airConditioned;
    }

    public void setAirConditioned(boolean airConditioned) {
        this.airConditioned = airConditioned;
    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("brand", getBrand());
        result.put("model", getModel());
        result.put("image", getImage());
        // Firebase gets the camelCase name airConditioned, while toJson below uses
        // air_conditioned, so the map and the JSON object are not interchangeable.
        result.put("airConditioned", isAirConditioned());
        return result;
    }

    public JsonObject toJson() {
        JsonObject object = new JsonObject();
        object.addProperty("brand", getBrand());
        object.addProperty("model", getModel());
        // Gson's addProperty stores a null image as a JSON null rather than leaving the key out.
        object.addProperty("image", getImage());
        object.addProperty("air_conditioned", isAirConditioned());
        return object;
    }

    public static Vehicle fromJson(JsonObject object) {
        Vehicle vehicle = new Vehicle();
        // brand and model must be present: a missing key gives null from get, and the getAsString
        // call then throws.
        vehicle.setBrand(object.get("brand").getAsString());
        vehicle.setModel(object.get("model").getAsString());
        // image may be absent or a JSON null, as toJson writes it; both give a null image instead
        // of an exception.
        vehicle.setImage(object.has("image") && !object.get("image").isJsonNull() ? object.get("image").getAsString() : null);
        // A missing air_conditioned key reads as false; a present one must hold a boolean.
        vehicle.setAirConditioned(object.has("air_conditioned") && object.get("air_conditioned").getAsBoolean());
        return vehicle;
    }
}
