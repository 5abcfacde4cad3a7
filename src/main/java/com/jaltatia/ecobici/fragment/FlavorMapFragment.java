/*
 * Extends the map screen with station markers, an info window showing bikes, slots and distance, a
 * favorite toggle, route recording controls and a tutorial dialog limited by stored preferences.
 * onCreate decides from those preferences whether to show the tutorial. onCreateView sets the
 * chronometer font and wires the record, stop and favorite buttons. onResume requests the map
 * asynchronously, and loadMap then installs listeners and builds one marker per stored station.
 * The info window adapter and the favorite button share state through the favorite view's tag,
 * which holds the id of the station whose window was last rendered.
 */
package com.jaltatia.ecobici.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.modelrealm.StationRealm;
import com.jaltatia.ecobici.realmdb.RealmDBStations;
import com.jaltatia.ecobici.tutorial.TutorialHowToPopup;
import com.jaltatia.ecobici.util.BusProvider;
import com.jaltatia.ecobici.util.MixUtils;
import com.jaltatia.ecobici.util.SharedPreferencesUtils;
import com.jaltatia.ecobici.util.Utils;
import com.jaltatia.ecobici.util.UtilsMain;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FlavorMapFragment extends MapFragment {
	
	private static final String TAG = FlavorMapFragment.class.getName();
	private ImageView stopButton;
	private ImageView recButton;
	
	public final static String TYPE_LOAD = "fromMenu";
	/**
	 * Exclusive upper bound on the stored dialog count, so only counts 0 through 4 allow the
	 * tutorial.
	 */
	private final int LIMIT_DIALOG = 5; 
	
	/* for drawing directions */
	private ArrayList<Marker> markerInitEndRoutes = new ArrayList<Marker>();

	@Override  
    public void onCreate(Bundle savedInstanceState) {  
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		// Only a creation without an arguments bundle considers the tutorial; any bundle skips it.
		if(getArguments() == null){
			SimpleDateFormat formatter= new SimpleDateFormat("yyyy-MM-dd");
			try {
				String DATE_FORMAT = "yyyy-MM-dd";
				SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);

				// Formatting today and parsing it back drops the time of day, so currentDate is
				// midnight. A stored date from an earlier day then compares as before it, and a
				// stored date equal to today does not.
				Date currentDate = formatter.parse(sdf.format(new Date()));

				String dateDialog = SharedPreferencesUtils.getCurrentDateDialog(getActivity());

				// An empty stored date means the dialog has never been recorded as shown. In both
				// branches, a count below LIMIT_DIALOG (5) passes, and the show flag must also be
				// set.
				if ("".equals(dateDialog)) {
					if(SharedPreferencesUtils.getCountDialog(getActivity()) < LIMIT_DIALOG && SharedPreferencesUtils.getShowDialog(getActivity())) {

						TutorialDialogFragment tutorialDialog = new TutorialDialogFragment();
						tutorialDialog.show(getActivity().getSupportFragmentManager(), "welcom");

						SharedPreferencesUtils.saveCurrentDateDialog(getActivity(),
								new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
					}
				} else if (formatter.parse(dateDialog).before(currentDate)) {
					// Saving today's date after showing means a later creation on the same day
					// fails the before check, so the dialog appears at most once per calendar day.
					if(SharedPreferencesUtils.getCountDialog(getActivity()) < LIMIT_DIALOG && SharedPreferencesUtils.getShowDialog(getActivity())) {
						//Mostrar el dialog
						TutorialDialogFragment tutorialDialog = new TutorialDialogFragment();
						tutorialDialog.show(getActivity().getSupportFragmentManager(), "welcom");

						SharedPreferencesUtils.saveCurrentDateDialog(getActivity(),
								new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
					}
				}

			} catch (ParseException e) {
				// An unparsable stored date ends up here, and the dialog is skipped.
				e.printStackTrace();
			}
		}

    }
 
    @Override  
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  
            Bundle savedInstanceState) {  
    	Log.d(TAG, "onCreateView");
    	// Relies on the superclass call to make mapView available, since every lookup below and
    	// the return value use it.
    	super.onCreateView(inflater, container, savedInstanceState);
    	BusProvider.getInstance().register(this);

		Chronometer chronometer = (Chronometer) mapView.findViewById(R.id.chronometer);
		String fontPath = getString(R.string.font_regular);
		// The font file name comes from a string resource and is read from the fonts folder in
		// assets.
		Typeface type = Typeface.createFromAsset(getActivity().getAssets(), "fonts/" + fontPath);
		chronometer.setTypeface(type);

		stopButton = mapView.findViewById(R.id.route_stop);
		recButton = mapView.findViewById(R.id.route_rec);

		recButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Without a known position, recording cannot start, so the user is led to grant
				// location permission or turn on GPS.
				if (myPosition == null) {
					// From API 30 up, the background location permission is what is checked. Below
					// that, the general location permission check is enough.
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) { // For Android 10 and the lower
						if (hasLocationPermissions()) {
							showSettingsAlertGPS();
						} else {
							requestLocationPermission(PermissionRequestedActionEnum.RecButtonClick);
						}
					} else { // For Android 11 and higher
						if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
							showSettingsAlertGPS();
						} else {
							requestBackgroundLocationPermission();
						}
					}
				} else {
					// Hides the favorite star that the info window may have shown before recording
					// starts.
					ImageView favorite = (ImageView)mapView.findViewById(R.id.favorite);
					if (favorite!=null){
						if(favorite.getVisibility()==View.VISIBLE){
							favorite.setVisibility(View.GONE);
						}
					}
					// Prepares and starts the route, then replaces the map and marker listeners so
					// that marker taps recenter the camera.
					prepareRouteDrawing();
					drawRoute(view);
					addListenersToMapAndMarkers();
				}

			}
		});

		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Stopping installs the same recenter listeners, clears isRecording and re-enables
				// the clear routes item. menuItems must already hold the inflated menu.
				stopRoute();
				addListenersToMapAndMarkers();
				isRecording = false;
				menuItems.findItem(R.id.clear_routes).setEnabled(true);
			}
		});

        // Toggles the favorite of the station whose id the info window stored in the tag: a value
        // of 1 becomes 0 with the plain icon, and anything else becomes 1 with the filled icon.
        final ImageView imgFavorite = (ImageView)mapView.findViewById(R.id.favorite);
        imgFavorite.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				try{
					RealmDBStations stations = new RealmDBStations(getActivity());
					// Stops at the first id match; with no tag or no match nothing changes, and
					// any exception is only logged.
					for(int i=0;i<listStations.size();i++){
						if(listStations.get(i).getId().equals(imgFavorite.getTag())){
							if(listStations.get(i).getFavorite() == 1){
								imgFavorite.setImageResource(R.drawable.ic_favorite);
								stations.updateFavorite(listStations.get(i), 0);
							}else{
								imgFavorite.setImageResource(R.drawable.ic_favorite_on);
								stations.updateFavorite(listStations.get(i), 1);
							}
							break;
						}
					}
				}catch(Exception e){
					Log.e("Modify Favorite", "Unable to modify Favorite: " + e);
				}
			}
        }); 
        return mapView;  
    }
    
    @Override
	public void onResume() {
    	super.onResume();

    	// The map is requested on every resume, so loadMap reruns and rebuilds listeners and
    	// markers each time the fragment returns.
    	if (mapFragment != null) {
        	mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    loadMap(googleMap);
                }
            });
        }
    }
    /**
     * Binds the ready map, turns on location, installs the default click listeners and the info
     * window adapter, then replaces the station markers with ones read from the local database.
     */
    protected void loadMap(GoogleMap googleMap) {
		Log.d(TAG, "loadMap");
		this.map = googleMap;
		// Check that the map is not null
		if (this.map != null) {
			enableMyLocation();
			updateCurrentLocation(true);

			this.map.getUiSettings().setMapToolbarEnabled(false);
			this.map.setInfoWindowAdapter(new MyInfoWindowAdapter());
			// A tap on the empty map hides the favorite star and clears the remembered marker
			// title.
			this.map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				@Override
				public void onMapClick(LatLng latLng) {
					ImageView favorite = mapView.findViewById(R.id.favorite);
					if (favorite!=null){
						favorite.setVisibility(View.GONE);
					}
					setTappedMarker("");
				}
			});
			this.map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				@Override
				public void onInfoWindowClick(Marker marker) {
					Log.d(TAG, "onInfoWindowClick");
					setTappedMarker(marker.getTitle());
					// With a position, bicycling directions are requested from it to the marker.
					// Otherwise permission is requested first, or the GPS prompt is shown if
					// permission is already granted.
					if (myPosition != null) {
						Double destinationLat = null;
						Double destinationLong = null;
						if(marker.getPosition()!=null){
							destinationLat= marker.getPosition().latitude;
							destinationLong= marker.getPosition().longitude;
						}
						findDirections(myPosition.latitude, myPosition.longitude, destinationLat, destinationLong, "bicycling");
					} else {
						if (!hasLocationPermissions()) {
							requestLocationPermission(PermissionRequestedActionEnum.Nothing);
						} else {
							showSettingsAlertGPS();
						}
					}
				}
			});

			//Check for station stored in database
			RealmDBStations realmDBStations = new RealmDBStations(getActivity());
			listStations = realmDBStations.getAllStations();
			try {
				if (listStations != null) {
					// Clears the previous markers before adding new ones, because loadMap runs
					// again on each resume.
					removeMarkers(markerStations);

					for (final StationRealm station : listStations) {
						// Packs both counts as bikes|slots, for example 3|12; the info window
						// splits this on the first bar.
						String snippet = station.getBikes() + "|" + station.getSlots();
						// The icon depends on the current imageFilter, which the options menu sets
						// to BIKE or SLOT.
						BitmapDescriptor icon = Utils.selectIcon(station, imageFilter, getActivity());
						final Marker marker = this.map.addMarker(new MarkerOptions()
								.position(new LatLng(station.getLocation().getLat(), station.getLocation().getLon()))
								.title(station.getName())
								.snippet(snippet)
								.icon(icon));
						markerStations.add(marker);
						// Reopens the window of the station tapped last, so the selection survives
						// a reload.
						if (tappedMarkerTitle.equals(marker.getTitle())) {
							this.map.getProjection().toScreenLocation(marker.getPosition());
							marker.showInfoWindow();
						}
					}
				}
			} catch (Exception e) {
				// A failure stops adding markers partway, and the markers already added stay on
				// the map.
				Log.e(TAG, "Error on LoadAndAddMapStations: " + e.toString());
			}

		} else {
			Toast.makeText(getActivity(), "Error - Map was null!!", Toast.LENGTH_SHORT).show();
		}
	}
    
    /** 
     * Event Handling for Individual menu item selected 
     * Identify single menu item by it's id 
     * */ 
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    { 
    	Log.d(TAG, "onOptionsItemSelected");
    	// Each filter item stores its filter and then reloads stations in a task only if Google
    	// services validate; the item counts as handled either way.
    	switch (item.getItemId()) 
        { 
        case R.id.show_help: 
        	TutorialHowToPopup tutorial = new TutorialHowToPopup(getActivity());
			tutorial.show();
            return true; 
        case R.id.clear_routes:
        	clearRoutes();
        	return true;
        case R.id.show_bicycles:
        	imageFilter = "BIKE";
        	if(UtilsMain.validateGoogleServices(getActivity())){
        		TaskLoadAndMapStations task = new TaskLoadAndMapStations(getActivity());
            	task.execute();
        	}
            return true;
        case R.id.show_slots:
        	imageFilter = "SLOT";
        	if(UtilsMain.validateGoogleServices(getActivity())){
        		TaskLoadAndMapStations task = new TaskLoadAndMapStations(getActivity());
            	task.execute();
        	}
            return true;
        default: 
            return super.onOptionsItemSelected(item); 
        } 
    } 	
    
    public ArrayList<StationRealm> getListStation(){
    	// Returns the list reference itself, not a copy.
    	return listStations;
    }

	/**
	 * Add OnMapClick and onMarkerClick to handle re-centering when in "Route recording" mode
	 * **/
	private void addListenersToMapAndMarkers() {
		// Replaces the click listener set in loadMap, so after this a map tap no longer hides the
		// favorite star.
		map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng latLng) {
				setTappedMarker("");
			}
		});
		// Returning true consumes the tap, so the map's default marker handling is skipped. The
		// camera centers on the marker at the same zoom and opens its window.
		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				if (marker.getPosition() != null) {
					CameraUpdate update = CameraUpdateFactory.newLatLng(marker.getPosition());
					map.moveCamera(update);
					marker.showInfoWindow();
				}
				return true;
			}
		});
	}
    /** 
     * To Implement Chat head like hints over map
     * */     
    class MyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        /**
         * Inflated once and reused for every marker, so each call overwrites the fields it shows.
         */
        private final View myContentsView;
 
        MyInfoWindowAdapter(){
            myContentsView = getActivity().getLayoutInflater().inflate(R.layout.custom_map_info_contents, null);
        }
 
        @Override
        public View getInfoContents(Marker marker) {
 
            try{
	        	TextView tvTitle = ((TextView)myContentsView.findViewById(R.id.tooltip_title));
	            TextView bikeTextView = ((TextView)myContentsView.findViewById(R.id.bikes_number));
	            TextView slotTextView = ((TextView) myContentsView.findViewById(R.id.slots_number));
	            TextView distanceTextView = ((TextView)myContentsView.findViewById(R.id.distace_to));
	            RelativeLayout headLayout = (RelativeLayout) myContentsView.findViewById(R.id.head);
	            
	            
	            // Below zoom 15 the camera jumps to the marker at zoom 15; for example, zoom 12
	            // becomes 15, and 15 or more is left alone.
	            float currentZoom = map.getCameraPosition().zoom;
	            
	            //ajustar zoom
	            if(currentZoom <15) {
	            	CameraUpdate update = CameraUpdateFactory.newLatLngZoom(marker.getPosition(),15);
	            	map.moveCamera(update);
	            }
	            
	            if(marker.getSnippet()!=null) {
	            	// With snippet 3|12 this gives 3 bikes and 12 slots. A snippet without a bar
	            	// makes indexOf return -1 and substring throw, which the catch logs.
	            	String freeBikes = marker.getSnippet().substring(0, marker.getSnippet().indexOf("|"));
		            String slots = marker.getSnippet().substring(marker.getSnippet().indexOf("|")+1,marker.getSnippet().length());
		            headLayout.setVisibility(View.VISIBLE);
		            bikeTextView.setText(freeBikes);
		            slotTextView.setText(slots);
	            }else {
	            	headLayout.setVisibility(View.GONE);
	            }
	            
	            tvTitle.setText(MixUtils.capitalize(marker.getTitle().toLowerCase()));
	            // The distance stays empty while no position is known.
	            distanceTextView.setText(myPosition != null ? MixUtils.formatDist(calculateDistance(marker.getPosition())):"");
	            if(mapView!=null){
	            	ImageView favorite = (ImageView)mapView.findViewById(R.id.favorite);
	            	if (favorite!=null){
	            		favorite.setVisibility(View.VISIBLE);
	            		// Matches stations by name, ignoring case. The first match's id goes into
	            		// the star's tag for the favorite click handler, and its current state
	            		// picks the icon.
	            		for(int i=0;i<listStations.size();i++){
	            			if(listStations.get(i).getName().toLowerCase().equals(marker.getTitle().toLowerCase())){
		            			favorite.setTag(listStations.get(i).getId());
		            			if(1==listStations.get(i).getFavorite()){
		            				favorite.setImageResource(R.drawable.ic_favorite_on);
		            			}else{
		            				favorite.setImageResource(R.drawable.ic_favorite);
		            			}
		            			break;
		            		}
	            		}
	            	}
	            }
	            
            }catch(Exception e){
            	Log.e(TAG, "Error getting Marker infocontenents");
            }
                     
            return myContentsView;
        } 
 
        @Override
        public View getInfoWindow(Marker marker) {
            // Only records the tapped title; returning null lets the map draw its default frame
            // around getInfoContents.
            if(marker != null) {
            	setTappedMarker(marker.getTitle());
            }
            return null;
        }
        
        /** 
         * Calculates the distance from current location to Marker  
         * */
        private float calculateDistance(LatLng latlng) {
        	// Without a position, this triggers a location update and returns 0, the array's
        	// default. Any exception also returns 0.
        	float[] distance = new float[1];
        	try{
        		if(myPosition !=null){
                    
                    Location.distanceBetween(myPosition.latitude, myPosition.longitude,
                            latlng.latitude, latlng.longitude, distance);
                }else{
                	updateCurrentLocation(true);
                }
        	}catch(Exception e){
        		Log.d(TAG, "Error calculateDistance on Marker");
        		return 0;
        	}        	
        	return distance[0];
        }
    }
}
