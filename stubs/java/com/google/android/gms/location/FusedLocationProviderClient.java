package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services location's FusedLocationProviderClient. It hands on to
 * Android's LocationManager (which Robolectric's ShadowLocationManager drives):
 * getLastLocation() is the newest last-known location of the GPS and network providers;
 * requestLocationUpdates registers a GPS listener (minimum time = the request's fastest interval,
 * no minimum distance) that passes each location to the callback as a
 * LocationResult; removeLocationUpdates unregisters the listener of that same callback. As with the
 * real service, registrations are kept per callback for the whole process.
 */
public class FusedLocationProviderClient {

    private static final Map<LocationCallback, LocationListener> LISTENERS =
            Collections.synchronizedMap(new HashMap<LocationCallback, LocationListener>());

    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Location> getLastLocation() {
        try {
            Location gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (gps == null || (network != null && network.getTime() > gps.getTime())) {
                return Tasks.forResult(network);
            }
            return Tasks.forResult(gps);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        };
        LISTENERS.put(callback, listener);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                Math.min(request.getInterval(), request.getFastestInterval()),
                0, listener,
                looper != null ? looper : Looper.myLooper());
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = LISTENERS.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }
}
