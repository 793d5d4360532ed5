/*
 * Describes a named location with a text id, a description and a Position. It is stored in the
 * local "places" table, where the position is saved as its string form and parsed back with
 * Position.fromString. fromJson builds a Place either from a nested "position" object or from one
 * whose position fields sit at the top level, and fills a missing description from the current
 * city. fromString wraps that parse and yields null instead of throwing, which is how PlaceHistory
 * reads back a Place it stored as toString text. The icon lives only in memory: it is written to
 * neither the table, the Parcel, the JSON nor the map.
 */
package com.zenlanix.talibi.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenlanix.talibi.helpers.SettingsHelper;
import com.zenlanix.talibi.helpers.Utils;
import com.zenlanix.talibi.helpers.database.Database;
import com.zenlanix.talibi.helpers.database.Model;
import com.google.firebase.database.Exclude;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Place extends Model implements Parcelable {
    private String id;
    private String name;
    private String description;
    private Position position;
    private int icon;

    public static String createStatement(){
        return "CREATE TABLE IF NOT EXISTS places(" +
                "id TEXT," +
                "name TEXT," +
                "description TEXT," +
                "position TEXT)";
    }

    public static String dropStatement(){
        return "DROP TABLE IF EXISTS places";
    }

    public Place(){}

    /**
     * The icon is not in the Parcel, so an unparcelled Place has icon 0. Reads follow
     * writeToParcel's order.
     */
    private Place(Parcel in) {
        id = in.readString();
        name = in.readString();
        description = in.readString();
        position = in.readParcelable(Position.class.getClassLoader());
    }

    public static final Creator<Place> CREATOR = new Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel in) {
            return new Place(in);
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public int getIcon() {
        return icon;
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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeParcelable(position, flags);
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    /**
     * Needs a non-null position; toJson and toContentValues have the same requirement.
     */
    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();

        result.put("id", getId());
        result.put("name", getName());
        result.put("description", getDescription());
        result.put("position", getPosition().toMap());

        return result;
    }

    /**
     * Writes every key fromJson reads, so a description survives the round trip and the city
     * default is not applied again.
     */
    public JsonObject toJson(){
        JsonObject object = new JsonObject();
        object.addProperty("id", getId());
        object.addProperty("name", getName());
        object.addProperty("description", getDescription());
        object.add("position", getPosition().toJson());

        return object;
    }

    public static Place fromJson(JsonObject object){
        Place place = new Place();
        // "id" and "name" are required; a missing key throws. A null id is read as absent.
        place.setId(!object.get("id").isJsonNull() ? object.get("id").getAsString() : null);
        place.setName(object.get("name").getAsString());

        // Without a description (or a null one), the current city name is passed through
        // Utils.ucWords and followed by "/Sénégal".
        if(object.has("description") && !object.get("description").isJsonNull())
            place.setDescription(object.get("description").getAsString());
        else
            place.setDescription(Utils.ucWords(SettingsHelper.getCurrentCity().getName())+"/Sénégal");

        // With no "position" key the whole object is handed to Position.fromJson, so flat objects
        // with position fields alongside id and name parse too.
        if(object.has("position"))
            place.setPosition(Position.fromJson(object.get("position").getAsJsonObject()));
        else
            place.setPosition(Position.fromJson(object));

        return place;
    }

    /**
     * Throws if any element is not a JSON object, since getAsJsonObject rejects other types. The
     * result keeps the array's order.
     */
    public static ArrayList<Place> fromJson(JsonArray object){
        ArrayList<Place> places = new ArrayList<>();
        for(int i=0; i<object.size(); i++){
            places.add(fromJson(object.get(i).getAsJsonObject()));
        }

        return places;
    }

    /**
     * Any parse or conversion failure, such as malformed text or a missing name, is swallowed and
     * gives null, the same as null input.
     */
    public static Place fromString(String input){
        Place place = null;
        if(input != null) {
            try {
                JsonParser parser = new JsonParser();
                JsonObject object = parser.parse(input).getAsJsonObject();
                place = Place.fromJson(object);
            } catch (Exception e) {

            }
        }

        return place;
    }

    @Override
    public String table() {
        return "places";
    }

    @Override
    public ArrayList<Place> fromCursor(Cursor cursor) {
        ArrayList<Place> places = new ArrayList<>();
        if(cursor!=null){
            try{
                if(cursor.getCount()>0){
                    while (cursor.moveToNext()){
                        Place place = Place.objectFromCursor(cursor);
                        places.add(place);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }finally {
                if(cursor!=null) cursor.close();
            }
        }

        return places;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        values.put("id", getId());
        values.put("name", getName());
        values.put("description", getDescription());
        // Stored as Position's toString text, which objectFromCursor turns back with
        // Position.fromString.
        values.put("position", getPosition().toString());

        return values;
    }

    @Override
    public Place find(Object value) {
        return Place.findByClause("id=?", new String[]{String.valueOf(value)});
    }

    /**
     * Upsert by id: inserts when find sees no row, otherwise rewrites every row with this id.
     */
    @Override
    public void save() {
        Place place = find(getId());
        if(place == null){
            Database.instance().insert(table(), toContentValues());
        }else{
            Database.instance().update(table(), toContentValues(), "id=?", new String[]{String.valueOf(getId())});
        }
    }

    /**
     * Removes only this place's row; History.delete calls it for its linked place.
     */
    @Override
    public void delete() {
        Database.instance().delete(table(), "id=?", new String[]{String.valueOf(getId())});
    }

    /**
     * Uses the first matching row only and returns null when nothing matches.
     */
    public static Place findByClause(String whereClause, String[] whereArgs) {
        Place place = new Place();
        Cursor cursor = Database.instance().fetch(place.table(), null, whereClause, whereArgs, null, null, null , null);
        if(cursor != null && cursor.moveToFirst()){
            place = Place.objectFromCursor(cursor);
        }else{
            place = null;
        }
        if(cursor != null) cursor.close();

        return place;
    }

    /**
     * Expects the cursor to be already positioned on a row. A null cursor gives null, and a null
     * position column is handed to Position.fromString as it is.
     */
    public static Place objectFromCursor(Cursor cursor) {
        Place place = null;
        if(cursor != null){
            place = new Place();
            place.setId(cursor.getString(cursor.getColumnIndex("id")));
            place.setName(cursor.getString(cursor.getColumnIndex("name")));
            place.setDescription(cursor.getString(cursor.getColumnIndex("description")));
            place.setPosition(Position.fromString(cursor.getString(cursor.getColumnIndex("position"))));
        }

        return place;
    }
}
