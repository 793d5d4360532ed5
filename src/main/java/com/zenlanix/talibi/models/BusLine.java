package com.zenlanix.talibi.models;

/**
 * A bus line as BusPassAdapter shows it: its colour, hex without '#'.
 */
public class BusLine {

    private String color;

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
