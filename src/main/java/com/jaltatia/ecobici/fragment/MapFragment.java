/*
 * Shows bike-share stations as map markers, keeps them refreshed on a timer, follows the user's
 * location and records cycling routes through a bound LocationUpdatesService. onCreate registers
 * the "statusRefreshed" broadcast receiver and the two permission launchers, and onCreateView adds
 * a SupportMapFragment into the inflated layout. onStart binds the service, and onResume posts the
 * updateStations runnable on a new Handler. Each run either starts a network refresh through
 * TaskLoadStationsAndStatus or just redraws the stored stations through TaskLoadAndMapStations,
 * then schedules itself again after refreshTime ms. Route drawing goes the other way: the
 * service's RouteController calls back through getOnRouteLocationChangedListener to add polylines
 * and start/end markers to this map. Shared state includes the static myPosition and
 * CENTER_LOCATION, listStations, markerStations, imageFilter and tappedMarkerTitle.
 */
package com.jaltatia.ecobici.fragment;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.jaltatia.ecobici.BuildConfig;
import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.model.PopUpRoute;
import com.jaltatia.ecobici.modelrealm.StationRealm;
import com.jaltatia.ecobici.realmdb.RealmDBStations;
import com.jaltatia.ecobici.services.route.LocationUpdatesService;
import com.jaltatia.ecobici.services.route.controller.RouteController;
import com.jaltatia.ecobici.task.TaskLoadStationsAndStatus;
import com.jaltatia.ecobici.util.ConstantsMain;
import com.jaltatia.ecobici.util.DialogUtils;
import com.jaltatia.ecobici.util.ExceptionHandler;
import com.jaltatia.ecobici.util.FlavourDialogUtils;
import com.jaltatia.ecobici.util.GMapV2Direction;
import com.jaltatia.ecobici.util.SettingsPreferences;
import com.jaltatia.ecobici.util.SharedPreferencesUtils;
import com.jaltatia.ecobici.util.Utils;
import com.jaltatia.ecobici.util.UtilsMain;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Generic fragment class to show the Map.
 */
public class MapFragment extends Fragment {

    // Logcat
    private static final String TAG = MapFragment.class.getCanonicalName();

    /**
     * Request code for connection failure resolution
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    /**
     * Update intervals
     */
    private long UPDATE_INTERVAL = 60 * 1000; // Every 60 seconds.
    /**
     * Both values are in milliseconds and both are given to the fused location request in
     * startLocationUpdates: UPDATE_INTERVAL (60000) is the normal interval and FASTEST_INTERVAL
     * (5000) is the shortest gap the app accepts when fixes arrive faster.
     */
    private long FASTEST_INTERVAL = 5000; // 5 seconds

