/*
 * Does all its work in the constructor: it reads a position, writes distances into the adapter's
 * stations, then sorts them, and logs and stops if anything throws. The adapter is held as an
 * Object, and only an AdapterListStation is touched; any other object is just kept for getAdapter.
 * The getters expose the position found, NaN when none, and the same StationsDistanceController
 * for later updates.
 */
package com.jaltatia.ecobici.model;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.jaltatia.ecobici.adapter.AdapterListStation;
import com.jaltatia.ecobici.modelrealm.StationRealm;

import java.util.Comparator;

/**
 * Takes the user's position from the newest last known location and orders the stations list by
 * search type: "DISTANCE" (nearest first, the default), "STATION" (by name) or "STATE" (most bikes
 * or free slots first, as the adapter shows). Without a position the current lat/lon are NaN and
 * no distance is set.
 */
public class StationsGPSController {

    private static final String TAG = StationsGPSController.class.getSimpleName();

    private Activity activity;
    private Object mAdapter;
    private String searchType;
    private StationsDistanceController distanceController = new StationsDistanceController();
    private double currentLat = Double.NaN;
    private double currentLon = Double.NaN;

    public StationsGPSController(Activity activity, Object adapterList) {
        // When no search type is given, the distance order is used.
        this(activity, adapterList, "DISTANCE");
    }

    public StationsGPSController(Activity activity, Object adapterList, String searchType) {
        this.activity = activity;
        this.mAdapter = adapterList;
        this.searchType = searchType;
        // The position is read first because the sort needs the distances, and an exception in
        // either step leaves the list as it was at that point.
        try {
            readLastLocation();
            sortAdapter();
        } catch (Exception e) {
            Log.e(TAG, "Unable to sort stations: " + e);
        }
    }

    private void readLastLocation() {
        // Either fine or coarse permission is enough, and with neither the method returns and the
        // position stays NaN.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        // Every provider is asked, disabled ones included, and the fix with the latest time wins
        // regardless of accuracy: a GPS fix timed 1000 loses to a network fix timed 5000.
        for (String provider : locationManager.getAllProviders()) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        if (best != null) {
            currentLat = best.getLatitude();
            currentLon = best.getLongitude();
        }
    }

    private void sortAdapter() {
        if (!(mAdapter instanceof AdapterListStation)) {
            return;
        }
        final AdapterListStation adapter = (AdapterListStation) mAdapter;
        // Distances are set in every mode, so rows show them even when the list is sorted by name
        // or state.
        distanceController.updateDistance(adapter, currentLat, currentLon);

        if ("STATION".equals(searchType)) {
            adapter.sort(new Comparator<StationRealm>() {
                @Override
                public int compare(StationRealm s1, StationRealm s2) {
                    return s1.getName().compareToIgnoreCase(s2.getName());
                }
            });
        } else if ("STATE".equals(searchType)) {
            adapter.sort(new Comparator<StationRealm>() {
                @Override
                public int compare(StationRealm s1, StationRealm s2) {
                    // Filter 0 compares bikes and any other value compares slots, highest first,
                    // so bikes 2, 7 and 5 sort as 7, 5, 2.
                    return adapter.getImageFilter() == 0
                            ? Integer.compare(s2.getBikes(), s1.getBikes())
                            : Integer.compare(s2.getSlots(), s1.getSlots());
                }
            });
        } else if (!Double.isNaN(currentLat)) {
            // Any search type other than STATION or STATE lands here, and without a position the
            // list keeps its stored order.
            adapter.sort(StationsDistanceController.BY_DISTANCE);
        }
    }

    public StationsDistanceController getDistanceController() {
        return distanceController;
    }

    public Object getAdapter() {
        return mAdapter;
    }

    public double getCurrentLat() {
        return currentLat;
    }

    public double getCurrentLon() {
        return currentLon;
    }
}
