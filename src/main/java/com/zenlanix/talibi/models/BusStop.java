/*
 * A plain holder for a stop's name, its address and the lines serving it, with no serialisation of
 * its own.
 */
package com.zenlanix.talibi.models;

import java.util.ArrayList;

/**
 * A bus stop with the lines that pass there.
 */
public class BusStop {

    private String name;
    private String address;
    /**
     * Starts as an empty list, so getBuses returns a list even before setBuses is called.
     */
    private ArrayList<Bus> buses = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public ArrayList<Bus> getBuses() {
        return buses;
    }

    public void setBuses(ArrayList<Bus> buses) {
        this.buses = buses;
    }
}
