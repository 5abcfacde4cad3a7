package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for Google Play services maps' CameraUpdateFactory. Each update is worked out from the
 * camera it is applied to; the pixel-based ones use the nominal viewport of Projection.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate(c -> new CameraPosition(latLng, c.zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(c -> new CameraPosition(latLng, zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate(c -> cameraPosition);
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate(c -> new CameraPosition(c.target, zoom, c.tilt, c.bearing));
    }

    /** Moves the camera target by the given pixels (positive y = towards the south). */
    public static CameraUpdate scrollBy(final float xPixel, final float yPixel) {
        return new CameraUpdate(c -> {
            double scale = Projection.worldSize(c.zoom);
            LatLng target = Projection.fromWorld(Projection.worldX(c.target) + xPixel / scale,
                    Projection.worldY(c.target) + yPixel / scale);
            return new CameraPosition(target, c.zoom, c.tilt, c.bearing);
        });
    }

    /** Centres the bounds and takes the greatest zoom at which they fit inside padding pixels. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(c -> {
            double west = Projection.worldX(bounds.southwest);
            double east = Projection.worldX(bounds.northeast);
            double north = Projection.worldY(bounds.northeast);
            double south = Projection.worldY(bounds.southwest);
            double zoomX = log2((Projection.VIEW_WIDTH - 2.0 * padding) / (256.0 * (east - west)));
            double zoomY = log2((Projection.VIEW_HEIGHT - 2.0 * padding) / (256.0 * (south - north)));
            LatLng target = Projection.fromWorld((west + east) / 2, (north + south) / 2);
            return new CameraPosition(target, (float) Math.min(zoomX, zoomY), c.tilt, c.bearing);
        });
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
