package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services maps' Polyline, made by GoogleMap.addPolyline. getPoints()
 * returns a copy (as the real one does): changes reach the line only through setPoints.
 */
public final class Polyline {

    /** The link to the map that made the line (implemented by GoogleMap). */
    public interface Owner {
        void remove(Polyline polyline);
    }

    private final Owner owner;
    private List<LatLng> points;
    private final float width;
    private final int color;

    public Polyline(Owner owner, PolylineOptions options) {
        this.owner = owner;
        this.points = new ArrayList<>(options.getPoints());
        this.width = options.getWidth();
        this.color = options.getColor();
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    public void remove() {
        owner.remove(this);
    }
}
