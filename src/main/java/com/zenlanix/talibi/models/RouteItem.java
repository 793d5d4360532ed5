/*
 * Pairs a public Route with a type string, both possibly null.
 */
package com.zenlanix.talibi.models;

public class RouteItem {
    public Route route;
    public String type;

    public RouteItem(String type) {
        this.type = type;
    }

    public RouteItem() {

    }
}
