/*
 * Represents one trip between a start place and an end place, with client, driver, price,
 * distance, duration, route, status, date and driver waiting time. It converts a trip to and from
 * four forms: an Android Parcel, a map for Firebase, a Gson JsonObject, and a row of the local
 * courses table. In the table, the nested client, driver and places are stored as their toString
 * text and rebuilt with their fromString methods. The JSON form instead nests their own toJson
 * objects. Database access goes through Database.instance(): save looks the row up by id through
 * find before choosing insert or update, and every read rebuilds objects with objectFromCursor.
 */
package com.zenlanix.talibi.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenlanix.talibi.helpers.DateUtils;
import com.zenlanix.talibi.helpers.database.Database;
import com.zenlanix.talibi.helpers.database.Model;
import com.google.firebase.database.Exclude;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Course extends Model implements Parcelable {

    /**
     * Values for the status field, stored and serialized as these exact strings, so stored rows
     * and JSON must match them character for character.
     */
    public final static String STATUS_NEW = "status_new";
    public final static String STATUS_CANCELLED = "status_canceled";
    public final static String STATUS_COMPLETED = "status_completed";
    public final static String STATUS_EXPIRED = "status_expired";
    public final static String STATUS_STARTED = "status_started";

    /**
     * Key used by find, save and delete; the table declares no primary key or unique constraint,
     * so one row per id depends on save checking for an existing row first.
     */
    private int id;
    private Client client;
    private Driver driver;
    private Place startPlace, endPlace;
    private long price;
    private long distance;
    private long duration;
    private String route;
    private String status;
    /**
     * Crosses Parcel, JSON and table as text from DateUtils.formatDate and comes back through the
     * String overload of the same method; only toMap passes the Date object itself.
     */
    private Date date;
    private long currentWaitTime;
    private long driverWaitingTime;

    public Course() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a Parcel carries no field
     * names, so adding, removing or moving a field on one side only shifts every later read. Each
     * nested object needs its class loader to be found.
     */
    protected Course(Parcel in) {
        id = in.readInt();
        client = in.readParcelable(Client.class.getClassLoader());
        driver = in.readParcelable(Driver.class.getClassLoader());
        startPlace = in.readParcelable(Place.class.getClassLoader());
        endPlace = in.readParcelable(Place.class.getClassLoader());
        price = in.readLong();
        distance = in.readLong();
        duration = in.readLong();
        route = in.readString();
        status = in.readString();
        date = DateUtils.formatDate(in.readString());
        driverWaitingTime = in.readLong();
    }

    /**
     * Required by Parcelable; Android calls it to rebuild single Course objects and arrays of them
     * from a Parcel.
     */
    public static final Creator<Course> CREATOR = new Creator<Course>() {
        @Override
        public Course createFromParcel(Parcel in) {
            return new Course(in);
        }

        @Override
        public Course[] newArray(int size) {
            return new Course[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        // The flags value i is passed on to each nested writeParcelable unchanged.
        parcel.writeParcelable(client, i);
        parcel.writeParcelable(driver, i);
        parcel.writeParcelable(startPlace, i);
        parcel.writeParcelable(endPlace, i);
        parcel.writeLong(price);
        parcel.writeLong(distance);
        parcel.writeLong(duration);
        parcel.writeString(route);
        parcel.writeString(status);
        // The date travels as text, so it keeps only what DateUtils.formatDate puts in that text.
        parcel.writeString(DateUtils.formatDate(date));
        parcel.writeLong(driverWaitingTime);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    public void setDriver(Driver driver) {
        this.driver = driver;
    }

    public Driver getDriver() {
        return driver;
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

    public long getPrice() {
        return price;
    }

    public void setPrice(long price) {
        this.price = price;
    }

    public void setDistance(long distance) {
        this.distance = distance;
    }

    public long getDistance() {
        return distance;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public String getRoute() {
        return route;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setDriverWaitingTime(long driverWaitingTime) {
        this.driverWaitingTime = driverWaitingTime;
    }

    public long getDriverWaitingTime(){
        return driverWaitingTime;
    }

    @Exclude
    public Map<String, Object> toMap() {
        // Keys are camelCase property names, unlike the snake_case keys of toJson and the table.
        // The start and end places are dereferenced without a check, so both must be set, while a
        // null client or driver becomes a null value.
        Map<String, Object> values = new HashMap<>();
        values.put("id", getId());
        values.put("client", getClient() != null ? getClient().toMap() : null);
        values.put("driver", getDriver() != null ? getDriver().toMap() : null);
        values.put("startPlace", getStartPlace().toMap());
        values.put("endPlace", getEndPlace().toMap());
        values.put("price", getPrice());
        values.put("distance", getDistance());
        values.put("duration", getDuration());
        values.put("route", getRoute());
        values.put("status", getStatus());
        // The Date goes in as the object itself, not as formatted text.
        values.put("date", getDate());
        values.put("driverWaitingTime", getDriverWaitingTime());
        return values;
    }

    public JsonObject toJson() {
        // Gson's add stores a null client or driver as JSON null, which fromJson detects with
        // isJsonNull.
        JsonObject object = new JsonObject();
        object.addProperty("id", getId());
        object.add("client", getClient() != null ? getClient().toJson() : null);
        object.add("driver", getDriver() != null ? getDriver().toJson() : null);
        object.add("start_place", getStartPlace().toJson());
        object.add("end_place", getEndPlace().toJson());
        object.addProperty("price", getPrice());
        object.addProperty("distance", getDistance());
        object.addProperty("duration", getDuration());
        object.addProperty("route", getRoute());
        object.addProperty("status", getStatus());
        object.addProperty("date", DateUtils.formatDate(getDate()));
        object.addProperty("driver_waiting_time", getDriverWaitingTime());
        return object;
    }

    /**
     * Keys id, start_place, end_place, distance, duration, price and date must be present, because
     * get returns null for a missing key and the following getAs call throws. A missing or
     * JSON-null status becomes null and driver_waiting_time becomes 0; for client and driver, the
     * parse method receives null in that case.
     */
    public static Course fromJson(JsonObject object) {
        Course course = new Course();

        course.setId(object.get("id").getAsInt());
        course.setStartPlace(Place.fromJson(object.get("start_place").getAsJsonObject()));
        course.setEndPlace(Place.fromJson(object.get("end_place").getAsJsonObject()));
        course.setClient(Client.fromJson(object.has("client") && !object.get("client").isJsonNull() ? object.get("client").getAsJsonObject() : null));
        course.setDriver(Driver.fromJson(object.has("driver") && !object.get("driver").isJsonNull() ? object.get("driver").getAsJsonObject() : null));
        course.setDistance(object.get("distance").getAsLong());
        course.setDuration(object.get("duration").getAsLong());
        course.setPrice(object.get("price").getAsLong());
        course.setStatus(object.has("status") && !object.get("status").isJsonNull() ? object.get("status").getAsString() : null);
        course.setDate(DateUtils.formatDate(object.get("date").getAsString()));
        course.setDriverWaitingTime(object.has("driver_waiting_time") && !object.get("driver_waiting_time").isJsonNull() ? object.get("driver_waiting_time").getAsLong() : 0);
        return course;
    }

    @Override
    public String toString() {
        // Returns the compact JSON text of toJson.
        JsonObject object = toJson();
        return object.toString();
    }

    // Database
    @Override
    public String table() {
        return "courses";
    }

    @Override
    public ArrayList<Course> fromCursor(Cursor cursor) {
        // Walks forward from the cursor's current position with moveToNext, so a fresh cursor,
        // which starts before the first row, yields every row. Any exception is printed and the
        // rows read so far are returned. The cursor is closed in every case, so callers must not
        // use it afterwards.
        ArrayList<Course> array = new ArrayList<>();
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
        // Nested objects are flattened to their toString text to fit TEXT columns, and
        // objectFromCursor reverses this with each class's fromString. Start and end places must
        // be non-null here too.
        ContentValues values = new ContentValues();
        values.put("id", getId());
        values.put("start_place", getStartPlace().toString());
        values.put("end_place", getEndPlace().toString());
        values.put("client", getClient() != null ? getClient().toString() : null);
        values.put("driver", getDriver() != null ? getDriver().toString() : null);
        values.put("price", getPrice());
        values.put("distance", getDistance());
        values.put("duration", getDuration());
        values.put("route", getRoute());
        values.put("status", getStatus());
        values.put("date", DateUtils.formatDate(getDate()));
        values.put("driver_waiting_time", getDriverWaitingTime());
        return values;
    }

    @Override
    public Course find(Object search) {
        // The search value becomes text through String.valueOf, so an Integer 7 matches the row
        // with id 7; the result is null when no row matches.
        return findByClause("id=?", new String[]{String.valueOf(search)});
    }

    @Override
    public void save() {
        // Upsert by id: the lookup decides between insert and update, so two Course objects with
        // the same id share one row and the later save wins.
        Course exist = find(getId());

        if (exist == null) {
            Database.instance().insert(table(), toContentValues());
        } else {
            Database.instance().update(table(), toContentValues(), "id=?", new String[]{String.valueOf(getId())});
        }
    }

    @Override
    public void delete() {
        // Removes every row carrying this id; if none matches, nothing changes.
        Database.instance().delete(table(), "id=?", new String[]{String.valueOf(getId())});
    }

    /**
     * Returns only the first matching row, or null when the query yields none; the ? placeholders
     * in where are bound in order from args.
     */
    public static Course findByClause(String where, String args[]) {
        Course course = new Course();

        Cursor cursor = Database.instance().fetch(course.table(), null, where, args, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            course = objectFromCursor(cursor);
        } else {
            course = null;
        }
        // Safe to close here because objectFromCursor has already copied every value out of the
        // row.
        if (cursor != null) cursor.close();

        return course;
    }

    /**
     * Reads the row the cursor currently points at without moving it, so the caller must position
     * it first; the result is null only for a null cursor. getColumnIndex returns -1 for a column
     * the query did not return, and the get call that follows then fails.
     */
    public static Course objectFromCursor(Cursor cursor) {
        Course course = null;

        if (cursor != null) {
            course = new Course();
            course.setId(cursor.getInt(cursor.getColumnIndex("id")));
            course.setStartPlace(Place.fromString(cursor.getString(cursor.getColumnIndex("start_place"))));
            course.setEndPlace(Place.fromString(cursor.getString(cursor.getColumnIndex("end_place"))));
            course.setClient(Client.fromString(cursor.getString(cursor.getColumnIndex("client"))));
            course.setDriver(Driver.fromString(cursor.getString(cursor.getColumnIndex("driver"))));
            course.setPrice(cursor.getLong(cursor.getColumnIndex("price")));
            course.setDistance(cursor.getLong(cursor.getColumnIndex("distance")));
            course.setDuration(cursor.getLong(cursor.getColumnIndex("duration")));
            course.setRoute(cursor.getString(cursor.getColumnIndex("route")));
            course.setStatus(cursor.getString(cursor.getColumnIndex("status")));
            course.setDate(DateUtils.formatDate(cursor.getString(cursor.getColumnIndex("date"))));
            course.setDriverWaitingTime(cursor.getInt(cursor.getColumnIndex("driver_waiting_time")));
        }

        return course;
    }

    public static String createStatement() {
        // Every column is nullable and none is a key. The date default only applies to inserts
        // that leave the column out, and toContentValues always includes it.
        return "CREATE TABLE IF NOT EXISTS courses(" +
                "id INTEGER," +
                "start_place TEXT," +
                "end_place TEXT," +
                "client TEXT," +
                "driver TEXT," +
                "price INTEGER," +
                "distance INTEGER," +
                "duration INTEGER," +
                "driver_waiting_time INTEGER," +
                "route TEXT," +
                "status TEXT," +
                "date DATETIME DEFAULT (datetime('now','localtime'))" +
                ")";
    }



    public static String dropStatement() {
        // Drops the table with all stored trips; running createStatement afterwards gives an empty
        // table.
        return "DROP TABLE IF EXISTS courses";
    }
}
