/*
 * Pairs a Driver with its FavoriteDriver record; it only stores and returns the two references, so
 * either may be null.
 */
package com.zenlanix.talibi.models;

public class DriverItem {

    private Driver driver;
    private FavoriteDriver favoriteDriver;

    public Driver getDriver() {
        return driver;
    }

    public void setDriver(Driver driver) {
        this.driver = driver;
    }

    public FavoriteDriver getFavoriteDriver() {
        return favoriteDriver;
    }

    public void setFavoriteDriver(FavoriteDriver favoriteDriver) {
        this.favoriteDriver = favoriteDriver;
    }
}
