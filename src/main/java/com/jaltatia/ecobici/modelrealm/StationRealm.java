/*
 * Stores one bike station as a Realm object, with a nested LocationRealm for its position. The
 * list fields (id, name, address, type and location) and the status fields (bikes, slots and
 * status) are written at different times. RealmDBStations creates a row with 0 bikes, 0 slots and
 * an empty status, and that row keeps them until a status update with the same id reaches it.
 */
package com.jaltatia.ecobici.modelrealm;

import io.realm.RealmObject;

/**
 * A bike station: its data from the stations list, bikes, slots and status from the status
 * list, the user's favourite flag (1 or 0) and the distance in metres from the user.
 */
public class StationRealm extends RealmObject {

    /**
     * A String key that status entries are matched on by exact equality, so an id must be spelled
     * the same in both lists.
     */
    private String id;
    private String name;
    private String address;
    private String stationType;
    private String status;
    private int bikes;
    private int slots;
    /**
     * Neither setStationData nor the status update in RealmDBStations writes icon, so it keeps
     * whatever setIcon last stored.
     */
    private String icon;
    /**
     * An int flag rather than a boolean. Queries match it with equalTo("favorite", 1), so any
     * other value counts as not a favourite.
     */
    private int favorite;
    /**
     * A nested Realm object. copyStation reads its lat and lon directly, so every stored station
     * must have one.
     */
    private LocationRealm location;
    /**
     * A float, unlike the double coordinates. The JSON loaders do not fill it, so it holds what
     * setDistance stored.
     */
    private float distance;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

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

    public String getStationType() {
        return stationType;
    }

    public void setStationType(String stationType) {
        this.stationType = stationType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getBikes() {
        return bikes;
    }

    public void setBikes(int bikes) {
        this.bikes = bikes;
    }

    public int getSlots() {
        return slots;
    }

    public void setSlots(int slots) {
        this.slots = slots;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getFavorite() {
        return favorite;
    }

    public void setFavorite(int favorite) {
        this.favorite = favorite;
    }

    public LocationRealm getLocation() {
        return location;
    }

    public void setLocation(LocationRealm location) {
        this.location = location;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }
}
