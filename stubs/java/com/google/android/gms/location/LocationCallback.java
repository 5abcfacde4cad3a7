package com.google.android.gms.location;

/**
 * Stand-in for Google Play services location's LocationCallback: the app overrides
 * onLocationResult to receive the updates it asked for.
 */
public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
