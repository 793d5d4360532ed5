/*
 * Holds one news item's fields as an integer id and plain strings, and can be carried in an
 * Android parcel; it has no JSON or Firebase conversion, so callers fill it through setters.
 */
package com.zenlanix.talibi.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A news item of the feed (get_feeds).
 */
public class FeedItem implements Parcelable {

    private int id;
    private String name;
    private String image;
    private String status;
    private String profilePic;
    /**
     * Kept as text, exactly as received; nothing here parses it.
     */
    private String timeStamp;
    private String url;

    public FeedItem() {
    }

    /**
     * Reads in the order writeToParcel writes: id, name, image, status, profilePic, timeStamp,
     * url; a field inserted in only one of the two methods shifts every later read.
     */
    protected FeedItem(Parcel in) {
        id = in.readInt();
        name = in.readString();
        image = in.readString();
        status = in.readString();
        profilePic = in.readString();
        timeStamp = in.readString();
        url = in.readString();
    }

    @Override
    public int describeContents() {
        // Zero because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(image);
        dest.writeString(status);
        dest.writeString(profilePic);
        dest.writeString(timeStamp);
        dest.writeString(url);
    }

    /**
     * Lets Intent extras and Bundles rebuild a FeedItem; newArray supports parcelled arrays of
     * items.
     */
    public static final Creator<FeedItem> CREATOR = new Creator<FeedItem>() {
        @Override
        public FeedItem createFromParcel(Parcel in) {
            return new FeedItem(in);
        }

        @Override
        public FeedItem[] newArray(int size) {
            return new FeedItem[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getProfilePic() {
        return profilePic;
    }

    public void setProfilePic(String profilePic) {
        this.profilePic = profilePic;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
