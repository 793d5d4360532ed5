/*
 * Represents an app user in Parcel, Firebase map and Gson JSON forms. Device token, address and
 * position are refreshed rather than stored: each getter overwrites the field with App's current
 * value. As a result, toMap, toJson and toClient report App's latest values instead of whatever
 * was set. fromJson and fromString build a user from snake_case JSON with a default for each
 * field, and toClient copies the identity fields into a Client placed at a given Place.
 */
package com.zenlanix.talibi.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenlanix.talibi.App;
import com.google.firebase.database.Exclude;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

public class User implements Parcelable {

    private int id;
    private String firebaseId;
    private String displayName;
    private String photo;
    private String phoneNumber;
    private String deviceToken;
    private String email;
    private String password;
    private String provider;
    private String address;

    private boolean anonymous;
    private boolean offLine;

    private float note;
    private Position position;

    private float numStars;

    public User() {
    }

    /**
     * Reads in the same order writeToParcel writes. The two booleans travel in different forms,
     * anonymous as an int and offLine as a "yes"/"no" string, so both sides must change together;
     * address is not part of the parcel.
     */
    protected User(Parcel in) {
        id = in.readInt();
        firebaseId = in.readString();
        displayName = in.readString();
        photo = in.readString();
        phoneNumber = in.readString();
        deviceToken = in.readString();
        email = in.readString();
        password = in.readString();
        provider = in.readString();
        anonymous = in.readInt() == 1;
        // writeToParcel writes only "yes" or "no" here, and any other string reads back as false.
        offLine = in.readString().equals("yes");
        position = in.readParcelable(Position.class.getClassLoader());
        numStars = in.readFloat();
        note = in.readFloat();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(firebaseId);
        dest.writeString(displayName);
        dest.writeString(photo);
        dest.writeString(phoneNumber);
        dest.writeString(deviceToken);
        dest.writeString(email);
        dest.writeString(password);
        dest.writeString(provider);
        dest.writeInt(anonymous ? 1 : 0);
        dest.writeString(isOffLine() ? "yes" : "no");
        dest.writeParcelable(position, flags);
        dest.writeFloat(numStars);
        dest.writeFloat(note);
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFirebaseId() {
        return firebaseId;
    }

    public void setFirebaseId(String firebaseId) {
        this.firebaseId = firebaseId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * Returns App's current token and overwrites the field with it, so a value given to
     * setDeviceToken lasts only until the next get.
     */
    public String getDeviceToken() {
        deviceToken = App.instance().getDeviceToken();
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public boolean isOffLine() {
        return offLine;
    }

    public void setOffLine(boolean offLine) {
        this.offLine = offLine;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        // Like getDeviceToken, this discards any value passed to setAddress in favour of App's
        // last address.
        address = App.instance().getLastAddress();
        return address;
    }

    public Position getPosition() {
        // Replaces the stored position with App's last position; callers such as toMap and toJson
        // check the result for null.
        this.position = App.instance().getLastPosition();
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    public void setNumStars(float numStars) {
        this.numStars = numStars;
    }

    public float getNumStars() {
        return numStars;
    }

    public float getNote() {
        return note;
    }

    public void setNote(float note) {
        this.note = note;
    }

    /**
     * Leaves out password, provider and anonymous, while toJson includes provider and anonymous
     * but not offLine or password.
     */
    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("id", getId());
        result.put("firebaseId", getFirebaseId());
        result.put("displayName", getDisplayName());
        result.put("photo", getPhoto());
        result.put("phoneNumber", getPhoneNumber());
        result.put("deviceToken", getDeviceToken());
        result.put("email", getEmail());
        result.put("offLine", isOffLine());
        result.put("address", getAddress());
        // getPosition runs twice here, and each call reads App's last position again.
        result.put("position", getPosition() != null ? getPosition().toMap() : null);
        result.put("numStars", getNumStars());
        result.put("note", getNote());
        return result;
    }

    public JsonObject toJson() {
        JsonObject object = new JsonObject();
        object.addProperty("id", getId());
        object.addProperty("firebase_id", getFirebaseId());
        object.addProperty("display_name", getDisplayName());
        object.addProperty("photo", getPhoto());
        object.addProperty("phone_number", getPhoneNumber());
        object.addProperty("device_token", getDeviceToken());
        object.addProperty("email", getEmail());
        object.addProperty("provider", getProvider());
        // anonymous is sent as "yes"/"no", the form that fromJson reads back.
        object.addProperty("anonymous", isAnonymous() ? "yes" : "no");
        object.addProperty("address", getAddress());
        object.add("position", getPosition() != null ? getPosition().toJson() : null);
        object.addProperty("num_stars", getNumStars());
        object.addProperty("note", getNote());
        return object;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    /**
     * id, display_name and email are read without a has() check, so those keys must be present,
     * though their values may be JSON null. The other keys may be absent and fall back to null,
     * App.LOCAL_PROVIDER, false or 0. Position, address and device token are not read.
     */
    public static User fromJson(JsonObject json) {
        User user = new User();
        user.setId(!json.get("id").isJsonNull() ? json.get("id").getAsInt() : 0);
        user.setFirebaseId(json.has("firebase_id") &&
                !json.get("firebase_id").isJsonNull() ? json.get("firebase_id").getAsString() : null);
        // A null display_name becomes "Driver A" followed by the id, e.g. id 12 gives "Driver
        // A12"; id is set first so that it is available here.
        user.setDisplayName(!json.get("display_name").isJsonNull() ? json.get("display_name").getAsString() : "Driver A" + user.getId());
        user.setPhoto(json.has("photo") &&
                !json.get("photo").isJsonNull() ? json.get("photo").getAsString() : null);
        user.setPhoneNumber(json.has("phone_number") &&
                !json.get("phone_number").isJsonNull() ? json.get("phone_number").getAsString() : null);
        user.setEmail(!json.get("email").isJsonNull() ? json.get("email").getAsString() : null);
        user.setPassword(json.has("password") &&
                !json.get("password").isJsonNull() ? json.get("password").getAsString() : null);
        user.setProvider(json.has("provider") &&
                !json.get("provider").isJsonNull() ? json.get("provider").getAsString() : App.LOCAL_PROVIDER);
        // Only the exact string "yes" gives true; an absent or null value gives false.
        user.setAnonymous(json.has("anonymous") &&
                !json.get("anonymous").isJsonNull() && json.get("anonymous").getAsString().equals("yes"));
        user.setNumStars(json.has("num_stars") &&
                !json.get("num_stars").isJsonNull() ? json.get("num_stars").getAsFloat() : 0.0F);
        user.setNote(json.has("note") &&
                !json.get("note").isJsonNull() ? json.get("note").getAsFloat() : 0.0F);
        return user;
    }

    /**
     * Returns null for null content or for any parse or mapping failure, which is logged through
     * App.error. JSON that is not an object fails at getAsJsonObject and lands in the same catch.
     */
    public static User fromString(String content) {
        User user = null;
        if (content != null) {
            try {
                JsonParser jsonParser = new JsonParser();
                JsonElement jsonElement = jsonParser.parse(content);
                JsonObject jsonObject = jsonElement.getAsJsonObject();
                user = User.fromJson(jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
                App.error("User", "Unable to parse user content " + e.getMessage());
            }
        }
        return user;
    }

    /**
     * The client's address and position come from the given place, which must not be null, while
     * its device token still comes from App through getDeviceToken.
     */
    public Client toClient(Place place) {
        Client client = new Client();
        client.setId(getId());
        client.setFirebaseId(getFirebaseId());
        client.setDisplayName(getDisplayName());
        client.setPhoto(getPhoto());
        client.setPhoneNumber(getPhoneNumber());
        client.setDeviceToken(getDeviceToken());
        client.setAddress(place.getName());
        client.setPosition(place.getPosition());
        client.setNumStars(getNumStars());
        client.setNote(getNote());
        return client;
    }
}
