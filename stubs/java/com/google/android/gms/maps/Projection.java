package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for Google Play services maps' Projection. Nothing is drawn, so the screen is a nominal
 * viewport of VIEW_WIDTH x VIEW_HEIGHT (the host device's screen in dp) with the camera target in
 * its centre, and points are placed on it with the Web Mercator projection (a world of 256 * 2^zoom,
 * tiles of 256 dp as on the real map). The same
 * arithmetic serves the camera updates that work in pixels (scrollBy, newLatLngBounds).
 */
public final class Projection {

    static final int VIEW_WIDTH = 360;
    static final int VIEW_HEIGHT = 640;

    private final CameraPosition camera;

    Projection(CameraPosition camera) {
        this.camera = camera;
    }

    public Point toScreenLocation(LatLng location) {
        double scale = worldSize(camera.zoom);
        double x = (worldX(location) - worldX(camera.target)) * scale + VIEW_WIDTH / 2.0;
        double y = (worldY(location) - worldY(camera.target)) * scale + VIEW_HEIGHT / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    /** Pixels across the whole world at the zoom. */
    static double worldSize(float zoom) {
        return 256.0 * Math.pow(2, zoom);
    }

    /** Mercator x of the point, 0..1 from west to east. */
    static double worldX(LatLng point) {
        return (point.longitude + 180.0) / 360.0;
    }

    /** Mercator y of the point, 0..1 from north to south. */
    static double worldY(LatLng point) {
        double sin = Math.sin(Math.toRadians(point.latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    /** The point at Mercator x, y (0..1). */
    static LatLng fromWorld(double x, double y) {
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(lat, x * 360.0 - 180.0);
    }
}
