/*
 * Models a driver review that is written to Firebase with a key generated on the device and
 * ordered by its date text. save pushes a new child under the driver's node, records the generated
 * key, and only then writes toMap, so the stored map carries its own key. compareTo orders reviews
 * by plain string comparison of their dates.
 */
package com.zenlanix.talibi.models;

import android.support.annotation.NonNull;

import com.zenlanix.talibi.App;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;

import java.util.HashMap;
import java.util.Map;

/**
 * A user's review of a driver, kept in Firebase under reviews/<driverId>/<key>. The key is stored
 * in the review itself. Reviews sort by date (the DateUtils pattern sorts as text).
 */
public class Review implements Comparable<Review> {

    private String key;
    private int driverId;
    private String photo;
    private String username;
    private float rate;
    private String content;
    private String date;

    public Review() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getDriverId() {
        return driverId;
    }

    public void setDriverId(int driverId) {
        this.driverId = driverId;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public float getRate() {
        return rate;
    }

    public void setRate(float rate) {
        this.rate = rate;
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

    /**
     * Keys are the bean property names, so the written node matches the getters and setters one
     * for one; driverId and rate are stored as numbers.
     */
    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("key", getKey());
        result.put("driverId", getDriverId());
        result.put("photo", getPhoto());
        result.put("username", getUsername());
        result.put("rate", getRate());
        result.put("content", getContent());
        result.put("date", getDate());
        return result;
    }

    /**
     * Adds the review under a new key of its driver's node.
     */
    public void save() {
        DatabaseReference reviews = App.instance().getDataBase().child("reviews").child(String.valueOf(getDriverId()));
        DatabaseReference ref = reviews.push();
        // The key must be set before toMap runs on the next line; if it were set afterwards, the
        // stored review would hold a null key.
        setKey(ref.getKey());
        ref.setValue(toMap());
    }

    @Override
    public int compareTo(@NonNull Review other) {
        // String.valueOf turns a null date into the text null, so a review without a date is
        // compared as that word instead of throwing.
        return String.valueOf(getDate()).compareTo(String.valueOf(other.getDate()));
    }
}
