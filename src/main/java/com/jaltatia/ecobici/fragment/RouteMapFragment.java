/*
 * Adds a map fragment as a child in onCreateView, then waits for the map in onViewCreated before
 * drawing. drawRoute loads the route by the id argument and turns its stored JSON path into
 * points. It draws them as one polyline of width 8, marks the first and last points, and moves the
 * camera to the bounds of all points. Any failure along the way is logged and the map stays as it
 * was.
 */
package com.jaltatia.ecobici.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.modelrealm.RouteRealm;
import com.jaltatia.ecobici.realmdb.RealmDBRoutes;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * Map of one saved route (argument "route_id", the id as a string): its stored path as one
 * polyline with start and end markers, the camera fitted to it.
 */
public class RouteMapFragment extends Fragment {

    private static final String TAG = RouteMapFragment.class.getSimpleName();

    private SupportMapFragment mapFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_route_map, container, false);

        mapFragment = SupportMapFragment.newInstance();
        // Adding it through the child manager places the map inside route_map and removes it
        // together with this fragment.
        getChildFragmentManager().beginTransaction().add(R.id.route_map, mapFragment).commit();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Drawing waits for this callback because the GoogleMap is not available before it.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                drawRoute(googleMap);
            }
        });
    }

    private void drawRoute(GoogleMap map) {
        try {
            // A missing argument or a non-numeric id throws here, and the catch below logs it and
            // leaves the map blank.
            int routeId = Integer.parseInt(getArguments().getString("route_id"));
            RouteRealm route = new RealmDBRoutes(getActivity()).findRoute(routeId);
            ArrayList<LatLng> points = parsePath(route.getPath());
            // Stopping here matters, because points.get(0) would throw and
            // LatLngBounds.Builder.build refuses to build with no points.
            if (points.isEmpty()) {
                return;
            }

            PolylineOptions polylineOptions = new PolylineOptions().width(8)
                    .color(ContextCompat.getColor(getContext(), R.color.purple_poyline));
            LatLngBounds.Builder bounds = new LatLngBounds.Builder();
            for (LatLng point : points) {
                polylineOptions.add(point);
                bounds.include(point);
            }
            map.addPolyline(polylineOptions);

            String title = getString(R.string.tours);
            // The first point gets the start icon and the last point gets the end icon, so a
            // one-point path puts both on the same spot.
            map.addMarker(new MarkerOptions().position(points.get(0))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_start)).title(title));
            map.addMarker(new MarkerOptions().position(points.get(points.size() - 1))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_end)).title(title));

            // 50 px of padding around the route.
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 50));
        } catch (Exception e) {
            // One catch covers a missing id, malformed JSON and any other failure, so the screen
            // shows the map without the route.
            Log.e(TAG, "Unable to draw the route: " + e);
        }
    }

    /**
     * Reads a path stored as [[lat,lng],...]; a missing path gives no points.
     */
    private ArrayList<LatLng> parsePath(String path) throws Exception {
        ArrayList<LatLng> points = new ArrayList<>();
        if (path == null || path.isEmpty()) {
            return points;
        }
        // Malformed JSON throws JSONException up to drawRoute instead of returning a partial list.
        JSONArray jsonPath = new JSONArray(path);
        for (int i = 0; i < jsonPath.length(); i++) {
            JSONArray point = jsonPath.getJSONArray(i);
            // Each entry is [lat, lng] in that order, so [[19.43,-99.13],[19.44,-99.14]] gives two
            // points starting at latitude 19.43. Values past the second are ignored.
            points.add(new LatLng(point.getDouble(0), point.getDouble(1)));
        }
        return points;
    }
}
