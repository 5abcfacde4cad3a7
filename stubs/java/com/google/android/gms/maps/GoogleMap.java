package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services maps' GoogleMap. Nothing is rendered: the map records its
 * markers, polylines, camera and settings, and calls the app's listeners and info-window adapter
 * the way the real map does. Camera updates take effect at once (animations included); the zoom is
 * kept within MIN_ZOOM..MAX_ZOOM.
 * The map starts at 0,0 with zoom MIN_ZOOM.
 *
 * HOST HOOKS (not part of the real API; used by the host runner and tests):
 *   public GoogleMap()                          a map without a fragment (SupportMapFragment makes one each)
 *   public List<Marker> getMarkers()            markers on the map (removed ones leave), in adding order; a copy
 *   public List<Polyline> getPolylines()        polylines on the map, likewise
 *   public void clickMarker(Marker marker)      a tap on the marker: the marker-click listener; when there is none
 *                                               or it returns false, the camera moves to the marker and its info
 *                                               window opens (the real map's default)
 *   public void clickInfoWindow(Marker marker)  a tap on the marker's info window: the info-window-click listener
 *   public void clickMap(LatLng point)          a tap on the map: closes the open info window, then the map-click listener
 *   public Marker getShownInfoWindowMarker()    the marker whose info window is open, or null
 *   public View getShownInfoWindowView()        the View the adapter gave for it (getInfoWindow, else getInfoContents);
 *                                               null when closed or when the default window (title/snippet) shows
 *   public static final float MIN_ZOOM, MAX_ZOOM  the zoom range (2 and 21); the camera starts at 0,0, zoom MIN_ZOOM
 * and elsewhere:
 *   SupportMapFragment.getMapForHost()          the fragment's map, without waiting for getMapAsync
 *   Marker.getIcon()                            the BitmapDescriptor the marker was added with (null = default marker)
 *   BitmapDescriptor.getResourceId()            drawable id from fromResource (0 when made from a Bitmap)
 *   BitmapDescriptor.getBitmap()                Bitmap from fromBitmap (null when made from a resource)
 *   Polyline.getPoints()/getColor()/getWidth(), getCameraPosition(), getUiSettings() are real API.
 */
public final class GoogleMap {

    public static final float MIN_ZOOM = 2.0f;
    public static final float MAX_ZOOM = 21.0f;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);

    private InfoWindowAdapter infoWindowAdapter;
    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;

    private Marker shownInfoWindowMarker;
    private View shownInfoWindowView;

    private final Marker.Owner markerOwner = new Marker.Owner() {
        @Override
        public void remove(Marker marker) {
            hideInfoWindow(marker);
            markers.remove(marker);
        }

        @Override
        public void showInfoWindow(Marker marker) {
            if (!markers.contains(marker)) {
                return;
            }
            shownInfoWindowMarker = null;
            shownInfoWindowView = null;
            // Like the real map: the adapter's whole window first, else its contents for the
            // default frame; with no View and no title there is no window.
            View view = null;
            if (infoWindowAdapter != null) {
                view = infoWindowAdapter.getInfoWindow(marker);
                if (view == null) {
                    view = infoWindowAdapter.getInfoContents(marker);
                }
            }
            if (view != null || marker.getTitle() != null) {
                shownInfoWindowMarker = marker;
                shownInfoWindowView = view;
            }
        }

        @Override
        public void hideInfoWindow(Marker marker) {
            if (shownInfoWindowMarker == marker) {
                shownInfoWindowMarker = null;
                shownInfoWindowView = null;
            }
        }

        @Override
        public boolean isInfoWindowShown(Marker marker) {
            return shownInfoWindowMarker == marker;
        }
    };

    public GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markerOwner, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(polylines::remove, options);
        polylines.add(polyline);
        return polyline;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.change.apply(camera);
        camera = new CameraPosition(next.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom)),
                next.tilt, next.bearing);
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Nothing is drawn, so the my-location layer is not kept. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    // ---- host hooks (see the comment at the top) ----

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public void clickMarker(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        marker.showInfoWindow();
    }

    public void clickInfoWindow(Marker marker) {
        if (onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    public void clickMap(LatLng point) {
        if (shownInfoWindowMarker != null) {
            shownInfoWindowMarker.hideInfoWindow();
        }
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(point);
        }
    }

    public Marker getShownInfoWindowMarker() {
        return shownInfoWindowMarker;
    }

    public View getShownInfoWindowView() {
        return shownInfoWindowView;
    }
}
