/*
 * An address has four forms. It travels between screens as a Parcel and comes from and goes to the
 * API as JSON through fromJsonObject and toJson. It is stored as a row of the local addresses
 * table through the Model methods, and toMap gives the map written to Firebase. Local rows are
 * keyed by the API id, and save looks that id up to choose insert or update. Firebase writes go
 * under the stored user's Firebase id, each address under its push key, which is taken once and
 * then kept in the object and its row.
 */
package com.zenlanix.talibi.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenlanix.talibi.App;
import com.zenlanix.talibi.helpers.database.Database;
import com.zenlanix.talibi.helpers.database.Model;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A user's address: type "main" (home, work) or "other". Kept in the local table addresses and,
 * for a user who is not signed in, in Firebase under addresses/<firebaseId>/<pushKey>.
 */
public class Address extends Model implements Parcelable {

    /**
     * Comes from the API. It is the only key used by find, save and delete, though the table
     * declares no primary key.
     */
    private int id;
    private int userId;
    /**
     * Null until fireBaseSave takes a key; after that it is saved in the local row too.
     */
    private String pushKey;
    private String title;
    private String description;
    private String type;
    /**
     * Must be set before toMap, toJson, toContentValues or toString, which all call methods on it
     * directly.
     */
    private Position position;

    public Address() {
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; a change to one method must
     * be made in the other.
     */
    protected Address(Parcel in) {
        id = in.readInt();
        userId = in.readInt();
        pushKey = in.readString();
        title = in.readString();
        description = in.readString();
        type = in.readString();
        // Position's class loader is passed so the nested Parcelable can be rebuilt.
        position = in.readParcelable(Position.class.getClassLoader());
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
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type);
        dest.writeParcelable(position, flags);
    }

    public static final Creator<Address> CREATOR = new Creator<Address>() {
        @Override
        public Address createFromParcel(Parcel in) {
            return new Address(in);
        }

        @Override
        public Address[] newArray(int size) {
            return new Address[size];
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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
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
        // The Firebase map uses camelCase keys such as userId, unlike the user_id of toJson, and
        // it includes pushKey, which toJson leaves out.
        result.put("id", getId());
        result.put("userId", getUserId());
        result.put("pushKey", getPushKey());
        result.put("title", getTitle());
        result.put("description", getDescription());
        result.put("type", getType());
        result.put("position", getPosition().toMap());
        return result;
    }

    public JsonObject toJson() {
        JsonObject object = new JsonObject();
        // toJson has no push_key, so an address sent through toJson and back through
        // fromJsonObject has a null push key.
        object.addProperty("id", getId());
        object.addProperty("user_id", getUserId());
        object.addProperty("title", getTitle());
        object.addProperty("description", getDescription());
        object.addProperty("type", getType());
        object.add("position", getPosition().toJson());
        return object;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    /**
     * The API's form, as toJson writes it; the position may also be flat in the object.
     */
    public static Address fromJsonObject(JsonObject object) {
        Address address = new Address();
        address.setId(object.get("id").getAsInt());
        // user_id is optional and falls back to 0. id, title and type are required, and reading
        // them fails when they are missing.
        address.setUserId(object.has("user_id") ? object.get("user_id").getAsInt() : 0);
        address.setTitle(object.get("title").getAsString());
        // A missing description and a JSON null description both become null.
        address.setDescription(object.has("description") && !object.get("description").isJsonNull() ? object.get("description").getAsString() : null);
        address.setType(object.get("type").getAsString());
        // With no "position" key the whole object is passed on, for responses that carry the
        // position fields next to the address fields.
        address.setPosition(Position.fromJson(object.has("position") ? object.get("position").getAsJsonObject() : object));
        return address;
    }

    private DatabaseReference userNode() {
        // Needs a stored user, whose Firebase id names the node: addresses/<firebaseId>.
        return App.instance().getDataBase().child("addresses").child(App.instance().getStoredUser().getFirebaseId());
    }

    /**
     * Writes under the address's push key, taking a new one the first time.
     */
    public void fireBaseSave() {
        // push().getKey() makes a new unique key without writing anything. Storing it in the
        // object makes later saves overwrite the same child instead of adding another.
        if (getPushKey() == null)
            setPushKey(userNode().push().getKey());
        Map<String, Object> childUpdates = new HashMap<>();
        // updateChildren with one entry replaces only that child and leaves the user's other
        // addresses as they are.
        childUpdates.put(getPushKey(), toMap());
        userNode().updateChildren(childUpdates);
    }

    public void fireBaseDelete() {
        // Needs the push key, so only an address that went through fireBaseSave can be removed
        // here.
        userNode().child(getPushKey()).removeValue();
    }

    @Override
    public String table() {
        return "addresses";
    }

    @Override
    public ArrayList<Address> fromCursor(Cursor cursor) {
        ArrayList<Address> addresses = new ArrayList<>();
        // A null cursor gives an empty list. Otherwise the cursor is always closed by finally,
        // even if reading a row throws.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    addresses.add(Address.objectFromCursor(cursor));
                }
            } finally {
                cursor.close();
            }
        }
        return addresses;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("id", getId());
        values.put("user_id", getUserId());
        values.put("push_key", getPushKey());
        values.put("title", getTitle());
        values.put("description", getDescription());
        values.put("type", getType());
        // Stored as Position's string form, which objectFromCursor reads back with
        // Position.fromString.
        values.put("position", getPosition().toString());
        return values;
    }

    @Override
    public Address find(Object value) {
        // Null columns select every column, which objectFromCursor needs. The value becomes a
        // string argument, so 12 and "12" match the same row.
        Cursor cursor = Database.instance().fetch(table(), null, "id=?", new String[]{String.valueOf(value)}, null, null, null, null);
        ArrayList<Address> found = fromCursor(cursor);
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public void save() {
        // For example, with id 12 absent a new row is inserted; with it present, every row with id
        // 12 is updated.
        if (find(getId()) == null) {
            Database.instance().insert(table(), toContentValues());
        } else {
            Database.instance().update(table(), toContentValues(), "id=?", new String[]{String.valueOf(getId())});
        }
    }

    @Override
    public void delete() {
        // Removes local rows only; the Firebase copy stays until fireBaseDelete is called.
        Database.instance().delete(table(), "id=?", new String[]{String.valueOf(getId())});
    }

    public static Address objectFromCursor(Cursor cursor) {
        Address address = new Address();
        // getColumnIndex returns -1 for a column the query did not select, so the cursor must
        // carry all seven columns.
        address.setId(cursor.getInt(cursor.getColumnIndex("id")));
        address.setUserId(cursor.getInt(cursor.getColumnIndex("user_id")));
        address.setPushKey(cursor.getString(cursor.getColumnIndex("push_key")));
        address.setTitle(cursor.getString(cursor.getColumnIndex("title")));
        address.setDescription(cursor.getString(cursor.getColumnIndex("description")));
        address.setType(cursor.getString(cursor.getColumnIndex("type")));
        address.setPosition(Position.fromString(cursor.getString(cursor.getColumnIndex("position"))));
        return address;
    }

    public static String createStatement() {
        // Has no primary key or unique constraint; a single row per id depends on every write
        // going through save.
        return "CREATE TABLE IF NOT EXISTS addresses(" +
                "id INTEGER," +
                "user_id INTEGER," +
                "push_key TEXT," +
                "title TEXT," +
                "description TEXT," +
                "type TEXT," +
                "position TEXT)";
    }

    public static String dropStatement() {
        // IF EXISTS makes the drop do nothing when the table is absent.
        return "DROP TABLE IF EXISTS addresses";
    }
}
