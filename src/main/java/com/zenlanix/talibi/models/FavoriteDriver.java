/*
 * Links the signed-in user to one driver marked as a favorite and keeps that link in two separate
 * stores. One is a Firebase Realtime Database node at favorite_drivers/<user Firebase
 * id>/<pushKey>; the other is a row of the local favorite_drivers table keyed by id. fireBaseSave,
 * fireBaseUpdate and fireBaseDelete write the toMap form, and load reads entries back, with
 * Firebase rebuilding each object through the no-arg constructor and setters. The table side uses
 * the same find-then-insert-or-update pattern as Course, storing the driver as its toString text.
 * pushKey must be assigned, normally by fireBaseSave, before update and delete can address the
 * right node.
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
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FavoriteDriver extends Model implements Parcelable {

    private int id, driverId;
    private Driver driver;
    /**
     * Name of this entry's child node in Firebase; it stays null until fireBaseSave assigns one,
     * and the local table keeps it in push_key.
     */
    private String pushKey;

    public FavoriteDriver() {

    }

    /**
     * Reads id, driverId, driver and pushKey in the same order writeToParcel writes them.
     */
    private FavoriteDriver(Parcel in) {
        id = in.readInt();
        driverId = in.readInt();
        driver = in.readParcelable(Driver.class.getClassLoader());
        pushKey = in.readString();
    }

    /**
     * Required by Parcelable; rebuilds single objects and arrays from a Parcel through the private
     * constructor.
     */
    public static final Creator<FavoriteDriver> CREATOR = new Creator<FavoriteDriver>() {
        @Override
        public FavoriteDriver createFromParcel(Parcel in) {
            return new FavoriteDriver(in);
        }

        @Override
        public FavoriteDriver[] newArray(int size) {
            return new FavoriteDriver[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeInt(driverId);
        parcel.writeParcelable(driver, i);
        // A null pushKey is allowed here; writeString records it and readString returns null for
        // it.
        parcel.writeString(pushKey);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getDriverId() {
        return driverId;
    }

    public void setDriverId(int driverId) {
        this.driverId = driverId;
    }

    public String getPushKey() {
        return pushKey;
    }

    public void setPushKey(String pushKey) {
        this.pushKey = pushKey;
    }

    public Driver getDriver() {
        return driver;
    }

    public void setDriver(Driver driver) {
        this.driver = driver;
    }

    @Exclude
    public Map<String, Object> toMap() {
        // Keys match the setter names so that Firebase's getValue(FavoriteDriver.class) in load
        // can map them back. A missing driver is sent as the map of a new empty Driver rather than
        // null, so every node has a driver child.
        HashMap<String, Object> result = new HashMap<>();

        result.put("id", getId());
        result.put("driverId", getDriverId());
        result.put("pushKey", getPushKey());
        result.put("driver", getDriver() != null ? getDriver().toMap() : new Driver().toMap());

        return result;
    }

    @Exclude
    public JsonObject toJson() {
        JsonObject object = new JsonObject();
        object.addProperty("id", getId());
        object.addProperty("driver_id", getDriverId());
        object.addProperty("push_key", getPushKey());
        // Unlike toMap, a missing driver becomes JSON null here, and fromJsonObject turns that
        // back into a null driver.
        object.add("driver", getDriver() != null ? getDriver().toJson() : null);
        return object;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    /**
     * id and driver_id are required, because get returns null for an absent key and getAsInt then
     * throws; push_key and driver may be absent or JSON null.
     */
    public static FavoriteDriver fromJsonObject(JsonObject object) {
        FavoriteDriver favoriteDriver = new FavoriteDriver();
        favoriteDriver.setId(object.get("id").getAsInt());
        favoriteDriver.setDriverId(object.get("driver_id").getAsInt());
        favoriteDriver.setPushKey(object.has("push_key") && !object.get("push_key").isJsonNull() ? object.get("push_key").getAsString() : null);
        favoriteDriver.setDriver(object.has("driver") && !object.get("driver").isJsonNull() ? Driver.fromJson(object.get("driver").getAsJsonObject()) : null);
        return favoriteDriver;
    }

    public interface OnFireBaseDataEvent {
        void onDataLoaded(ArrayList<FavoriteDriver> favoriteDrivers);
    }

    /**
     * addValueEventListener stays attached, so the listener receives the whole list on first load
     * and again after every change under the user's node. This method never removes it.
     * getStoredUser() must return a user with a Firebase id.
     */
    public static void load(final OnFireBaseDataEvent listener) {

        App.instance().getDataBase().child("favorite_drivers").child(App.instance().getStoredUser().getFirebaseId())
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // A fresh list is built on every change, holding each child of the user's
                        // node in the order Firebase returns them.
                        ArrayList<FavoriteDriver> favoriteDrivers = new ArrayList<>();
                        for (DataSnapshot favoriteDriverSnapshot : dataSnapshot.getChildren()) {
                            FavoriteDriver favoriteDriver = favoriteDriverSnapshot.getValue(FavoriteDriver.class);
                            favoriteDrivers.add(favoriteDriver);
                        }

                        // Called even when the node has no children, in which case the list is
                        // empty.
                        listener.onDataLoaded(favoriteDrivers);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    public void fireBaseSave() {

        DatabaseReference dataBase = App.instance().getDataBase();
        // push() only generates a unique key on the client and writes nothing. That key is used
        // only when this object has none yet, so saving an entry loaded from Firebase rewrites its
        // existing node instead of adding a second one.
        String key = dataBase.child("favorite_drivers").child(App.instance().getStoredUser().getFirebaseId()).push().getKey();

        // The key is set before toMap runs, so the stored map contains its own pushKey, which load
        // then restores.
        if(getPushKey() == null) setPushKey(key);

        Map<String, Object> childUpdates = new HashMap<>();
        childUpdates.put("/favorite_drivers/" + App.instance().getStoredUser().getFirebaseId() + "/" + getPushKey(), toMap());
        // updateChildren with a full path replaces the whole node at that path with the map.
        dataBase.updateChildren(childUpdates);
    }

    public void fireBaseDelete() {
        // With a null pushKey, child() throws; the exception is caught and printed, and nothing is
        // removed.
        try {
            App.instance().getDataBase().child("favorite_drivers")
                    .child(App.instance().getStoredUser().getFirebaseId())
                    .child(getPushKey())
                    .removeValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void fireBaseUpdate() {
        // Same write as fireBaseSave but without creating a key, so pushKey must already be set;
        // string concatenation would turn a null key into a child literally named null.
        Map<String, Object> childUpdates = new HashMap<>();
        childUpdates.put("/favorite_drivers/" + App.instance().getStoredUser().getFirebaseId() + "/" + getPushKey(), toMap());
        App.instance().getDataBase().updateChildren(childUpdates);
    }

    // Database
    @Override
    public String table() {
        return "favorite_drivers";
    }

    @Override
    public ArrayList<FavoriteDriver> fromCursor(Cursor cursor) {
        // Works as in Course: it reads from the current position to the end, keeps the rows read
        // before any exception, and always closes the cursor.
        ArrayList<FavoriteDriver> array = new ArrayList<>();
        try {
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    array.add(objectFromCursor(cursor));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return array;
    }

    @Override
    public ContentValues toContentValues() {
        // The driver is stored as its toString text, which objectFromCursor rebuilds with
        // Driver.fromString.
        ContentValues values = new ContentValues();
        values.put("id", getId());
        values.put("driver_id", getDriverId());
        values.put("push_key", getPushKey());
        values.put("driver", getDriver() != null ? getDriver().toString() : null);
        return values;
    }

    @Override
    public FavoriteDriver find(Object search) {
        return findByClause("id=?", new String[]{String.valueOf(search)});
    }

    @Override
    public void save() {
        // Inserts when no row has this id and otherwise overwrites that row. This only touches the
        // local table; Firebase is written separately by the fireBase methods.
        FavoriteDriver exist = find(getId());

        if (exist == null) {
            Database.instance().insert(table(), toContentValues());
        } else {
            Database.instance().update(table(), toContentValues(), "id=?", new String[]{String.valueOf(getId())});
        }
    }

    @Override
    public void delete() {
        // Deletes only the local row; removing the Firebase node needs fireBaseDelete.
        Database.instance().delete(table(), "id=?", new String[]{String.valueOf(getId())});
    }

    /**
     * Returns only the first matching row, or null when none matches, and closes the cursor either
     * way.
     */
    public static FavoriteDriver findByClause(String where, String args[]) {
        FavoriteDriver favoriteDriver = new FavoriteDriver();

        Cursor cursor = Database.instance().fetch(favoriteDriver.table(), null, where, args, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            favoriteDriver = objectFromCursor(cursor);
        } else {
            favoriteDriver = null;
        }
        if (cursor != null) cursor.close();

        return favoriteDriver;
    }

    /**
     * Reads the row the cursor currently points at without moving it; the result is null only for
     * a null cursor.
     */
    public static FavoriteDriver objectFromCursor(Cursor cursor) {
        FavoriteDriver favoriteDriver = null;

        if (cursor != null) {
            favoriteDriver = new FavoriteDriver();
            favoriteDriver.setId(cursor.getInt(cursor.getColumnIndex("id")));
            favoriteDriver.setDriverId(cursor.getInt(cursor.getColumnIndex("driver_id")));
            favoriteDriver.setPushKey(cursor.getString(cursor.getColumnIndex("push_key")));
            favoriteDriver.setDriver(Driver.fromString(cursor.getString(cursor.getColumnIndex("driver"))));
        }

        return favoriteDriver;
    }


    public static String createStatement() {
        // No column is a key; push_key ties a local row to its Firebase node.
        return "CREATE TABLE IF NOT EXISTS favorite_drivers(" +
                "id INTEGER," +
                "driver_id INTEGER," +
                "push_key TEXT," +
                "driver TEXT" +
                ")";
    }

    public static String dropStatement() {
        return "DROP TABLE IF EXISTS favorite_drivers";
    }
}