    /**
     * Created in onCreate and used for the one-shot getLastLocation lookup and for periodic
     * updates; onPause removes the updates registered with locationCallback.
     */
    protected FusedLocationProviderClient fusedLocationClient;
    // Google Map's stuff
    protected SupportMapFragment mapFragment;
    /**
     * enableMyLocation and centerDefaultPosition check it for null; the station, route and camera
     * methods use it directly, and several of those run inside try blocks that only log a failure.
     */
    protected GoogleMap map;
    // Fused location's stuff
    private LocationRequest mLocationRequest;
    // One callback for the updates, so onPause removes the one that was registered.
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // Periodic fixes are only logged here; myPosition is set from getLastLocation in
            // updateCurrentLocation.
            Log.d(TAG, "onLocationResult");
            super.onLocationResult(locationResult);
        }
    };
    /**
     * Its result is dispatched by permissionRequestedAction, which requestLocationPermission
     * stores right before launching it.
     */
    private ActivityResultLauncher<String> fineLocationRequest;
    /**
     * Launched only by requestBackgroundLocationPermission, which skips the request below API
     * level R (30).
     */
    private ActivityResultLauncher<String> backgroundLocationRequest;

    // list of ecobici stations
    protected ArrayList<StationRealm> listStations;
    // markers on the map
    protected ArrayList<Marker> markerStations = new ArrayList<>();
    // location of a selected marker or station
    protected static LatLng CENTER_LOCATION;
    /**
     * While a route is recorded, stopButton is shown and recButton is hidden, and hideAndStopRoute
     * swaps them back.
     */
    private ImageView showBikesButton, showSlotsButton, stopButton;
    private ImageView recButton;
    private ImageView showRefreshInfoButton;
    // My location
    protected static LatLng myPosition;
    // Runs the periodic stations refresh
    protected Handler handler;
    // Clicked marker
    protected String tappedMarkerTitle = "";
    // Current layer for markers' images (bikes, slots)
    protected String imageFilter = "BIKE";
    //To control if we are recording the route
    protected boolean isRecording = false;
    /**
     * Created once in onViewCreated and kept while the fragment instance lives, so the chronometer
     * and distance/speed views survive a recreated view.
     */
    protected PopUpRoute popUpRoute;
    /**
     * Inflated only on the first onCreateView call; later calls return the same view.
     */
    protected View mapView;
    // Set menu items from inflated xml directly
    protected Menu menuItems;

    // Whether the refresh spinner has to be hidden when the stations data arrive
    protected boolean stopSpinner = false;
    /**
     * Milliseconds until the next network refresh of bikes and slots. A negative value means a
     * refresh is due, and Long.MAX_VALUE is set right after one is started. updateTimeToRefresh
     * recomputes it.
     */
    protected long timeToRefresh = 0;
    /**
     * Set by mServiceConnection when the bind completes and null after a disconnect. drawRoute,
     * stopRoute, saveRoute and saveRoutePressed call it without a null check, so they need a bound
     * service.
     */
    protected LocationUpdatesService mService = null;
    /**
     * Hidden either by mMessageReceiver (when stopSpinner is set) or by updateStations when no
     * refresh is due.
     */
    protected ProgressBar spinnerRefreshInfo;
    // Refresh time of the stations
    protected long refreshTime;

    protected PlacesClient placesClient;

    /**
     * The directions polyline drawn by GetDirectionsAsyncTask; each successful result removes the
     * previous one before drawing the new route.
     */
    private Polyline newPolyline;

    /**
     * When true, the next updateStations run fetches fresh data even if timeToRefresh is still
     * positive, and then resets the flag to false.
     */
    boolean forceRefresh = false;
    /**
     * Set true on connect and false on disconnect or in onStop.
     */
    boolean mBound = false;

    /**
     * Stops showSettingsAlertGPSIfNeeded from stacking a second GPS alert while one is open.
     */
    private boolean showingGPSSettingsAlert = false;

    /**
     * What fineLocationRequest's callback does once the fine location permission is granted.
     */
    public enum PermissionRequestedActionEnum {
        Nothing,
        CurrentLocation,
        RecButtonClick
    }

    /**
     * Written by requestLocationPermission before the launcher starts and read in the launcher's
     * result callback.
     */
    private PermissionRequestedActionEnum permissionRequestedAction;

    // Keep track of the service connection.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast works only for a LocalBinder returned by LocationUpdatesService, which is
            // the bound class in onStart.
            LocationUpdatesService.LocalBinder binder = (LocationUpdatesService.LocalBinder) iBinder;
            mService = binder.getService();
            mBound = true;
            // The route controller gets this fragment's drawing listener and activity, so location
            // points recorded by the service are drawn on this map, including after a reconnect.
            if (mService != null && mService.getRouteController() != null) {
                mService.getRouteController().setRouteLocationChangedListener(getOnRouteLocationChangedListener());
                mService.getRouteController().setContext(getActivity());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Called only when the connection is lost unexpectedly; a normal unbind goes through
            // onStop, which resets mBound itself.
            mService = null;
            mBound = false;
        }
    };
    /**
     * Listener to receive a message when the stations data are refreshed
     */
    protected BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String message = intent.getStringExtra("message");
            Log.d("receiver", "Got message: " + message);

            // Any "statusRefreshed" broadcast reloads the stations from the database and redraws
            // all the markers.
            new TaskLoadAndMapStations(getActivity()).execute();
            // Stop the running refresh and start it again.

            if (handler != null) {
                // Restarts the refresh cycle from the new data: pending runs are dropped and
                // updateStations is posted at once. It recomputes timeToRefresh from the new
                // timestamp and schedules the next run after refreshTime. Between onPause and
                // onResume the handler is null, so no cycle is restarted.
                handler.removeCallbacksAndMessages(null);
                Log.d("MAPS**", "MapFragment onReceive update Stations");
                handler.removeCallbacks(updateStations);
                handler.post(updateStations);
            }

            // The spinner is hidden only when a caller set stopSpinner before the refresh; the
            // flag is then cleared for the next broadcast.
            if (stopSpinner) {
                if (spinnerRefreshInfo != null) {
                    spinnerRefreshInfo.setVisibility(View.GONE);
                }

                stopSpinner = false;

            }

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The receiver registered here stays registered until onDestroy, so broadcasts are handled
        // while the fragment is paused as well.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(getContext());
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver, new IntentFilter("statusRefreshed"));

        // registerForActivityResult must be called before the fragment reaches STARTED, which is
        // why both launchers are created in onCreate.
        fineLocationRequest = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            new ActivityResultCallback<Boolean>() {
                @Override
                public void onActivityResult(Boolean isGranted) {
                    // A denied permission does nothing here. When granted, CurrentLocation also
                    // centers the map, Nothing only refreshes the location, and RecButtonClick
                    // clicks recButton again so the recording flow resumes now that the permission
                    // is held.
                    if(isGranted) {
                        switch (permissionRequestedAction){
                            case CurrentLocation:
                                updateCurrentLocation(true);
                                break;
                            case Nothing:
                                updateCurrentLocation(false);
                                break;
                            case RecButtonClick:
                                updateCurrentLocation(false);
                                recButton.callOnClick();
                                break;
                            default:
                                break;
                        }
                    }

                }
            });

        // Asks for background location, which recording needs. Granted: recButton is clicked
        // again. Denied: a dialog offers to open this app's details page in system settings.
        backgroundLocationRequest = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            new ActivityResultCallback<Boolean>() {
                @Override
                public void onActivityResult(Boolean isGranted) {
                    if(isGranted) {
                        recButton.callOnClick();
                    } else {
                        DialogFragment dialogFragment = FlavourDialogUtils.showMessage(getContext(), R.string.dialog_location_back_title, R.string.dialog_location_back_text, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        // Builds a "package:" URI with this app's package name,
                                        // which ACTION_APPLICATION_DETAILS_SETTINGS needs to open
                                        // the right app page.
                                        Uri uri = Uri.fromParts("package",
                                                getActivity().getPackageName(), null);
                                        intent.setData(uri);
                                        getContext().startActivity(intent);
                                    }
                                }, true,
                                R.string.locationPermissionsDialogPositiveButton,
                                R.string.locationPermissionsDialogNegativeButton);
                        // The dialog is shown with the activity's fragment manager, so it is not
                        // tied to this fragment's child fragments.
                        dialogFragment.show(getActivity().getSupportFragmentManager(), "request back location");
                    }
                }
            });

    }


    /**
     * Uses the LayoutInflater passed as a parameter to inflate the main_map.xml file and adds the
     * SupportMapFragment to it.
     *
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);

        // Set options menu
        setHasOptionsMenu(true);

        // Each view creation sets the activity title back to the map title; showRouteDetailPressed
        // changes it to the route detail title.
        getActivity().setTitle(getResources().getString(R.string.map_title));

        //Buttons
        if (mapView == null) {
            mapView = inflater.inflate(R.layout.main_map, container, false);
            initButtonMap(mapView);
        }

        // Read on each view creation. It is both the delay between updateStations runs and the age
        // after which station data counts as stale in updateTimeToRefresh.
        refreshTime = SettingsPreferences.getRefreshTime(getContext());

        // A new SupportMapFragment is created on every onCreateView and added to the R.id.map
        // container through the child fragment manager.
        mapFragment = SupportMapFragment.newInstance();

        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.map, mapFragment);
        fragmentTransaction.commit();

        // On a fresh start the map fragment is retained across configuration changes. On a
        // restore, timeToRefresh is recomputed from the stored timestamp.
        if (savedInstanceState == null) {
            mapFragment.setRetainInstance(true);
        } else {
            updateTimeToRefresh();
        }
        return mapView;

    }

    /**
     * Turns on the map's my-location layer only when a map exists and fine location is granted;
     * otherwise it does nothing.
     */
    void enableMyLocation() {
        Log.d(TAG, "getMyLocation");
        if (map != null && getActivity() != null) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                map.setMyLocationEnabled(true);

            }
        }
    }

    /**
     * Needs both fine and coarse location; updateCurrentLocation and startLocationUpdates accept
     * either one.
     */
    protected boolean hasLocationPermissions() {
        return ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The action is stored before launching so the result callback in onCreate knows what to do
     * after a grant.
     */
    protected void requestLocationPermission(PermissionRequestedActionEnum permissionRequestedAction) {
        this.permissionRequestedAction = permissionRequestedAction;
        fineLocationRequest.launch(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Below API level R (30) the method returns without asking.
     */
    protected void requestBackgroundLocationPermission() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }

        backgroundLocationRequest.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    // Initialize the buttons
    private void initButtonMap(View view) {
        Log.d(TAG, "initButtonMap");

        // Only recButton and showSlotsButton are looked up before the slots listener;
        // showBikesButton is looked up afterwards but is assigned before any click can run.
        recButton = (ImageView) view.findViewById(R.id.route_rec);
        showSlotsButton = (ImageView) view.findViewById(R.id.show_slots);

        showSlotsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Switches the marker layer to free slots: the drawables mark the slots toggle as
                // on, imageFilter becomes "SLOT" (read by Utils.selectIcon), and all markers are
                // reloaded.
                showBikesButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.show_bikes_off));
                showSlotsButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.show_slots_on));
                imageFilter = "SLOT";
                new TaskLoadAndMapStations(getActivity()).execute();
            }
        });

        showBikesButton = (ImageView) view.findViewById(R.id.show_bicycles);

        showBikesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Mirror of the slots toggle: imageFilter becomes "BIKE", the default, and the
                // markers are redrawn with bike icons.
                showBikesButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.show_bikes_on));
                showSlotsButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.show_slots_off));
                imageFilter = "BIKE";
                new TaskLoadAndMapStations(getActivity()).execute();
            }
        });

        stopButton = (ImageView) view.findViewById(R.id.route_stop);
    }

    /**
     * Restarts the periodic stations refresh, recreates a route being recorded and shows the
     * privacy policy or background location pop-ups if needed.
     */
    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();

        // A fresh Handler bound to the main thread's looper; onPause drops and nulls it, so every
        // resume starts a new cycle.
        handler = new Handler();
        handler.removeCallbacksAndMessages(null);
        Log.d("MAPS**", "MapFragment onResume update stations");


        handler.removeCallbacks(updateStations);
        // The first updateStations run happens right away; later runs are scheduled by the
        // runnable itself.
        handler.post(updateStations);


        // isRecording lives in the fragment instance, so after a configuration change the drawing
        // state is rebuilt from the service.
        if (isRecording) {
            // function to recreate the route after screen orientation changes
            recreateRouteIfNeeded();
        }

        // When the privacy policy dialog is shown, the background location pop-up waits for its
        // accept listener; otherwise it is offered now.
        if (!showPrivacyPolicyDialog()) {
            showBackLocationPopUp();
        }
    }

    protected void setTappedMarker(String markerTitle) {
        tappedMarkerTitle = markerTitle;
    }

    protected String getTappedMarker() {
        return tappedMarkerTitle;
    }

    protected void drawRoute(View view) {
        Log.d(TAG, "drawRoute");

        // The buttons are swapped and the popup's chronometer is wired to the service's
        // chronometer only when startRouteService reports success.
        if (mService.startRouteService(getActivity(), getOnRouteLocationChangedListener())) {
            popUpRoute.setOnTimeChangeListener(mService.getChronometerController().getOnTimeChangeListener());
            popUpRoute.setOnChronometerTickListener();

            // recButton is looked up again in the given view before it is hidden.
            recButton = (ImageView) view.findViewById(R.id.route_rec);
            stopButton.setVisibility(View.VISIBLE);
            recButton.setVisibility(View.GONE);
        }

    }

    protected void stopRoute() {
        Log.d(TAG, "stopRoute");
        try {
            // Order: stop the service's recording, reset the popup and buttons, offer to save,
            // then clear isRecording. If a step throws, the later steps are skipped and
            // isRecording stays true; the exception is only logged.
            mService.stopRouteService();
            hideAndStopRoute();
            saveRoute();
            this.isRecording = false;
        } catch (Exception e) {
            ExceptionHandler.printExceptionMessage(this.getClass().getSimpleName(), new Object() {
            }.getClass().getEnclosingMethod().getName(), e);
        }
    }

    protected void hideAndStopRoute(){
        // Detaches the popup from the chronometer before stopping it, then shows recButton with
        // the rec icon and hides stopButton.
        popUpRoute.removeOnTimeChangeListener();
        popUpRoute.stopChrono();

        recButton.setBackgroundResource(R.drawable.ic_rec);
        stopButton.setVisibility(View.GONE);
        recButton.setVisibility(View.VISIBLE);
    }

    private RouteController.OnRouteLocationChangedListener getOnRouteLocationChangedListener() {
        // RouteController calls these methods; each forwards to this fragment's drawing helpers or
        // to popUpRoute, so the controller never touches the map directly.
        return new RouteController.OnRouteLocationChangedListener() {
            @Override
            public Polyline drawPolyline(Polyline polylineRoute, double latitude, double longitude) {
                return MapFragment.this.drawRoutePolyline(polylineRoute, latitude, longitude);
            }

            @Override
            public void centerMap(Location location) {
                MapFragment.this.centerRouteMap(location, MapFragment.this.map);
            }

            @Override
            public Polyline addInitialPolyline(double latitude, double longitude) {
                return MapFragment.this.addInitialRoutePolyline(latitude, longitude);
            }

            @Override
            public Marker addPolylineIcon(int iconType, double latitude, double longitude) {
                return MapFragment.this.addRoutePolylineIcon(iconType, latitude, longitude);
            }

            @Override
            public void drawDistance(float distance) {
                popUpRoute.drawDistance(distance);

            }

            @Override
            public void drawSpeed(float speed) {
                popUpRoute.drawSpeed(speed);

            }
        };
    }


    /***
     * Ask to save the route or not
     */
    public void saveRoute() {
        // The chronometer time is read first and passed to the save dialog, so the saved duration
        // is the one from when the route stopped.
        long timeChronometer = mService.getChronometerController().getChronometerTime();

        //Check if location not null to not save fast route
        if (mService.getLocation() != null && mService.getRouteController().getRouteList() != null) {

            FlavourDialogUtils.saveRouteDialog(
                    getActivity().getResources().getString(R.string.save_route),
                    getActivity().getResources().getString(R.string.want_to_save_route),
                    R.string.ok,
                    R.string.cancel,
                    timeChronometer).show(getActivity().getSupportFragmentManager(), "save route dialog");
        }
    }

    /***
     * Add init Polyline
     */
    private Polyline addInitialRoutePolyline(double latitude, double longitude) {
        // A new route polyline starts with a single vertex, 8 px wide, in the purple_poyline
        // color; drawRoutePolyline extends it.
        PolylineOptions routePolyline = new PolylineOptions();

        routePolyline.add(new LatLng(latitude, longitude))
                .width(8).color(ContextCompat.getColor(getContext(), R.color.purple_poyline));

        return map.addPolyline(routePolyline);
    }

    /***
     * If you pressed save from the save route dialog
     *
     * @param timeChrono
     */
    public void saveRoutePressed(long timeChrono) {
        Log.d(TAG, "Before saving");

        // Nothing is saved when the service has no location. Otherwise the route is stored with
        // the given chronometer time, and the user is then offered the route detail.
        if (mService.getLocation() != null) {
            //Save Route
            mService.getRouteController().saveRoute(timeChrono, getActivity());
            Log.d(TAG, "Added to route list");

            //Ask to see route Detail
            DialogFragment routeDetailDialog = FlavourDialogUtils.routeDetailDialog(
                    getActivity().getResources().getString(R.string.route_detail),
                    getActivity().getResources().getString(R.string.see_route_detail),
                    R.string.ok,
                    R.string.cancel);
            routeDetailDialog.show(getActivity().getSupportFragmentManager(), "route detail dialog");
        }
    }

    /***
     * Permit to draw in the map the polyline
     * @param polyline
     * @param latitude
     * @param longitude
     * @return
     */
    private Polyline drawRoutePolyline(Polyline polyline, double latitude, double longitude) {
        // Appends one vertex: the point list is read, extended with the new position and set back
        // on the polyline, which redraws it. The same Polyline is returned so the controller keeps
        // one object per route.
        List<LatLng> points = polyline.getPoints();
        points.add(new LatLng(latitude, longitude));
        polyline.setPoints(points);
        return polyline;
    }

    /***
     * Permit to center the route map
     * @param location
     * @param map
     */
    private void centerRouteMap(Location location, GoogleMap map) {
        Log.d(TAG, "centerMap");

        // Animates to the fix at zoom 17. A null map or location throws inside the try and is only
        // logged.
        try {
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(location.getLatitude(), location.getLongitude())).zoom(17.0f).build();
            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        } catch (Exception e) {
            ExceptionHandler.printExceptionMessage(this.getClass().getSimpleName(), new Object() {
            }.getClass().getEnclosingMethod().getName(), e);
        }

    }

    /***
     * Permit to add a marker in the init and end of the route
     * @param iconType 1 for the start of the route, 0 for its end
     * @param latitude
     * @param longitude
     */
    private Marker addRoutePolylineIcon(int iconType, double latitude, double longitude) {
        Log.d(TAG, "addPolylineIcon");
        try {
            // iconType 1 gives the start icon and 0 the end icon; any other value leaves icon
            // null, so the marker gets the default marker image.
            BitmapDescriptor icon = null;
            if (iconType == 1) {
                icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_start);
            } else if (iconType == 0) {
                icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_end);
            }

            Marker mark = map.addMarker(new MarkerOptions().position
                    (new LatLng(latitude, longitude)).icon(icon).title(getActivity().getResources().getString(R.string.tours)));

            // The listener is set for the whole map, not just this marker. From then on any marker
            // click, station markers included, hides the info window and returns true, which
            // consumes the click.
            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                @Override
                public boolean onMarkerClick(Marker marker) {
                    // hide the info window when a mark is clicked
                    marker.hideInfoWindow();
                    return true;
                }
            });
            // null is returned when adding the marker fails.
            return mark;

        } catch (Exception e) {
            ExceptionHandler.printExceptionMessage(this.getClass().getSimpleName(), new Object() {
            }.getClass().getEnclosingMethod().getName(), e);
        }
        return null;
    }


    /**
     * Method to see the detail show on routeDetailMapFragment
     */
    public void showRouteDetailPressed() {
        // The route controller loads the detail screen into the activity's fragment manager, and
        // the title is changed to match.
        mService.getRouteController().loadRouteMap(getActivity().getSupportFragmentManager());
        getActivity().setTitle(getResources().getString(R.string.route_detail));
    }

    /**
     * prepares interface to start drawing the route
     */
    protected void prepareRouteDrawing() {
        // Previous route lines and start/end markers are removed before the new recording starts.
        clearRoutes();

        isRecording = true;

        if (menuItems != null) {
            // Clearing routes is disabled while recording; onPrepareOptionsMenu and
            // cancelSaveRoutePressed enable it again.
            menuItems.findItem(R.id.clear_routes).setEnabled(false);
        }

        popupInit();

        stopButton.setVisibility(View.VISIBLE);

        // INVISIBLE keeps the rec button's layout space; hideAndStopRoute makes it VISIBLE again.
        recButton.setVisibility(View.INVISIBLE);

        // mService itself is dereferenced without a check, so this path needs a bound service;
        // only a missing chronometer controller is tolerated.
        if (mService.getChronometerController() != null) {
            popUpRoute.setOnTimeChangeListener(mService.getChronometerController().getOnTimeChangeListener());
            popUpRoute.setOnChronometerTickListener();
        }
    }

    protected void clearRoutes() {
        // Works only with a bound service whose route controller exists; otherwise nothing is
        // removed.
        if (mService != null && mService.getRouteController() != null) {
            removePolylines(mService.getRouteController().getPolylineRoutes());
            removeMarkers(mService.getRouteController().getMarkerInitEndRoutes());
        }
    }

    protected void setBikeType(String bikeType) {
        // Like clearRoutes, the bike type is dropped when no service or route controller is
        // available.
        if (mService != null && mService.getRouteController() != null) {
            mService.getRouteController().setBikeType(bikeType);
        }
    }

    /***
     * Removes the given markers from the map and clears the list
     * @param markers
     */
    protected void removeMarkers(ArrayList<Marker> markers) {
        Log.d(TAG, "removeMarkers");

        try {
            // Each marker is removed from the map and the list is then emptied, so the list
            // matches what is on screen. A null or empty list does nothing. If a removal throws,
            // the list is not cleared and the exception is only logged.
            if (markers != null && !markers.isEmpty()) {
                for (Marker mark : markers) {
                    mark.remove();
                }
                markers.clear();
            }
        } catch (Exception e) {
            ExceptionHandler.printExceptionMessage(this.getClass().getSimpleName(), new Object() {
            }.getClass().getEnclosingMethod().getName(), e);
        }
    }

    /***
     * Remove polylines
     * @param polyLines
     */
    protected void removePolylines(ArrayList<Polyline> polyLines) {
        try {
            // Same contract as removeMarkers, for polylines: remove each from the map, then clear
            // the list, or leave it as is if a removal throws.
            if (polyLines != null && !polyLines.isEmpty()) {
                for (Polyline polyline : polyLines) {
                    polyline.remove();
                }
                polyLines.clear();
            }
        } catch (Exception e) {
            ExceptionHandler.printExceptionMessage(this.getClass().getSimpleName(), new Object() {
            }.getClass().getEnclosingMethod().getName(), e);
        }
    }

    protected void popupInit() {
        Log.d(TAG, "popupInit");

        // The popup binds to mapView before its chronometer is initialised.
        popUpRoute.init(mapView);
        popUpRoute.initChrono();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(TAG, "onCreateOptionsMenu");

        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.main_map, menu);
        // Kept for prepareRouteDrawing and cancelSaveRoutePressed, which change the clear_routes
        // item outside the menu callbacks.
        menuItems = menu;

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Log.d(TAG, "onPrepareOptionsMenu");

        MenuItem clearRoutes = menu.findItem(R.id.clear_routes);

        // Clear routes is enabled exactly when no route is being recorded.
        if (isRecording) {
            clearRoutes.setEnabled(false);
        } else {
            clearRoutes.setEnabled(true);
        }
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");

        // The bind finishes asynchronously, so mService may still be null in the onResume that
        // follows; recreateRouteIfNeeded then does nothing.
        super.onStart();
        // Bind to the service.
        getActivity().bindService(new Intent(getActivity(), LocationUpdatesService.class), mServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        // Unbinds the binding made in onStart, also when the service has not connected yet or
        // has disconnected.
        getActivity().unbindService(mServiceConnection);
        // Reset here because onServiceDisconnected is not called for a normal unbind.
        mBound = false;
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");

        super.onViewCreated(view, savedInstanceState);

        // The inflater comes from the activity's base context and is only used when popUpRoute is
        // created.
        LayoutInflater inflater = (LayoutInflater) getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (popUpRoute == null) {
            popUpRoute = new PopUpRoute(inflater, getActivity());
            Log.d(TAG, "onViewCreated: Initialize popUpRoute");
        } else
            Log.d(TAG, "onViewCreated: popUpRoute already initialized due to screen orientation changes");

        // The "nameMarker" argument preselects a station, and TaskLoadAndMapStations reopens that
        // marker's info window after a redraw.
        if (getArguments() != null) {
            tappedMarkerTitle = getArguments().getString("nameMarker");
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stop the periodic stations refresh
        if (handler != null) {
            // Stops the refresh cycle. Nulling the handler also stops mMessageReceiver from
            // restarting it until onResume creates a new one.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }


        // Uses the same callback object registered in startLocationUpdates, which is how the fused
        // client identifies which updates to remove.
        fusedLocationClient.removeLocationUpdates(locationCallback);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Task to run in the background and add the markers avoiding to have UI lags.
     */
    public class TaskLoadAndMapStations extends AsyncTask<String, Void, Void> {

        // Log cat
        private final String TAG = TaskLoadAndMapStations.class.getName();

        // Application context
        private Context context;

        /**
         * Indicates if the task was cancelled
         */
        boolean isCancelled = false;

        /**
         * Constructor
         *
         * @param context
         */
        public TaskLoadAndMapStations(Context context) {
            // Keeps the given context for opening the station database in doInBackground.
            this.context = context;
        }

        /**
         * Do al processing in background
         *
         * @param params
         * @return
         */
        @Override
        protected Void doInBackground(String...params) {
            Log.d(TAG, "doInBackground");
            try {
                // isCancelled is checked once, before the query; a cancel during the query does
                // not stop it.
                if (!isCancelled) {
                    // Get the list of stations from the database
                    RealmDBStations realmDBStations = new RealmDBStations(context);
                    // Opens a new RealmDBStations on the worker thread and replaces the shared
                    // listStations, which centerMap also reads for its bounds.
                    listStations = realmDBStations.getAllStations();

                    Log.d("TEMPORARY", "TaskLoadAndMapStations list of stations to show on map --> " + listStations);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error on LoadAndAddMapStations: " + e.toString());
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Records the cancel so a later onPostExecute would skip drawing.
            isCancelled = true;
        }

        /**
         * Called when doInBackGround method finishes. This method add the Markers in the map.
         *
         * @param v
         */
        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            try {
                // Runs on the UI thread. When stations were loaded, the old markers are removed
                // and one marker is added per station, so markers are replaced, not duplicated.
                if (!isCancelled && listStations != null) {

                    Log.d("TEMPORARY", "onPostExecute markersStations --> " + markerStations);
                    removeMarkers(markerStations);

                    Log.d("TEMPORARY", "onPostExecute markersStations after remove them --> " + markerStations);
                    for (StationRealm station : listStations) {
                        //Show different Icons depending on the available bikes or slots
                        //The snippet shows the available bicycles and slots
                        String stationInfo = station.getBikes() + "|" + station.getSlots();
                        // The icon depends on imageFilter ("BIKE" or "SLOT"). The snippet joins
                        // bikes and slots with a bar, for example 5 bikes and 12 slots give
                        // "5|12".
                        BitmapDescriptor icon = Utils.selectIcon(station, imageFilter, getActivity());

                        Marker newMarker = map.addMarker(
                                new MarkerOptions().
                                        position(new LatLng(station.getLocation().getLat(), station.getLocation().getLon())).
                                        title(station.getName()).
                                        snippet(stationInfo).
                                        icon(icon));
                        // markerStations must hold every marker added, since the next redraw
                        // removes exactly this list.
                        markerStations.add(newMarker);
                        // If we already clicked on this marker, show its info window again
                        String markerTitle = newMarker.getTitle();

                        // Only when the marker is visible on the screen
                        if (tappedMarkerTitle.equals(markerTitle)) {
                            // The info window reopens only when the marker's screen point has x >
                            // 0 and y > 0. A marker projected at (120, 300) reopens, while one at
                            // (0, 40) or off the left or top edge does not.
                            Point q = map.getProjection().toScreenLocation(newMarker.getPosition());
                            if (q.x > 0 && q.y > 0) {
                                newMarker.showInfoWindow();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A failure while drawing stops the loop; markers added so far stay on the map and
                // in markerStations.
                Log.e(TAG, "Error on LoadAndAddMapStations: " + e.toString());
            }
        }
    }

    /**
     * Fetches a route between two points and draws it as a blue polyline. Parameters arrive as
     * strings in a map keyed by the constants below. doInBackground asks GMapV2Direction for the
     * points using the gm_api_key resource. onPostExecute replaces newPolyline, or shows an error
     * toast when anything failed.
     */
    class GetDirectionsAsyncTask extends AsyncTask<Map<String, String>, Object, ArrayList> {

        public static final String USER_CURRENT_LAT = "user_current_lat";
        public static final String USER_CURRENT_LONG = "user_current_long";
        public static final String DESTINATION_LAT = "destination_lat";
        public static final String DESTINATION_LONG = "destination_long";
        public static final String DIRECTIONS_MODE = "directions_mode";

        private Fragment mFragment;

        private Context mContext;

        private GoogleMap mMap;

        private Exception exception;

        private ProgressDialog progressDialog;

        public GetDirectionsAsyncTask(Fragment fragment, GoogleMap map, Context context) {
            super();
            mFragment = fragment;
            mMap = map;
            mContext = context;
        }

        @Override
        public void onPreExecute() {
            // A progress dialog covers the request; onPostExecute dismisses it before drawing or
            // reporting an error.
            progressDialog = new ProgressDialog(mFragment.getActivity());
            progressDialog.setMessage(mContext.getResources().getString(R.string.calculating_directions));
            progressDialog.show();
        }

        @Override
        public void onPostExecute(ArrayList directionPoints) {
            progressDialog.dismiss();
            // Only a run with no stored exception draws; the previous directions line is removed
            // first, so only one route is shown.
            if (exception == null) {
                if (newPolyline != null) {
                    newPolyline.remove();
                }

                // Width 15 in blue, wider than the 8 px purple recorded route.
                PolylineOptions rectLine = new PolylineOptions().width(15).color(Color.BLUE);

                // Iterate and add points in selected route
                for (int i = 0; i < directionPoints.size(); i++) {
                    rectLine.add((LatLng) directionPoints.get(i));
                }

                // Adding route on the map
                newPolyline = mMap.addPolyline(rectLine);

            } else {
                processException();
            }
        }

        @Override
        protected ArrayList doInBackground(Map<String, String>... data) {

            // Only the first parameter map is used. The coordinates are parsed back from strings,
            // so a missing key or unparsable value throws, is stored in exception and makes the
            // task return null.
            Map<String, String> mapDirection = data[0];
            ArrayList directionPoints = null;
            try {
                LatLng start = new LatLng(Double.valueOf(mapDirection.get(USER_CURRENT_LAT)),
                        Double.valueOf(mapDirection.get(USER_CURRENT_LONG)));
                LatLng end = new LatLng(Double.valueOf(mapDirection.get(DESTINATION_LAT)),
                        Double.valueOf(mapDirection.get(DESTINATION_LONG)));
                GMapV2Direction md = new GMapV2Direction();
                String apiKey = mFragment.getActivity().getString(R.string.gm_api_key);
                // getDocument requests the route for the given mode and key, and getDirection
                // turns the answer into the point list drawn in onPostExecute.
                directionPoints = md.getDirection(md.getDocument(start, end, mapDirection.get(DIRECTIONS_MODE), apiKey));

            } catch (Exception e) {
                exception = e;
            }

            return directionPoints;
        }

        /**
         * Reports any failure with a single long toast; the exception itself is not shown.
         */
        private void processException() {
            Toast.makeText(mFragment.getActivity(), mFragment.getActivity().getString(R.string.error_when_retrieving_data),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the privacy policy dialog for the flavors that need it, if it has not been shown yet.
     *
     * @return true if the dialog was shown
     */
    private boolean showPrivacyPolicyDialog() {
        String flavor = BuildConfig.FLAVOR;

        // Only the ecobicimalmo and ecobicidrammen flavors show the dialog. matches treats the
        // names as regular expressions, but they hold no special characters, so this acts as an
        // exact comparison.
        if (!flavor.matches("ecobicimalmo") && !flavor.matches("ecobicidrammen")) {
            return false;
        }

        // Once the policy is recorded as shown, it is not asked again and the caller offers the
        // background location pop-up instead.
        if (SharedPreferencesUtils.isPrivacyPolicyShown(getContext())) {
            return false;
        }

        PrivacyPolicyDialogFragment privacyPolicyDialogFragment = PrivacyPolicyDialogFragment.newInstance(false);

        // After acceptance the background location pop-up follows, the same step onResume takes
        // when no policy dialog is needed.
        privacyPolicyDialogFragment.setPrivacyPolicyAcceptListener(this::showBackLocationPopUp);

        privacyPolicyDialogFragment.show(getParentFragmentManager(), "privacy_policy");

        return true;
    }

    private void showBackLocationPopUp() {
        // The shown flag is saved only from the OK button, so if the dialog closes another way it
        // appears again on the next resume.
        if (SharedPreferencesUtils.getBackLocationPopUpShowed(getContext())) {
            return;
        }
        DialogFragment dialog = new DialogUtils().dialogOneButton(
                getContext().getString(R.string.dialog_location_back_title),
                getContext().getString(R.string.dialog_location_back_text),
                R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferencesUtils.saveBackLocationPopUpShowed(getActivity(), true);
                        dialog.dismiss();

                        // After OK, the fine location permission is requested when missing, with
                        // CurrentLocation so the map centers once it is granted.
                        if (!hasLocationPermissions()) {
                            MapFragment.this.requestLocationPermission(PermissionRequestedActionEnum.CurrentLocation);
                        }
                    }
                });
        dialog.show(getParentFragmentManager(), "back location");
    }

    /**
     * Updates the current location with the last known one and optionally centers the map
     */
    protected void updateCurrentLocation(boolean centerMap) {

        // Returns unless at least one of fine or coarse location is granted.
        if (ActivityCompat.checkSelfPermission(this.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this.getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }


        fusedLocationClient.getLastLocation()
                .addOnCompleteListener(new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(@NonNull Task<Location> task) {
                        // A failed task counts as no location. With a fix, myPosition is updated
                        // and the map is optionally centered. Without one, the default position
                        // may be used and the GPS alert checked.
                        Location lastLocation = task.isSuccessful() ? task.getResult() : null;
                        // With no cached fix or a failed lookup, the map falls back to the default position from
                        // resources, and the user may be sent to the GPS settings.
                        if (lastLocation != null) {
                            myPosition = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());

                            if( centerMap) {
                                centerMap();
                            }
                        }
                        else{
                            if(centerMap) {
                                centerDefaultPosition();
                            }
                            showSettingsAlertGPSIfNeeded();
                        }

                        // Periodic updates start in both branches, once the last-location lookup
                        // has completed.
                        startLocationUpdates();
                    }
                });

    }

    protected void showSettingsAlertGPSIfNeeded() {
        // Skips the check while a GPS alert is open; the dialog's listeners clear the flag.
        if (showingGPSSettingsAlert) {
            return;
        }

        try {
            LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            // The alert appears only when the GPS provider is off; other providers are not
            // checked.
            if (locationManager != null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                showSettingsAlertGPS();
            }
        } catch (Exception ex) {
            Log.e("GPS exception: ", ex.getMessage());
        }
    }

    protected void centerDefaultPosition(){
        // Latitude, longitude and zoom come from string resources. A malformed value throws
        // NumberFormatException, which this method does not catch.
        Double myLat = Double.parseDouble(getString(R.string.default_lat));
        Double myLon = Double.parseDouble(getString(R.string.default_lon));
        Float myZoom = Float.parseFloat(getString(R.string.default_zoom));

        // From here myPosition holds the default coordinates, so centerMap's myPosition branch
        // will center on them.
        myPosition = new LatLng(myLat, myLon);

        if (map != null){
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(myPosition, myZoom));
        }
    }

    protected void startLocationUpdates() {
        Log.d(TAG, "startLocationUpdates");
        if ( ActivityCompat.checkSelfPermission(this.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this.getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Create the location request to start receiving updates
        mLocationRequest = LocationRequest.create();
        // Balanced power accuracy with the intervals above. Callbacks run on the main looper, and
        // only locationCallback receives them, which logs each result.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        mLocationRequest.setInterval((UPDATE_INTERVAL));
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);

        // Request location updates
        fusedLocationClient.requestLocationUpdates(mLocationRequest, locationCallback, Looper.getMainLooper());


        Log.d(TAG, "End startLocationUpdates");
    }

    protected void findDirections(double userLat, double userLng, double destLat, double destLng, String mode) {
        try {
            // Runs only when Google services are usable. The coordinates are turned into strings
            // for GetDirectionsAsyncTask, which parses them back.
            if (UtilsMain.validateGoogleServices(getActivity())) {
                Map<String, String> directionParams = new HashMap<String, String>();
                directionParams.put(GetDirectionsAsyncTask.USER_CURRENT_LAT, String.valueOf(userLat));
                directionParams.put(GetDirectionsAsyncTask.USER_CURRENT_LONG, String.valueOf(userLng));
                directionParams.put(GetDirectionsAsyncTask.DESTINATION_LAT, String.valueOf(destLat));
                directionParams.put(GetDirectionsAsyncTask.DESTINATION_LONG, String.valueOf(destLng));
                directionParams.put(GetDirectionsAsyncTask.DIRECTIONS_MODE, mode);

                new GetDirectionsAsyncTask(this, this.map, getActivity()).execute(directionParams);

            }
        } catch (Exception ex) {
            Log.e("FlavorMapFragment", "Error " + ex.toString());
        }
    }

    /**
     * Centers the map on a saved station, a saved public transport point, the user position or,
     * failing those, on all the stations
     */
    protected void centerMap() {
        Log.d(TAG, "centerMap");
        try {
            // Order of preference: a stored station, then a stored public transport point, then
            // myPosition, then the bounds of all stations. The stored coordinates are one-shot and
            // are cleared after the camera moves.
            if (!SharedPreferencesUtils.getStationLat(getContext()).equals("")) {
                Double myLat = Double.parseDouble(SharedPreferencesUtils.getStationLat(getContext()));
                Double myLon = Double.parseDouble(SharedPreferencesUtils.getStationLon(getContext()));

                CENTER_LOCATION = new LatLng(myLat, myLon);
                animateCamera();

                SharedPreferencesUtils.saveStationLat(getContext(), "");
                SharedPreferencesUtils.saveStationLon(getContext(), "");
            } else if (!SharedPreferencesUtils.getPublicTransportLatitude(getContext()).equals("")) {
                Double myLat = Double.parseDouble(SharedPreferencesUtils.getPublicTransportLatitude(getContext()));
                Double myLon = Double.parseDouble(SharedPreferencesUtils.getPublicTransportLongitude(getContext()));

                CENTER_LOCATION = new LatLng(myLat, myLon);
                animateCamera();

                SharedPreferencesUtils.savePublicTransportLatitude(getContext(), "");
                SharedPreferencesUtils.savePublicTransportLongitude(getContext(), "");
            } else if (myPosition != null) {
                CENTER_LOCATION = new LatLng(myPosition.latitude, myPosition.longitude);
                animateCamera();
            } else {
                LatLngBounds.Builder bc = new LatLngBounds.Builder();
                // A null or empty listStations throws here or in bc.build(); the exception is only
                // logged and the camera does not move.
                for (StationRealm station : listStations) {
                    bc.include(new LatLng(station.getLocation().getLat(), station.getLocation().getLon()));
                }
                // The 50 pixel padding keeps the outer stations off the screen edges.
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bc.build(), 50);
                map.animateCamera(cu);

            }
        } catch (Exception ex) {
            Log.e("FlavorMapFragment", "Error " + ex.toString());
        }
    }

    protected void animateCamera() {
        Log.d(TAG, "animateCamera");
        try {
            // Jumps to CENTER_LOCATION at zoom 80, which the map caps at its maximum zoom, then
            // animates out to zoom 15 over 2000 ms.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(CENTER_LOCATION, 80));
            map.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);

            // In landscape with a tapped marker, the camera is also scrolled by 150 pixels on the
            // vertical axis.
            if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                    && !tappedMarkerTitle.equals("")) {

                map.animateCamera(CameraUpdateFactory.scrollBy(0, -150));
            }
        } catch (Exception ex) {
            Log.e("FlavorMapFragment", "Error " + ex.toString());
        }

    }

    /**
     * Enables the clear routes menu item again
     */
    public void cancelSaveRoutePressed(){
        // Needs the options menu to have been created, since menuItems is set only in
        // onCreateOptionsMenu.
        MenuItem clearRoutes = menuItems.findItem(R.id.clear_routes);
        clearRoutes.setEnabled(true);
    }

    private void updateTimeToRefresh(){
        // Counted from the last refresh of the stations' bikes and slots.
        long timeStationsRefresh = getContext().getSharedPreferences(ConstantsMain.StationsBikesAndSlotsSP, Context.MODE_PRIVATE)
                .getLong(ConstantsMain.STATION_BIKES_AND_SLOTS_ONLY_REFRESH_TIMESTAMP, 0);
        long timeNow = Calendar.getInstance().getTimeInMillis();

        long timeDiff = timeNow - timeStationsRefresh;

        // Example with refreshTime 60000: a refresh 45000 ms ago gives 15000, so no fetch. One
        // 70000 ms ago gives -10000, so updateStations fetches.
        timeToRefresh = refreshTime - timeDiff;
    }

    /**
     * Function to launch the background task to load and show stations (this way we avoid UI lag)*
     */
    public Runnable updateStations = new Runnable(){

        // Runs on the main thread: recompute timeToRefresh, start a worker thread to decide and
        // load, then schedule itself again after refreshTime ms.
        public void run() {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    Log.d("---MAPS", "UPDATESTATIONS");
                    // Refresh the stations when the refresh time has passed or a refresh is forced,
                    // otherwise only the stations already persisted are shown
                    if (timeToRefresh < 0 || forceRefresh) {
                        Log.d("---MAPS", "updateStations time to refresh" + timeToRefresh);
                        TaskLoadStationsAndStatus taskLoadStationsAndStatus = createTaskLoadStationsAndStatus();

                        // Set before the task starts so this run's value no longer reads as due;
                        // the next run recomputes it from the stored timestamp.
                        timeToRefresh = Long.MAX_VALUE;
                        forceRefresh = false;
                        taskLoadStationsAndStatus.execute();
                    } else if (spinnerRefreshInfo != null && spinnerRefreshInfo.getVisibility() == View.VISIBLE) {
                        // The spinner is a view, so hiding it is posted to the UI thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                spinnerRefreshInfo.setVisibility(View.GONE);
                            }
                        });
                    }

                    // Markers are redrawn from the database in both branches, so this happens even
                    // when no network refresh runs.
                    new TaskLoadAndMapStations(getActivity()).execute();

                }
            };

            updateTimeToRefresh();

            thread.start();

            // Removing first leaves at most one pending run.
            handler.removeCallbacks(updateStations);
            Log.d("---MAPS", " PostDelayed in update stations NEXT REFRESH --> " + refreshTime);
            handler.postDelayed(updateStations, refreshTime);

        }
    };

    /**
     * Builds the network refresh task with the spinner it controls; updateStations gets its task
     * only through this method.
     */
    TaskLoadStationsAndStatus createTaskLoadStationsAndStatus() {
        return new TaskLoadStationsAndStatus(getActivity(), spinnerRefreshInfo);
    }

    protected void showSettingsAlertGPS(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(getActivity().getResources().getString(R.string.gps_settings));
        alertDialog.setMessage(getActivity().getResources().getString(R.string.gps_not_enabled));
        alertDialog.setPositiveButton(getActivity().getResources().getString(R.string.settings), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The flag is reset in each listener and on dismiss, so closing the alert any way
                // allows a later one.
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                showingGPSSettingsAlert = false;
            }
        });

        alertDialog.setNegativeButton(getActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                showingGPSSettingsAlert = false;
            }
        });


        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                showingGPSSettingsAlert = false;
            }
        });

        alertDialog.show();
        // Reset by the dialog listeners once the alert is closed
        showingGPSSettingsAlert = true;
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            // Compares each running service's class name with the given class; returns false when
            // the activity manager is unavailable or there is no match.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Called from onResume while a route is being recorded
     */
    protected void recreateRouteIfNeeded() {
        // Rebuilds the recording UI only when the service is still running and already bound;
        // otherwise the route is not redrawn on this resume.
        if (isMyServiceRunning(LocationUpdatesService.class)) {
            if (mService != null && mService.getRouteController() != null) {
                //Called as it was started from the button rec
                prepareRouteDrawing();

                // The service's location setup is run again before the controller redraws the
                // stored route.
                mService.setUpLocation();

                mService.getRouteController().recreateRoute(false);
            }
        }
    }

    /**
     * DialogFragment that shows the Dialog given to it.
     */
    public static class ErrorDialogFragment extends DialogFragment {

        /**
         * setDialog must be called before the fragment is shown, since onCreateDialog returns
         * whatever was set, null included.
         */
        private Dialog mDialog = null;

        public void setDialog(Dialog dialog) {
            mDialog = dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            return mDialog;
        }
    }

}
