/*
 * Keeps a second copy of device token, address and position: each overridden setter stores the
 * value in User through super and in Client's own field, and the getters answer from the own
 * field. The parcel form appends these three fields after User's. fromJson first reads everything
 * through User.fromJson, copies it field by field, then reads the three keys itself. Driver reuses
 * the generic fromJson to fill its own subclass instance.
 */
package com.zenlanix.talibi.models;

import android.os.Parcel;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The user who asks for a course. Unlike User, whose position, address and device token are the
 * phone owner's, a client carries its own, in its JSON, parcel and Firebase forms.
 */
public class Client extends User {

    private String deviceToken;
    private String address;
    private Position position;

    public Client() {
    }

    /**
     * super(in) must run first because writeToParcel writes User's fields before Client's; both
     * methods then handle token, address and position in that order.
     */
    protected Client(Parcel in) {
        super(in);
        deviceToken = in.readString();
        address = in.readString();
        position = in.readParcelable(Position.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(deviceToken);
        dest.writeString(address);
        dest.writeParcelable(position, flags);
    }

    public static final Creator<Client> CREATOR = new Creator<Client>() {
        @Override
        public Client createFromParcel(Parcel in) {
            return new Client(in);
        }

        @Override
        public Client[] newArray(int size) {
            return new Client[size];
        }
    };

    @Override
    public String getDeviceToken() {
        return deviceToken;
    }

    @Override
    public void setDeviceToken(String deviceToken) {
        // Calling super keeps User's own field equal to this one.
        super.setDeviceToken(deviceToken);
        this.deviceToken = deviceToken;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public void setAddress(String address) {
        super.setAddress(address);
        this.address = address;
    }

    @Override
    public Position getPosition() {
        return position;
    }

    @Override
    public void setPosition(Position position) {
        super.setPosition(position);
        this.position = position;
    }

    /**
     * Copies User's JSON form onto the given user, then its own device token, address and
     * position.
     */
    static <T extends Client> T fromJson(JsonObject json, T client) {
        // Parsing as a User first means the two parsers share the keys they read; a field added to
        // User must also be copied below, or clients built here drop it.
        User user = User.fromJson(json);
        client.setId(user.getId());
        client.setFirebaseId(user.getFirebaseId());
        client.setDisplayName(user.getDisplayName());
        client.setPhoto(user.getPhoto());
        client.setPhoneNumber(user.getPhoneNumber());
        client.setEmail(user.getEmail());
        client.setPassword(user.getPassword());
        client.setProvider(user.getProvider());
        client.setAnonymous(user.isAnonymous());
        client.setNumStars(user.getNumStars());
        client.setNote(user.getNote());
        // Each optional key becomes null when it is absent or JSON null; position also becomes
        // null when its value isn't an object, e.g. "position": "14.69,-17.44".
        client.setDeviceToken(json.has("device_token") && !json.get("device_token").isJsonNull() ? json.get("device_token").getAsString() : null);
        client.setAddress(json.has("address") && !json.get("address").isJsonNull() ? json.get("address").getAsString() : null);
        client.setPosition(json.has("position") && json.get("position").isJsonObject() ? Position.fromJson(json.get("position").getAsJsonObject()) : null);
        return client;
    }

    /**
     * Null for null.
     */
    public static Client fromJson(JsonObject json) {
        return json == null ? null : fromJson(json, new Client());
    }

    /**
     * Null for null and for text that isn't a client's JSON.
     */
    public static Client fromString(String content) {
        try {
            JsonElement element = content == null ? null : new JsonParser().parse(content);
            return element != null && element.isJsonObject() ? fromJson(element.getAsJsonObject()) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
