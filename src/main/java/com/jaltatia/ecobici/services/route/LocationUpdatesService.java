/*
 * Records a route from a bound service. startRouteService checks location permission, clears the
 * RouteController, starts a fresh chronometer, starts the service and subscribes to high-accuracy
 * fixes on the main looper. Each fix goes through the callback to onNewLocation, which keeps it as
 * the last position and passes it to the RouteController. stopRouteService clears the recording
 * flag, unsubscribes, stops the chronometer and calls stopSelf; setUpLocation resubscribes only
 * while the flag is set.
 */
package com.jaltatia.ecobici.services.route;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.jaltatia.ecobici.services.route.controller.RouteController;
import com.jaltatia.ecobici.services.route.controller.chrono.CustomChronometerController;

/**
 * Bound service that records a route: it receives the location updates, hands each position to
 * its RouteController and times the route with a CustomChronometerController. While recording it
 * is also started, so it keeps running when the map unbinds (e.g. on rotation).
 */
public class LocationUpdatesService extends Service {

    private static final String TAG = LocationUpdatesService.class.getSimpleName();

    /**
     * The preferred interval between fixes in milliseconds; the provider may deliver them sooner,
     * but never faster than FASTEST_INTERVAL.
     */
    private static final long UPDATE_INTERVAL = 5000; // 5 seconds
    /**
     * Fixes are throttled to at most about one per second reaching onNewLocation.
     */
    private static final long FASTEST_INTERVAL = 1000; // 1 second

    private final IBinder mBinder = new LocalBinder();
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * One callback instance is kept so that removeLocationUpdates unsubscribes the same object
     * that was registered.
     */
    private LocationCallback locationCallback;
    private RouteController routeController;
    /**
     * Null until the first startRouteService. Each start replaces it, so the time of an earlier
     * route is dropped.
     */
    private CustomChronometerController chronometerController;
    // Last position received while recording
    private Location location;
    /**
     * Only startRouteService sets it true and only stopRouteService sets it false; setUpLocation
     * acts only while it is true.
     */
    private boolean requestingLocationUpdates = false;

    /**
     * Gives the bound clients this service.
     */
    public class LocalBinder extends Binder {
        public LocationUpdatesService getService() {
            return LocationUpdatesService.this;
        }
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();
        // Created once per service instance and reused across routes; startRouteService clears it
        // rather than replacing it.
        routeController = new RouteController();
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // Only the last fix of each result is forwarded; earlier fixes in the same batch are not
        // recorded.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                onNewLocation(locationResult.getLastLocation());
            }
        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY, a started service that the system kills is not recreated, so a
        // route being recorded ends with it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Unsubscribing here as well stops updates even when the service is destroyed without
        // stopRouteService.
        fusedLocationClient.removeLocationUpdates(locationCallback);
        super.onDestroy();
    }

    /**
     * Starts a new route: the chronometer and the location updates. Returns false, starting
     * nothing, without location permission.
     */
    public boolean startRouteService(Activity activity, RouteController.OnRouteLocationChangedListener listener) {
        Log.d(TAG, "startRouteService");
        // Either fine or coarse permission is enough; it returns false only when both are missing.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        // Drops the previous route's last position, so getLocation returns null until this route's
        // first fix.
        location = null;
        routeController.clearRoute();
        routeController.setContext(activity);
        routeController.setRouteLocationChangedListener(listener);

        chronometerController = new CustomChronometerController(this);
        chronometerController.initChrono();

        // Starting the service as well as binding it keeps it alive after the last client unbinds,
        // until stopSelf runs in stopRouteService.
        startService(new Intent(activity, LocationUpdatesService.class));
        // The flag is set before subscribing, so from here on a setUpLocation call resubscribes.
        requestingLocationUpdates = true;
        requestLocationUpdates();
        return true;
    }

    /**
     * Stops the location updates and the chronometer, keeping the route time reached.
     */
    public void stopRouteService() {
        Log.d(TAG, "stopRouteService");
        requestingLocationUpdates = false;
        fusedLocationClient.removeLocationUpdates(locationCallback);
        if (chronometerController != null) {
            chronometerController.stopChrono();
            // Caches the elapsed time up to now, read afterwards by getChronometerTime.
            chronometerController.getOnTimeChangeListener().getTimeAsString();
        }
        // Ends the started state; the service is destroyed once no client remains bound.
        stopSelf();
    }

    /**
     * Subscribes again to the location updates of a route being recorded.
     */
    public void setUpLocation() {
        Log.d(TAG, "setUpLocation");
        if (requestingLocationUpdates) {
            // Removing the callback first leaves the new request as the only one registered for
            // it.
            fusedLocationClient.removeLocationUpdates(locationCallback);
            requestLocationUpdates();
        }
    }

    private void requestLocationUpdates() {
        try {
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(UPDATE_INTERVAL);
            locationRequest.setFastestInterval(FASTEST_INTERVAL);
            // The main looper delivers the callback on the main thread, so
            // RouteController.addLocation runs there.
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
        } catch (SecurityException e) {
            // A revoked permission is only logged. The flag stays true, so a later setUpLocation
            // tries to subscribe again.
            Log.e(TAG, "Location permission lost: " + e);
        }
    }

    private void onNewLocation(Location newLocation) {
        // A result may carry no last location; it is ignored, so location and the route keep their
        // previous state.
        if (newLocation == null) {
            return;
        }
        location = newLocation;
        routeController.addLocation(newLocation);
    }

    public RouteController getRouteController() {
        return routeController;
    }

    public CustomChronometerController getChronometerController() {
        return chronometerController;
    }

    /**
     * Null before a route's first fix, including right after startRouteService resets it.
     */
    public Location getLocation() {
        return location;
    }
}
