package com.jaltatia.ecobici.services.route.controller;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.fragment.RouteMapFragment;
import com.jaltatia.ecobici.modelrealm.RouteRealm;
import com.jaltatia.ecobici.realmdb.RealmDBRoutes;
import com.jaltatia.ecobici.util.ExceptionHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Records the positions of the route being ridden, sums its distance, keeps its current and maximum
 * speed, draws it through the listener and saves it as a RouteRealm.
 */
public class RouteController {

    private static final String TAG = RouteController.class.getSimpleName();

    /**
     * Kilocalories burnt per km ridden (a rider of about 70 kg at 15-20 km/h).
     */
    public static final double KCAL_PER_KM = 30;
    /**
     * Grams of CO2 an average car emits per km, saved by riding that km instead.
     */
    public static final double CO2_GRAMS_PER_KM = 150;

    /**
     * Draws the route on the map and its figures on the route pop-up.
     */
    public interface OnRouteLocationChangedListener {
        Polyline drawPolyline(Polyline polylineRoute, double latitude, double longitude);

        void centerMap(Location location);

        Polyline addInitialPolyline(double latitude, double longitude);

        /**
         * @param iconType 1 for the start of the route, 0 for its end
         */
        Marker addPolylineIcon(int iconType, double latitude, double longitude);

        void drawDistance(float distance);

        void drawSpeed(float speed);
    }

    private OnRouteLocationChangedListener routeLocationChangedListener;
    private Activity context;
    private String bikeType = "mechanical";
    private ArrayList<LatLng> routeList = new ArrayList<>();
    private ArrayList<Polyline> polylineRoutes = new ArrayList<>();
    private ArrayList<Marker> markerInitEndRoutes = new ArrayList<>();
    private Polyline polylineRoute;
    private Location lastLocation;
    // metres
    private float distance = 0;
    // m/s
    private float speed = 0;
    private float maxSpeed = 0;
    private int savedRouteId = 0;

    /**
     * Forgets the recorded route, before a new one starts.
     */
    public void clearRoute() {
        routeList = new ArrayList<>();
        polylineRoute = null;
        lastLocation = null;
        distance = 0;
        speed = 0;
        maxSpeed = 0;
    }

    /**
     * Adds a position: the first one starts the polyline and gets the start marker, the next ones
     * extend it. The distance is the sum of the distances between consecutive positions; the speed
     * is the one the location gives, else the last segment over the time between the two fixes.
     */
    public void addLocation(Location location) {
        Log.d(TAG, "addLocation");
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        routeList.add(new LatLng(latitude, longitude));

        if (lastLocation == null) {
            polylineRoute = routeLocationChangedListener.addInitialPolyline(latitude, longitude);
            polylineRoutes.add(polylineRoute);
            markerInitEndRoutes.add(routeLocationChangedListener.addPolylineIcon(1, latitude, longitude));
        } else {
            float segment = lastLocation.distanceTo(location);
            distance += segment;
            long elapsed = location.getTime() - lastLocation.getTime();
            if (location.hasSpeed()) {
                speed = location.getSpeed();
            } else if (elapsed > 0) {
                speed = segment / (elapsed / 1000f);
            }
            maxSpeed = Math.max(maxSpeed, speed);
            polylineRoute = routeLocationChangedListener.drawPolyline(polylineRoute, latitude, longitude);
        }
        lastLocation = location;

        routeLocationChangedListener.drawDistance(distance);
        routeLocationChangedListener.drawSpeed(speed);
        routeLocationChangedListener.centerMap(location);
    }

