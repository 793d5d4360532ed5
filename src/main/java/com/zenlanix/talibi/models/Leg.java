/*
 * Converts route points between the API's JSON, Firebase maps and Android parcels. The JSON form
 * puts latitude and longitude at the top level beside id, name and type, which is why toJson
 * starts from the position's own JSON and fromJson passes the whole object to Position.fromJson.
 * The Firebase form instead nests the position under "position".
 */
package com.zenlanix.talibi.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.Exclude;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A point of a route: a stop (type other than 0) or a point on the way. The API sends it flat,
 * with its position in the keys that Position reads.
 */
public class Leg implements Parcelable {

    private int id;
    private String name;
    private int type;
    private Position position;

    public Leg() {
    }

    /**
     * The order id, name, type, position must match writeToParcel.
     */
    protected Leg(Parcel in) {
        id = in.readInt();
        name = in.readString();
        type = in.readInt();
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
        dest.writeInt(type);
        dest.writeParcelable(position, flags);
    }

    public static final Creator<Leg> CREATOR = new Creator<Leg>() {
        @Override
        public Leg createFromParcel(Parcel in) {
            return new Leg(in);
        }

        @Override
        public Leg[] newArray(int size) {
            return new Leg[size];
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

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Position getPosition() {
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("id", getId());
        result.put("name", getName());
        result.put("type", getType());
        // Like toJson, this needs a position to be set.
        result.put("position", getPosition().toMap());
        return result;
    }

    public JsonObject toJson() {
        // For id 2, name "A", type 1 at 14.69,-17.44 this yields
        // {"latitude":14.69,"longitude":-17.44,"id":2,"name":"A","type":1}, which fromJson reads
        // back unchanged.
        JsonObject object = getPosition().toJson();
        object.addProperty("id", getId());
        object.addProperty("name", getName());
        object.addProperty("type", getType());
        return object;
    }

    public static Leg fromJson(JsonObject object) {
        Leg leg = new Leg();
        // id, name, type, latitude and longitude must all be present; none has a fallback.
        leg.setId(object.get("id").getAsInt());
        leg.setName(object.get("name").getAsString());
        leg.setType(object.get("type").getAsInt());
        leg.setPosition(Position.fromJson(object));
        return leg;
    }
}
