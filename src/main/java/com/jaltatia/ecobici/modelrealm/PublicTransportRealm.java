/*
 * Stores one public transport element as a Realm object whose fields serve either a stop or a
 * line, depending on type. The accessors set and read each field with no checks. Fields that an
 * element's type does not use keep their defaults: 0 for numbers and null for strings.
 */
package com.jaltatia.ecobici.modelrealm;

import io.realm.RealmObject;

/**
 * A public transport stop (position and icon) or line (path, colour and width), by type.
 */
public class PublicTransportRealm extends RealmObject {

    /**
     * id has a setter but no getter, so it is written here and never read back through this class.
     */
    private int id;
    private String name;
    private String icon;
    private double latitude;
    private double longitude;
    private String type;
    private String color;
    private double width;
    /**
     * The path is kept as raw text; nothing here parses it into points.
     */
    private String path;
    /**
     * Stored as set; nothing here computes it from latitude and longitude.
     */
    private double distanceTo;

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public double getDistanceTo() {
        return distanceTo;
    }

    public void setDistanceTo(double distanceTo) {
        this.distanceTo = distanceTo;
    }
}