    /**
     * Draws the recorded positions again, on the map of the current listener (e.g. after a
     * rotation).
     *
     * @param isRouteFinished also adds the end marker
     */
    public void recreateRoute(boolean isRouteFinished) {
        Log.d(TAG, "recreateRoute");
        if (routeList.isEmpty()) {
            return;
        }
        LatLng first = routeList.get(0);
        polylineRoute = routeLocationChangedListener.addInitialPolyline(first.latitude, first.longitude);
        polylineRoutes.add(polylineRoute);
        markerInitEndRoutes.add(routeLocationChangedListener.addPolylineIcon(1, first.latitude, first.longitude));
        for (int i = 1; i < routeList.size(); i++) {
            polylineRoute = routeLocationChangedListener.drawPolyline(polylineRoute, routeList.get(i).latitude, routeList.get(i).longitude);
        }
        if (isRouteFinished) {
            LatLng last = routeList.get(routeList.size() - 1);
            markerInitEndRoutes.add(routeLocationChangedListener.addPolylineIcon(0, last.latitude, last.longitude));
        }
        routeLocationChangedListener.drawDistance(distance);
        routeLocationChangedListener.drawSpeed(speed);
        if (lastLocation != null) {
            routeLocationChangedListener.centerMap(lastLocation);
        }
    }

    /**
     * Adds the end marker and stores the route. Example: 3000 m in 600000 ms give an average of
     * 5 m/s, 90 kcal and 450 g of CO2 saved.
     *
     * @param timeChrono route time in ms
     */
    public void saveRoute(long timeChrono, Activity activity) {
        Log.d(TAG, "saveRoute");
        try {
            if (!routeList.isEmpty()) {
                LatLng last = routeList.get(routeList.size() - 1);
                markerInitEndRoutes.add(routeLocationChangedListener.addPolylineIcon(0, last.latitude, last.longitude));
            }

            Calendar now = Calendar.getInstance();
            RouteRealm route = new RouteRealm();
            route.setDistance(distance);
            route.setTime(timeChrono);
            route.setSpeedAv(timeChrono > 0 ? distance / (timeChrono / 1000.0) : 0);
            route.setSpeedMax(maxSpeed);
            route.setCalories(distance / 1000.0 * KCAL_PER_KM);
            route.setCoSaved(distance / 1000.0 * CO2_GRAMS_PER_KM);
            route.setDate(new SimpleDateFormat("yyyy-MM-dd").format(now.getTime()));
            route.setDay(now.get(Calendar.DAY_OF_MONTH));
            route.setWeek(now.get(Calendar.WEEK_OF_YEAR));
            route.setMonth(now.get(Calendar.MONTH));
            route.setYear(now.get(Calendar.YEAR));
            route.setTimeStamp(now.getTimeInMillis());
            route.setFavorite(0);
            route.setFavoriteName("");
            route.setPath(getPathAsJson());
            route.setBikeType(bikeType);

            savedRouteId = new RealmDBRoutes(activity).addRoute(route);
        } catch (Exception e) {
            ExceptionHandler.printExceptionMessage(TAG, "saveRoute", e);
        }
    }

    /**
     * The positions as JSON text, e.g. [[55.605,13.0038],[55.606,13.004]].
     */
    private String getPathAsJson() {
        StringBuilder path = new StringBuilder("[");
        for (int i = 0; i < routeList.size(); i++) {
            if (i > 0) {
                path.append(",");
            }
            path.append("[").append(routeList.get(i).latitude).append(",").append(routeList.get(i).longitude).append("]");
        }
        return path.append("]").toString();
    }

    /**
     * Opens the last saved route on its own map; Back returns here.
     */
    public void loadRouteMap(FragmentManager fragmentManager) {
        Fragment fragment = new RouteMapFragment();
        Bundle bundle = new Bundle();
        bundle.putString("route_id", String.valueOf(savedRouteId));
        fragment.setArguments(bundle);
        fragmentManager.beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
    }

    public ArrayList<LatLng> getRouteList() {
        return routeList;
    }

    public ArrayList<Polyline> getPolylineRoutes() {
        return polylineRoutes;
    }

    public ArrayList<Marker> getMarkerInitEndRoutes() {
        return markerInitEndRoutes;
    }

    public void setRouteLocationChangedListener(OnRouteLocationChangedListener routeLocationChangedListener) {
        this.routeLocationChangedListener = routeLocationChangedListener;
    }

    public void setContext(Activity context) {
        this.context = context;
    }

    public void setBikeType(String bikeType) {
        this.bikeType = bikeType;
    }
}
