/*
 * Holds one searched route, with its start and end places and the itineraries found for it, and
 * keeps it in two stores: a Firebase node under the stored user's id and a local SQLite table
 * reached through the Model base class. Firebase writes go through toMap under a push key taken on
 * the first fireBaseSave, and reads come back through load's listener as bean-mapped objects.
 * Local rows go through toContentValues and objectFromCursor, which must agree on the column names
 * and on the Place text form and Gson form used for each column. delete clears both stores, by id
 * locally and by push key in Firebase.
 */
package com.zenlanix.talibi.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenlanix.talibi.App;
import com.zenlanix.talibi.helpers.database.Database;
import com.zenlanix.talibi.helpers.database.Model;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A searched route with the itineraries found for it, kept in Firebase under
 * route_histories/<firebaseId>/<pushKey> and in the local table route_histories (the itineraries
 * there as Gson text, since Itinerary's JSON form does not read back).
 */
public class RouteHistory extends Model implements Parcelable {

    private int id;
    private int userId;
    private String pushKey;
    private Place startPlace;
    private Place endPlace;
    private ArrayList<Itinerary> itineraries = new ArrayList<>();

    public RouteHistory() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later field.
     */
    protected RouteHistory(Parcel in) {
        id = in.readInt();
        userId = in.readInt();
        pushKey = in.readString();
        startPlace = in.readParcelable(Place.class.getClassLoader());
        endPlace = in.readParcelable(Place.class.getClassLoader());
        itineraries = in.createTypedArrayList(Itinerary.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(userId);
        dest.writeString(pushKey);
        dest.writeParcelable(startPlace, flags);
        dest.writeParcelable(endPlace, flags);
        dest.writeTypedList(itineraries);
    }

    public static final Creator<RouteHistory> CREATOR = new Creator<RouteHistory>() {
        @Override
        public RouteHistory createFromParcel(Parcel in) {
            return new RouteHistory(in);
        }

        @Override
        public RouteHistory[] newArray(int size) {
            return new RouteHistory[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getPushKey() {
        return pushKey;
    }

    public void setPushKey(String pushKey) {
        this.pushKey = pushKey;
    }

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

    public ArrayList<Itinerary> getItineraries() {
        return itineraries;
    }

    public void setItineraries(ArrayList<Itinerary> itineraries) {
        this.itineraries = itineraries;
    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("id", getId());
        result.put("userId", getUserId());
        result.put("pushKey", getPushKey());
        // startPlace and endPlace must both be set before a Firebase save, since their toMap is
        // called without a null check.
        result.put("startPlace", getStartPlace().toMap());
        result.put("endPlace", getEndPlace().toMap());
        // Itineraries are stored as a map keyed by list position, so two itineraries become
        // children "0" and "1" rather than an array.
        HashMap<String, Object> itineraryMaps = new HashMap<>();
        for (int i = 0; i < getItineraries().size(); i++) {
            itineraryMaps.put(String.valueOf(i), getItineraries().get(i).toMap());
        }
        result.put("itineraries", itineraryMaps);
        return result;
    }

    @Override
    public String toString() {
        // A short JSON summary: the places in full but only the count of itineraries, so a history
        // with three itineraries shows the field as 3.
        JsonObject object = new JsonObject();
        object.addProperty("id", getId());
        object.addProperty("user_id", getUserId());
        object.addProperty("push_key", getPushKey());
        object.add("start_place", getStartPlace().toJson());
        object.add("end_place", getEndPlace().toJson());
        object.addProperty("itineraries", getItineraries().size());
        return object.toString();
    }

    /**
     * Every Firebase path here is built from the stored user's Firebase id, so reads and writes
     * follow whichever user is stored at call time.
     */
    private static DatabaseReference userNode() {
        return App.instance().getDataBase().child("route_histories").child(App.instance().getStoredUser().getFirebaseId());
    }

    /**
     * Writes under the history's push key, taking a new one the first time.
     */
    public void fireBaseSave() {
        // A push key is made only when none exists, so repeated saves overwrite the same child
        // instead of adding new ones.
        if (getPushKey() == null)
            setPushKey(userNode().push().getKey());
        // updateChildren with this single key replaces only that child and leaves the user's other
        // histories in place.
        Map<String, Object> childUpdates = new HashMap<>();
        childUpdates.put(getPushKey(), toMap());
        userNode().updateChildren(childUpdates);
    }

    /**
     * The listener stays attached: the callback gets the whole list again on every change.
     */
    public static void load(final OnFireBaseRouteHistoryDataEvent listener) {
        userNode().addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                ArrayList<RouteHistory> routeHistories = new ArrayList<>();
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    // Each child is mapped back through its bean properties, which needs the
                    // public no-argument constructor and the setters.
                    routeHistories.add(child.getValue(RouteHistory.class));
                }
                listener.onRouteHistoryDataLoaded(routeHistories);
            }

            // A cancelled read calls nothing on the listener, so the callback simply does not fire
            // for it.
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    public interface OnFireBaseRouteHistoryDataEvent {
        void onRouteHistoryDataLoaded(ArrayList<RouteHistory> routeHistories);
    }

    @Override
    public String table() {
        return "route_histories";
    }

    @Override
    public ArrayList<RouteHistory> fromCursor(Cursor cursor) {
        ArrayList<RouteHistory> routeHistories = new ArrayList<>();
        // A null cursor gives an empty list; otherwise the cursor is closed in finally even when a
        // row fails to map, so callers must not use it afterwards.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    routeHistories.add(RouteHistory.objectFromCursor(cursor));
                }
            } finally {
                cursor.close();
            }
        }
        return routeHistories;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("id", getId());
        values.put("user_id", getUserId());
        values.put("push_key", getPushKey());
        // Places are kept as the text of Place.toString and read back with Place.fromString in
        // objectFromCursor; the two must stay in step.
        values.put("start_place", getStartPlace().toString());
        values.put("end_place", getEndPlace().toString());
        // Itineraries go in as Gson's reflective JSON, the form objectFromCursor reads back with
        // the same library.
        values.put("itineraries", new Gson().toJson(getItineraries()));
        return values;
    }

    @Override
    public RouteHistory find(Object value) {
        // Matches on the id column; the value is bound as text, so find(3) and find("3") run the
        // same query.
        Cursor cursor = Database.instance().fetch(table(), null, "id=?", new String[]{String.valueOf(value)}, null, null, null, null);
        ArrayList<RouteHistory> found = fromCursor(cursor);
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public void save() {
        // Works as an upsert by id: a lookup first, then an insert for a new id or an update for a
        // known one; the table declares no key, so this check is what keeps one row per id.
        if (find(getId()) == null) {
            Database.instance().insert(table(), toContentValues());
        } else {
            Database.instance().update(table(), toContentValues(), "id=?", new String[]{String.valueOf(getId())});
        }
    }

    /**
     * Removes the local row and, when it has one, the Firebase entry.
     */
    @Override
    public void delete() {
        // The local row goes first and needs only the id; the Firebase child is removed only for a
        // history that was saved there and so has a push key.
        Database.instance().delete(table(), "id=?", new String[]{String.valueOf(getId())});
        if (getPushKey() != null)
            userNode().child(getPushKey()).removeValue();
    }

    public static RouteHistory objectFromCursor(Cursor cursor) {
        RouteHistory routeHistory = new RouteHistory();
        // Columns are looked up by name, so their order in the table does not matter, but every
        // name read here must exist in createStatement.
        routeHistory.setId(cursor.getInt(cursor.getColumnIndex("id")));
        routeHistory.setUserId(cursor.getInt(cursor.getColumnIndex("user_id")));
        routeHistory.setPushKey(cursor.getString(cursor.getColumnIndex("push_key")));
        routeHistory.setStartPlace(Place.fromString(cursor.getString(cursor.getColumnIndex("start_place"))));
        routeHistory.setEndPlace(Place.fromString(cursor.getString(cursor.getColumnIndex("end_place"))));
        // The TypeToken keeps the element type, so Gson builds Itinerary objects rather than
        // generic maps.
        ArrayList<Itinerary> itineraries = new Gson().fromJson(cursor.getString(cursor.getColumnIndex("itineraries")),
                new TypeToken<ArrayList<Itinerary>>() { }.getType());
        routeHistory.setItineraries(itineraries);
        return routeHistory;
    }

    public static String createStatement() {
        // id is a plain INTEGER column, not an auto-increment key, so the caller sets it before
        // save.
        return "CREATE TABLE IF NOT EXISTS route_histories(" +
                "id INTEGER," +
                "user_id INTEGER," +
                "push_key TEXT," +
                "start_place TEXT," +
                "end_place TEXT," +
                "itineraries TEXT)";
    }

    public static String dropStatement() {
        return "DROP TABLE IF EXISTS route_histories";
    }
}
