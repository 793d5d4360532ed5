package com.zenlanix.talibi.models;

/**
 * A news item of the feed (get_feeds).
 */
public class FeedItem {

    private int id;
    private String name;
    private String image;
    private String status;
    private String profilePic;
    private String timeStamp;
    private String url;

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setImge(String image) {
        this.image = image;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setProfilePic(String profilePic) {
        this.profilePic = profilePic;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
