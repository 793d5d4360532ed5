/*
 * Holds one upcoming pass of a line as two display strings, and is Parcelable so a Bus can carry
 * its list of passes through an Android parcel.
 */
package com.zenlanix.talibi.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The next pass of a bus line at a stop: its direction and the wait, as the API words it.
 */
public class BusPass implements Parcelable {

    private String directionName;
    private String waitTime;

    public BusPass() {
    }

    /**
     * Reads directionName and then waitTime, the order writeToParcel writes them; the two methods
     * must stay in step.
     */
    protected BusPass(Parcel in) {
        directionName = in.readString();
        waitTime = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(directionName);
        dest.writeString(waitTime);
    }

    /**
     * Bus's createTypedArrayList uses this CREATOR to rebuild each pass of its list.
     */
    public static final Creator<BusPass> CREATOR = new Creator<BusPass>() {
        @Override
        public BusPass createFromParcel(Parcel in) {
            return new BusPass(in);
        }

        @Override
        public BusPass[] newArray(int size) {
            return new BusPass[size];
        }
    };

    public String getDirectionName() {
        return directionName;
    }

    public void setDirectionName(String directionName) {
        this.directionName = directionName;
    }

    public String getWaitTime() {
        return waitTime;
    }

    public void setWaitTime(String waitTime) {
        this.waitTime = waitTime;
    }
}
