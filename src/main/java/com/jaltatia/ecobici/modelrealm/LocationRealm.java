/*
 * Stores a position as two doubles in a Realm object, set and read through plain accessors;
 * StationRealm holds one as its location.
 */
package com.jaltatia.ecobici.modelrealm;

import io.realm.RealmObject;

/**
 * Position of a station.
 */
public class LocationRealm extends RealmObject {

    private double lat;
    private double lon;

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }
}
