/*
 * Models a bus line in three forms: an Android parcel for passing it between components, a
 * Firebase map, and the API's JSON. fromJson reads the API keys color_bg and color_txt into
 * bgColor and textColor, and toJson writes them back under the same keys, so the JSON form
 * round-trips; toMap uses the field names instead. The nested Operator follows the same pattern.
 * The list of passes travels only in the parcel: toMap, toJson and fromJson leave it out, and its
 * getter and setter carry @Exclude so Firebase's mapper skips it too.
 */
package com.zenlanix.talibi.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.Exclude;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A bus line as the API lists it: colours in hex without '#', and its operator as an object
 * {id, name} (callers fold the API's flat operator id and type into it).
 */
public class Bus implements Parcelable {

    private int id;
    private String name;
    private String bgColor;
    private String textColor;
    private String status;
    private Operator operator;
    /**
     * Starts empty, so a bus built by fromJson or by the no-argument constructor has a list to add
     * passes to rather than null.
     */
    private ArrayList<BusPass> passes = new ArrayList<>();

    public Bus() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; a new field must be added
     * at the same place in both methods.
     */
    protected Bus(Parcel in) {
        id = in.readInt();
        name = in.readString();
        bgColor = in.readString();
        textColor = in.readString();
        status = in.readString();
        operator = in.readParcelable(Operator.class.getClassLoader());
        passes = in.createTypedArrayList(BusPass.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(bgColor);
        dest.writeString(textColor);
        dest.writeString(status);
        dest.writeParcelable(operator, flags);
        dest.writeTypedList(passes);
    }

    public static final Creator<Bus> CREATOR = new Creator<Bus>() {
        @Override
        public Bus createFromParcel(Parcel in) {
            return new Bus(in);
        }

        @Override
        public Bus[] newArray(int size) {
            return new Bus[size];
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

    public String getBgColor() {
        return bgColor;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Operator getOperator() {
        return operator;
    }

    public void setOperator(Operator operator) {
        this.operator = operator;
    }

    @Exclude
    public ArrayList<BusPass> getPasses() {
        return passes;
    }

    @Exclude
    public void setPasses(ArrayList<BusPass> passes) {
        this.passes = passes;
    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("id", getId());
        result.put("name", getName());
        result.put("bgColor", getBgColor());
        result.put("textColor", getTextColor());
        result.put("status", getStatus());
        // Both toMap and toJson call into the operator directly, so they need an operator to be
        // set.
        result.put("operator", getOperator().toMap());
        return result;
    }

    public JsonObject toJson() {
        JsonObject object = new JsonObject();
        object.addProperty("id", getId());
        object.addProperty("name", getName());
        object.addProperty("color_bg", getBgColor());
        object.addProperty("color_txt", getTextColor());
        object.addProperty("status", getStatus());
        object.add("operator", getOperator().toJson());
        return object;
    }

    @Override
    public String toString() {
        // Gives the API-keyed JSON text, so it also needs an operator.
        return toJson().toString();
    }

    public static Bus fromJson(JsonObject object) {
        Bus bus = new Bus();
        // id, name, color_bg and operator must be present; color_txt and status may be missing and
        // then stay null. passes is not read and keeps its empty list.
        bus.setId(object.get("id").getAsInt());
        bus.setName(object.get("name").getAsString());
        bus.setBgColor(object.get("color_bg").getAsString());
        bus.setTextColor(object.has("color_txt") ? object.get("color_txt").getAsString() : null);
        bus.setStatus(object.has("status") ? object.get("status").getAsString() : null);
        bus.setOperator(Operator.fromJson(object.get("operator").getAsJsonObject()));
        return bus;
    }

    /**
     * Who runs the line, and the line's type as its name.
     */
    public static class Operator implements Parcelable {

        private int id;
        private String name;

        public Operator() {
        }

        /**
         * Same ordering rule as Bus: id, then name, as writeToParcel writes them.
         */
        protected Operator(Parcel in) {
            id = in.readInt();
            name = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeString(name);
        }

        public static final Creator<Operator> CREATOR = new Creator<Operator>() {
            @Override
            public Operator createFromParcel(Parcel in) {
                return new Operator(in);
            }

            @Override
            public Operator[] newArray(int size) {
                return new Operator[size];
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

        @Exclude
        public Map<String, Object> toMap() {
            HashMap<String, Object> result = new HashMap<>();
            result.put("id", getId());
            result.put("name", getName());
            return result;
        }

        public JsonObject toJson() {
            JsonObject object = new JsonObject();
            object.addProperty("id", getId());
            object.addProperty("name", getName());
            return object;
        }

        public static Operator fromJson(JsonObject object) {
            Operator operator = new Operator();
            // Both keys are required; the object read here is the value of a bus's "operator" key.
            operator.setId(object.get("id").getAsInt());
            operator.setName(object.get("name").getAsString());
            return operator;
        }
    }
}
