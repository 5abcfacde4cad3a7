package com.jaltatia.ecobici.model;

import android.location.Location;

import com.jaltatia.ecobici.adapter.AdapterListStation;
import com.jaltatia.ecobici.modelrealm.StationRealm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Sets each station's distance in metres from a position. A NaN position (none known) sets
 * nothing.
 */
public class StationsDistanceController {

    static final Comparator<StationRealm> BY_DISTANCE = new Comparator<StationRealm>() {
        @Override
        public int compare(StationRealm s1, StationRealm s2) {
            return Float.compare(s1.getDistance(), s2.getDistance());
        }
    };

    /**
     * Sets the distances of the stations an AdapterListStation shows and redraws it.
     */
    public void updateDistance(Object adapter, double lat, double lon) {
        if (adapter instanceof AdapterListStation && !Double.isNaN(lat)) {
            setDistances(((AdapterListStation) adapter).getObjects(), lat, lon);
            ((AdapterListStation) adapter).notifyDataSetChanged();
        }
    }

    /**
     * Sets the distances and returns a new list of the same stations, nearest first.
     */
    public ArrayList<StationRealm> getDistancesStation(ArrayList<StationRealm> stations, double lat, double lon) {
        if (Double.isNaN(lat)) {
            return stations;
        }
        setDistances(stations, lat, lon);
        ArrayList<StationRealm> sorted = new ArrayList<StationRealm>(stations);
        Collections.sort(sorted, BY_DISTANCE);
        return sorted;
    }

    private void setDistances(ArrayList<StationRealm> stations, double lat, double lon) {
        float[] distance = new float[1];
        for (StationRealm station : stations) {
            Location.distanceBetween(lat, lon, station.getLocation().getLat(), station.getLocation().getLon(), distance);
            station.setDistance(distance[0]);
        }
    }
}
