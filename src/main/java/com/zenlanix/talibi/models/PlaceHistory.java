/*
 * Keeps a user's visited places in two separate stores. One is Firebase Realtime Database under
 * place_histories/<Firebase user id>/<pushKey>; the other is a local "place_histories" table where
 * the Place is saved as its JSON text. The Firebase side caps each user at five entries by reusing
 * an existing key, and load keeps a listener attached that hands the whole list to a callback on
 * every change. The local side assigns ids from the row id returned by the insert. Nothing here
 * syncs the two stores, and every Firebase call needs App to hold a stored user with a Firebase
 * id.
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

public class PlaceHistory extends Model implements Parcelable {
    private int id;
    /**
     * An int here and in the local table, while the Firebase path is keyed by the stored user's
     * Firebase id.
     */
    private int userId;
    /**
     * Firebase key of this entry. It stays null until fireBaseSave sets it or load restores it,
     * and fireBaseDelete and fireBaseUpdate need it.
     */
    private String pushKey;
    private Place place;

    public PlaceHistory(){}

    protected PlaceHistory(Parcel in) {
        id = in.readInt();
        userId = in.readInt();
        pushKey = in.readString();
        place = in.readParcelable(Place.class.getClassLoader());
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
        dest.writeParcelable(place, flags);
    }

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

    public Place getPlace() {
        return place;
    }

    public void setPlace(Place place) {
        this.place = place;
    }

    public static final Creator<PlaceHistory> CREATOR = new Creator<PlaceHistory>() {
        @Override
        public PlaceHistory createFromParcel(Parcel in) {
            return new PlaceHistory(in);
        }

        @Override
        public PlaceHistory[] newArray(int size) {
            return new PlaceHistory[size];
        }
    };

    @Exclude
    public Map<String, Object> toMap(){
        Map<String, Object> map = new HashMap<>();

        map.put("id", getId());
        map.put("userId", getUserId());
        map.put("pushKey", getPushKey());
        map.put("place", getPlace().toMap());

        return map;
    }

    @Exclude
    public JsonObject toJson(){
        JsonObject json = new JsonObject();

        json.addProperty("id", getId());
        json.addProperty("user_id", getUserId());
        json.addProperty("push_key", getPushKey());
        json.add("place", getPlace().toJson());

        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    public void fireBaseSave(){
        final DatabaseReference dataBase = App.instance().getDataBase();
        // A single read of the user's node, used only to count entries and pick a key. The write
        // happens inside the callback, so the save completes later.
        dataBase.child("place_histories").child(App.instance().getStoredUser().getFirebaseId()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String key;
                // Once five entries exist, the first one's key is reused
                if(dataSnapshot.getChildrenCount() >= 5){
                    // Reuses the first child in the snapshot's order. With five entries the write
                    // below replaces that first entry instead of adding a sixth; with three, a
                    // fresh push key makes a fourth.
                    DataSnapshot elem = dataSnapshot.getChildren().iterator().next();
                    key = elem.getKey();
                }else{
                    key = dataBase.child("place_histories").child(App.instance().getStoredUser().getFirebaseId()).push().getKey();
                }

                // An entry that already has a key keeps it and overwrites itself, discarding the
                // key chosen above.
                if(getPushKey() == null)
                    setPushKey(key);

                Map<String, Object> childUpdates = new HashMap<>();
                childUpdates.put("/place_histories/" + App.instance().getStoredUser().getFirebaseId() + "/" + getPushKey(), toMap());

                // updateChildren writes toMap at the path built from the root, replacing whatever
                // was stored at that key.
                dataBase.updateChildren(childUpdates);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


    }

    public void fireBaseDelete(){
        // Requires pushKey to be set, as it is on objects from load or after fireBaseSave's
        // callback has run.
        App.instance().getDataBase().child("place_histories").child(App.instance().getStoredUser().getFirebaseId()).child(getPushKey()).removeValue();
    }

    public void fireBaseUpdate(){
        // Writes to the existing key with no count check, so when pushKey is already set it
        // neither adds to nor trims the five-entry set.
        Map<String, Object> childUpdates = new HashMap<>();
        childUpdates.put("/place_histories/" + App.instance().getStoredUser().getFirebaseId() + "/" + getPushKey(), toMap());

        App.instance().getDataBase().updateChildren(childUpdates);
    }

    public static void load(final OnFireBasePlaceHistoryDataEvent listener){
        // addValueEventListener stays attached: the callback fires once with current data and
        // again on every change, each time with the full list, and nothing here removes it.
        App.instance().getDataBase().child("place_histories").child(App.instance().getStoredUser().getFirebaseId()).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                ArrayList<PlaceHistory> placeHistories = new ArrayList<>();
                for(DataSnapshot placeHistorySnapshot : dataSnapshot.getChildren()){
                    // Firebase builds each entry through the no-arg constructor and the setters,
                    // so those must stay public.
                    PlaceHistory placeHistory = placeHistorySnapshot.getValue(PlaceHistory.class);
                    placeHistories.add(placeHistory);
                }

                listener.onPlaceHistoryDataLoaded(placeHistories);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    public interface OnFireBasePlaceHistoryDataEvent{
        void onPlaceHistoryDataLoaded(ArrayList<PlaceHistory> placeHistories);
    }

    @Override
    public String table() {
        return "place_histories";
    }

    @Override
    public ArrayList<PlaceHistory> fromCursor(Cursor cursor) {
        ArrayList<PlaceHistory> placeHistories = new ArrayList<>();
        if(cursor!=null){
            try{
                if(cursor.getCount()>0){
                    while (cursor.moveToNext()){
                        PlaceHistory placeHistory = PlaceHistory.objectFromCursor(cursor);
                        placeHistories.add(placeHistory);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }finally {
                if(cursor!=null) cursor.close();
            }
        }

        return placeHistories;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        values.put("id", getId());
        values.put("user_id", getUserId());
        // Only the place's JSON text is stored, not pushKey, so rows read back have a null
        // pushKey.
        values.put("place", getPlace().toString());

        return values;
    }

    @Override
    public PlaceHistory find(Object value) {
        return PlaceHistory.findByClause("id=?", new String[]{String.valueOf(value)});
    }

    @Override
    public void save() {
        PlaceHistory placeHistory = find(getId());
        if(placeHistory == null){
            // A new row gives this object and its id column the id returned by Database.insert,
            // narrowed to int.
            long key = Database.instance().insert(table(), toContentValues());
            setId((int) key);
            // The row was inserted with the old id, so it is rewritten by rowid to store the new
            // one. For example, insert returns 7, the object takes id 7, and the row with rowid 7
            // gets id 7.
            Database.instance().update(table(), toContentValues(), "rowid=?", new String[]{String.valueOf(key)});
        }else{
            // Updates every row whose id matches, since the table declares no unique key.
            Database.instance().update(table(), toContentValues(), "id=?", new String[]{String.valueOf(getId())});
        }
    }

    @Override
    public void delete() {
        Database.instance().delete(table(), "id=?", new String[]{String.valueOf(getId())});
    }

    public static PlaceHistory findByClause(String whereClause, String[] whereArgs) {
        PlaceHistory placeHistory = new PlaceHistory();
        Cursor cursor = Database.instance().fetch(placeHistory.table(), null, whereClause, whereArgs, null, null, null , null);
        if(cursor != null && cursor.moveToFirst()){
            placeHistory = PlaceHistory.objectFromCursor(cursor);
        }else{
            placeHistory = null;
        }
        if(cursor != null) cursor.close();

        return placeHistory;
    }

    public static PlaceHistory objectFromCursor(Cursor cursor) {
        PlaceHistory placeHistory = null;
        if(cursor != null){
            placeHistory = new PlaceHistory();
            placeHistory.setId(cursor.getInt(cursor.getColumnIndex("id")));
            placeHistory.setUserId(cursor.getInt(cursor.getColumnIndex("user_id")));
            // A place column that fails to parse gives a null place, but toMap, toJson and
            // toContentValues all need it non-null.
            placeHistory.setPlace(Place.fromString(cursor.getString(cursor.getColumnIndex("place"))));
        }

        return placeHistory;
    }

    public static String createStatement(){
        return "CREATE TABLE IF NOT EXISTS place_histories(" +
                "id INTEGER," +
                "user_id INTEGER," +
                "place TEXT)";
    }

    public static String dropStatement(){
        return "DROP TABLE IF EXISTS place_histories";
    }


}
