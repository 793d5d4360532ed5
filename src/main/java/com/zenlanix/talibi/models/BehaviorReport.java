/*
 * Holds one behaviour report and writes it to the Firebase database. Callers fill the fields
 * through setters, toMap turns them into a map keyed by the field names, and saveOnFireBase stores
 * that map at a path built from the driver id and the report id, so both ids must be set before
 * saving.
 */
package com.zenlanix.talibi.models;

import com.zenlanix.talibi.App;
import com.google.firebase.database.Exclude;

import java.util.HashMap;
import java.util.Map;

/**
 * A user's report of a driver's behaviour, kept in Firebase under
 * behavior_reports/<driverId>/<id>.
 */
public class BehaviorReport {

    private int id;
    private int userId;
    private int driverId;
    private String reason;
    private String content;
    private String date;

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

    public int getDriverId() {
        return driverId;
    }

    public void setDriverId(int driverId) {
        this.driverId = driverId;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("id", getId());
        result.put("userId", getUserId());
        result.put("driverId", getDriverId());
        result.put("reason", getReason());
        result.put("content", getContent());
        result.put("date", getDate());
        return result;
    }

    public void saveOnFireBase() {
        // For driverId 7 and id 3 the map goes to behavior_reports/7/3; setValue replaces whatever
        // is already at that path, so a second report with the same two ids overwrites the first.
        App.instance().getDataBase().child("behavior_reports").child(String.valueOf(getDriverId()))
                .child(String.valueOf(getId())).setValue(toMap());
    }
}
