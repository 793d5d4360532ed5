package com.zenlanix.talibi.models;

/**
 * A prediction of Google's place autocomplete: the place id and its description.
 */
public class GooglePlaceAddress {

    private final String id;
    private final String title;

    public GooglePlaceAddress(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return title;
    }
}
