/*
 * Holds a user's metadata (id, type, photo, device token, address and position) and converts it to
 * Parcel, Firebase map and Gson JSON forms. As in User, getDeviceToken and getPosition replace the
 * stored value with App's current one on each call, so toMap and toJson report App's values.
 * @IgnoreExtraProperties lets Firebase map database nodes that carry unknown keys into this class.
 */
package com.zenlanix.talibi.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenlanix.talibi.App;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

@IgnoreExtraProperties
public class UserMeta implements Parcelable {
    private String userId;
    private String type;
    private String photo;
    private String deviceToken;
    private String address;
    private Position position;

    public UserMeta() {

    }

    /**
     * Must read fields in exactly the order writeToParcel writes them.
     */
    protected UserMeta(Parcel in) {
        this.userId = in.readString();
        this.type = in.readString();
        this.photo = in.readString();
        this.deviceToken = in.readString();
        address = in.readString();
        position = in.readParcelable(Position.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(type);
        dest.writeString(photo);
        dest.writeString(deviceToken);
        dest.writeString(address);
        dest.writeParcelable(position, flags);
    }

    public static final Creator<UserMeta> CREATOR = new Creator<UserMeta>() {
        @Override
        public UserMeta createFromParcel(Parcel in) {
            return new UserMeta(in);
        }

        @Override
        public UserMeta[] newArray(int size) {
            return new UserMeta[size];
        }
    };

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getDeviceToken() {
        // Overwrites the stored token with App's, so a token set by fromJson or setDeviceToken
        // lasts only until this runs.
        this.deviceToken = App.instance().getDeviceToken();
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Position getPosition() {
        this.position = App.instance().getLastPosition();
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    /**
     * getPosition must return a non-null position here, since its toMap is called without a check;
     * toJson has the same requirement.
     */
    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("userId", getUserId());
        result.put("type", getType());
        result.put("photo", getPhoto());
        result.put("deviceToken", getDeviceToken());
        result.put("address", getAddress());
        result.put("position", getPosition().toMap());
        return result;
    }

    public JsonObject toJson() {
        JsonObject object = new JsonObject();
        object.addProperty("user_id", getUserId());
        object.addProperty("type", getType());
        object.addProperty("photo", getPhoto());
        object.addProperty("device_token", getDeviceToken());
        object.addProperty("address", getAddress());
        object.add("position", getPosition().toJson());
        return object;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    /**
     * Returns an empty UserMeta with every field null when json is null.
     */
    public static UserMeta fromJson(JsonObject json) {
        UserMeta meta = new UserMeta();
        App.debug("UserMeta", json != null ? json.toString() : " null");
        // Inside this branch, user_id, type, photo, device_token, address and position must all be
        // present, since get returns null for absent keys; values other than position may be JSON
        // null. A null type defaults to "user", and the others default to null.
        if (json != null && json.isJsonObject() && !json.isJsonNull()) {
            meta.setUserId(!json.get("user_id").isJsonNull() ? json.get("user_id").getAsString() : null);
            meta.setType(!json.get("type").isJsonNull() ? json.get("type").getAsString() : "user");
            meta.setPhoto(!json.get("photo").isJsonNull() ? json.get("photo").getAsString() : null);
            meta.setDeviceToken(!json.get("device_token").isJsonNull() ? json.get("device_token").getAsString() : null);
            meta.setAddress(!json.get("address").isJsonNull() ? json.get("address").getAsString() : null);
            meta.setPosition(Position.fromJson(json.get("position").getAsJsonObject()));
        }
        return meta;
    }
}
