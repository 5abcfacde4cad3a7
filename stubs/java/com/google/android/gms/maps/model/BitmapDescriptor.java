package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Stand-in for Google Play services maps' BitmapDescriptor: the image of a marker. It keeps where
 * the image came from, so the host can tell which drawable a marker shows (host hooks
 * getResourceId() and getBitmap(), see GoogleMap).
 */
public final class BitmapDescriptor {

    private final int resourceId;
    private final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    /** Host hook: the drawable id given to fromResource, 0 for an image from a Bitmap. */
    public int getResourceId() {
        return resourceId;
    }

    /** Host hook: the Bitmap given to fromBitmap, null for an image from a resource. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
