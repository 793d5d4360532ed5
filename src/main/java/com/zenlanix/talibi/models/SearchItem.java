/*
 * Carries one row of the place search list between components as a Parcelable: either a header
 * row, or an item with a type, title, description, icon resource and an optional Place.
 */
package com.zenlanix.talibi.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A row of the place search: a header, or a place of type "address", "place" or "history".
 */
public class SearchItem implements Parcelable {

    private boolean header;
    private String type;
    private String title;
    private String description;
    private int icon;
    private Place place;

    public SearchItem() {
    }

    /**
     * Fields are read in the same order writeToParcel writes them; a mismatch would put every
     * later value into the wrong field.
     */
    protected SearchItem(Parcel in) {
        // The header flag travels as an int, 1 for true and 0 for false, and only 1 reads back as
        // true.
        header = in.readInt() == 1;
        type = in.readString();
        title = in.readString();
        description = in.readString();
        icon = in.readInt();
        // The Place is read with its own class loader; a null place written by writeParcelable
        // comes back as null.
        place = in.readParcelable(Place.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(header ? 1 : 0);
        dest.writeString(type);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeInt(icon);
        dest.writeParcelable(place, flags);
    }

    public static final Creator<SearchItem> CREATOR = new Creator<SearchItem>() {
        @Override
        public SearchItem createFromParcel(Parcel in) {
            return new SearchItem(in);
        }

        @Override
        public SearchItem[] newArray(int size) {
            return new SearchItem[size];
        }
    };

    public boolean isHeader() {
        return header;
    }

    public void setHeader(boolean header) {
        this.header = header;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public Place getPlace() {
        return place;
    }

    public void setPlace(Place place) {
        this.place = place;
    }
}
