/*
 * Records that a user visited a place as a row in the local "histories" table, which holds only
 * the user id and the place's numeric id. Reading a row through objectFromCursor runs a second
 * query against the places table to attach the full Place, and save and delete pass the same write
 * on to that Place row. saveIfNotExists adds an entry on a background thread, but only when no row
 * already references the place, and takes its id from a counter held by App. The object also
 * travels between Android components as a Parcel and can be flattened to a map for Firebase.
 */
package com.zenlanix.talibi.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenlanix.talibi.App;
import com.zenlanix.talibi.helpers.database.Database;
import com.zenlanix.talibi.helpers.database.Model;
import com.google.firebase.database.Exclude;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class History extends Model implements Parcelable {

    private int id;

    private int placeId;

    private String userId;

    /**
     * Not stored in the histories row: objectFromCursor fills it from the places table. toMap,
     * save and delete all call into it, so it must be non-null for them.
     */
    private Place place;

    public static String createStatement(){
        return "CREATE TABLE IF NOT EXISTS histories(" +
                "id INTEGER," +
                "user_id TEXT," +
                "place_id INTEGER)";
    }

    public static String dropStatement(){
        return "DROP TABLE IF EXISTS histories";
    }

    public History(){}

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other garbles every field after the change.
     */
    private History(Parcel in) {
        id = in.readInt();
        placeId = in.readInt();
        userId = in.readString();
        place = in.readParcelable(Place.class.getClassLoader());
    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();

        result.put("id", getId());
        result.put("place_id", getPlaceId());
        result.put("user_id", getUserId());
        result.put("place", getPlace().toMap());

        return result;
    }

    @Override
    public String table() {
        return "histories";
    }

    @Override
    public ArrayList<History> fromCursor(Cursor cursor) {
        ArrayList<History> histories = new ArrayList<>();
        if(cursor!=null){
            try{
                if(cursor.getCount()>0){
                    while (cursor.moveToNext()){
                        History history = History.objectFromCursor(cursor);
                        histories.add(history);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }finally {
                if(cursor!=null) cursor.close();
            }
        }

        return histories;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        values.put("id", getId());
        values.put("user_id", getUserId());
        values.put("place_id",getPlaceId());

        return values;
    }

    @Override
    public History find(Object value) {
        return History.findByClause("id=?", new String[]{String.valueOf(value)});
    }

    @Override
    public void save() {
        // Upsert keyed on id: the lookup chooses between an insert and an update of every row with
        // that id, and then the Place row is saved the same way.
        History history = find(getId());
        if(history == null){
            Database.instance().insert(table(), toContentValues());
        }else{
            Database.instance().update(table(), toContentValues(), "id=?", new String[]{String.valueOf(getId())});
        }

        getPlace().save();
    }

    @Override
    public void delete() {
        Database.instance().delete(table(), "id=?", new String[]{String.valueOf(getId())});

        // Removes the linked places row as well, matched by the Place's own id.
        getPlace().delete();
    }

    public static History findByClause(String whereClause, String[] whereArgs) {
        History history = new History();
        // Only the first matching row is used; no match or a null cursor returns null.
        Cursor cursor = Database.instance().fetch(history.table(), null, whereClause, whereArgs, null, null, null , null);
        if(cursor !=null && cursor.moveToFirst()){
            history = History.objectFromCursor(cursor);
        }else{
            history = null;
        }
        if(cursor != null) cursor.close();

        return history;
    }

    public static History objectFromCursor(Cursor cursor) {
        History history = null;
        if(cursor != null){
            history = new History();
            history.setId(cursor.getInt(cursor.getColumnIndex("id")));
            history.setPlaceId(cursor.getInt(cursor.getColumnIndex("place_id")));
            history.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));

            // Place ids are text while place_id is an integer, so the lookup compares against its
            // decimal string (42 becomes "42"). No matching place leaves place null.
            Place place = Place.findByClause("id=?", new String[]{String.valueOf(history.getPlaceId())});
            history.setPlace(place);
        }

        return history;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(placeId);
        dest.writeString(userId);
        dest.writeParcelable(place, flags);
    }

    public int getPlaceId() {
        return placeId;
    }

    public void setPlaceId(int placeId) {
        this.placeId = placeId;
    }

    public void setPlace(Place place) {
        this.place = place;
    }

    public Place getPlace() {
        return place;
    }

    public static final Creator<History> CREATOR = new Creator<History>() {
        @Override
        public History createFromParcel(Parcel in) {
            return new History(in);
        }

        @Override
        public History[] newArray(int size) {
            return new History[size];
        }
    };

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void saveIfNotExists(){
        // Runs off the main thread, so the id and the row are set after this method returns and
        // callers can't read them right away.
        new AsyncTask<Void, Void, Void>(){

            @Override
            protected Void doInBackground(Void... params) {
                // Deduplicates by place, not by id: an already listed place adds nothing.
                History h = History.findByClause("place_id=?", new String[]{String.valueOf(getPlaceId())});
                if(h == null){
                    // Ids cycle through 1..5 so only the last few entries are kept
                    if(App.instance().getHistoryLastInsertId()>5){
                        App.instance().setHistoryLastInsertId(1);
                    }

                    // Example: with the counter at 6 it resets to 1, this entry takes id 1, save
                    // finds the old id 1 row and overwrites it, and the counter becomes 2.
                    setId(App.instance().getHistoryLastInsertId());
                    save();
                    App.instance().setHistoryLastInsertId(App.instance().getHistoryLastInsertId()+1);
                }

                return null;
            }
        }.execute();
    }
}
