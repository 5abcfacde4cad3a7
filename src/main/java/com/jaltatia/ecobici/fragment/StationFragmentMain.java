/*
 * Shows a searchable list of stations, or of public transport entries, read from a local Realm
 * store and kept current from a remote API. onCreate reads cached stations with TaskLoadStation.
 * onResume starts a Handler loop: each tick of updateStations checks a stored timestamp on a
 * worker thread and may start LoadFilteredStationsAsync. A pull-to-refresh posts
 * forceUpdateStations, which always starts that task. The tasks fetch a token, the station list
 * (only when due) and the status, write them to Realm, reload adapterStations and pass it to
 * searchStations. searchStations filters by the current query into whichever adapter is shown. The
 * unfiltered originalStations and originalTransport lists are what the search box filters; the
 * static context is shared with the static request helpers.
 */
package com.jaltatia.ecobici.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.adapter.AdapterListStation;
import com.jaltatia.ecobici.adapter.PublicTransportArrayAdapter;
import com.jaltatia.ecobici.events.FavoriteEvent;
import com.jaltatia.ecobici.model.StationController;
import com.jaltatia.ecobici.model.StationsGPSController;
import com.jaltatia.ecobici.modelrealm.PublicTransportRealm;
import com.jaltatia.ecobici.modelrealm.StationRealm;
import com.jaltatia.ecobici.realmdb.RealmDBStations;
import com.jaltatia.ecobici.util.BusProvider;
import com.jaltatia.ecobici.util.ConfigUtil;
import com.jaltatia.ecobici.util.ExceptionHandler;
import com.jaltatia.ecobici.util.FirebaseUtils;
import com.jaltatia.ecobici.util.HTTPDataHandler;
import com.jaltatia.ecobici.util.SettingsPreferences;
import com.jaltatia.ecobici.util.SharedPreferencesUtils;
import com.jaltatia.ecobici.util.TokenUtils;
import com.jaltatia.ecobici.util.UtilsMain;
import com.jaltatia.ecobici.util.ConstantsMain;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.parceler.Parcels;

/**
 * The root view is a SwipeRefreshLayout with this fragment as its listener, so a pull down calls
 * onRefresh.
 */
public class StationFragmentMain extends ListFragment implements
		SwipeRefreshLayout.OnRefreshListener {
	protected final static String TAG = StationFragmentMain.class
			.getSimpleName();

	/**
	 * Set to true in onResume each time a new refresh loop starts; being static, the value is
	 * shared by every instance.
	 */
	protected static boolean viewIsCreatedForFirstTime;
	protected AdapterListStation stationAdapter;
	protected PublicTransportArrayAdapter publicTransportArrayAdapter;
	/**
	 * Assigned from getActivity() in onCreateView. It is static so that the static helpers
	 * loadStatus and sendStatusRefreshedMessage, and the async tasks, can reach it; it is null
	 * until onCreateView has run.
	 */
	public static Context context;
	protected ListView listView;
	protected FrameLayout spinner;
	protected LoadAllStationsAsync loadAllStationsTask;
	protected LoadFilteredStationsAsync loadFilteredStationsTask;
	/**
	 * Read once in onCreate; the refresh runnables read the interval from SettingsPreferences
	 * again on every post and do not use this field.
	 */
	protected long refreshTime;
	/**
	 * Null while the fragment is paused. onResume creates a handler and starts the loop only when
	 * this is null, which keeps one updateStations chain per resume.
	 */
	protected Handler handler;
	protected SwipeRefreshLayout refreshLayout;
	protected ProgressBar spinnerRefreshInfo;
	protected TextView noReg;
	/**
	 * Name of the array that getJson extracts from the station list response.
	 */
	private static final String JSON_TYPE_STATIONS = "stations";
	protected static final String JSON_TYPE_STATIONS_STATUS = "stationsStatus";
	public static final String FAVORITES = "favorites";
	public static final String ALL = "all";
	public static final String TRANSPORT = "transport";
	/**
	 * One of ALL, FAVORITES or TRANSPORT. It picks the Realm query in LoadFilteredStationsAsync,
	 * the source the text watcher filters and the empty-list message.
	 */
	protected String flag = ALL;
	/**
	 * "DISTANCE", "STATION" or "STATE" is passed as the sort mode to StationsGPSController. Null
	 * uses the constructor without a mode, and any other value leaves gps unchanged.
	 */
	protected String searchType = "DISTANCE";
	/**
	 * Stations last loaded from Realm. After a non-empty station search it becomes the adapter's
	 * filtered objects, so row positions index into it.
	 */
	protected ArrayList<StationRealm> adapterStations = new ArrayList<StationRealm>();
	/**
	 * Unfiltered source for the station search. TaskLoadStation appends to it, and
	 * LoadFilteredStationsAsync replaces it with the list it just loaded.
	 */
	protected ArrayList<StationRealm> originalStations = new ArrayList<StationRealm>();
	/**
	 * Search source while flag is TRANSPORT, and the list shown when a refresh finds the transport
	 * adapter active.
	 */
	protected ArrayList<PublicTransportRealm> originalTransport = new ArrayList<PublicTransportRealm>();
	/**
	 * BIKES or SLOTS. Each rebuilt AdapterListStation gets this value, so the chosen tab survives
	 * adapter replacement.
	 */
	protected Integer imageFilter = ConstantsMain.BIKES;
	protected boolean areRecords = true;
	/**
	 * True while the search text is non-empty. LoadAllStationsAsync then filters fresh data
	 * instead of rebuilding the adapter.
	 */
	protected boolean isSearching = false;
	protected String query = "";
	/**
	 * Recreated by every setUpSortingToAdapter call; null until the first one, which onCreateView
	 * triggers through calculateDistance.
	 */
	protected StationsGPSController gps; //Controlador o manager de localización

	/**
	 * When arguments exist, the station list stored under "listLoadedStations" is restored through
	 * Parceler; otherwise the adapter is bound to the current, possibly empty, adapterStations.
	 * The spinner stays visible until a load task hides it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		getActivity().setTitle(getResources().getString(R.string.stations));
		refreshLayout = (SwipeRefreshLayout) inflater.inflate(
				R.layout.station_list, container, false);
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setColorSchemeResources(
				android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
		// Must be set before setupLayout and calculateDistance, which use it for the font asset
		// and for preferences.
		context = getActivity();
		listView = (ListView) refreshLayout.findViewById(android.R.id.list);
		if (getArguments() != null) {
			adapterStations = Parcels.unwrap(getArguments().getParcelable(
					"listLoadedStations"));
			stationAdapter = new AdapterListStation(context,
					R.layout.station_row, adapterStations, imageFilter);
			listView.setAdapter(stationAdapter);
		}else{
			stationAdapter = new AdapterListStation(context,
					R.layout.station_row, adapterStations, imageFilter);
			listView.setAdapter(stationAdapter);
		}
		spinner = (FrameLayout) refreshLayout.findViewById(R.id.progressBar);

		spinner.setVisibility(View.VISIBLE);
		setupLayout(refreshLayout);
		// Has to follow setupLayout, because it writes to noReg, which setupLayout looks up. It
		// also creates the first gps controller for this adapter.
		calculateDistance(stationAdapter);

		return refreshLayout;
	}

	/**
	 * Registers for FavoriteEvent on the Otto bus. TaskLoadStation starts before any view exists,
	 * and its onPostExecute uses stationAdapter and spinner, so onCreateView must have run by the
	 * time the background read ends.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		refreshTime = SettingsPreferences.getRefreshTime(getContext());
		super.onCreate(savedInstanceState);
		BusProvider.getInstance().register(this);

		TaskLoadStation taskLoadStation = new TaskLoadStation(getActivity());
		taskLoadStation.execute();
		setHasOptionsMenu(true);
	}

	/**
	 * Gets the input search element. If the layout doesn't contain it,
	 * it is looked up on the whole Activity.
	 *
	 *
	 * @param refreshLayout
	 *            principal layout type {@link SwipeRefreshLayout}
	 * @return search element {@link EditText} or null if not found
	 */
	private EditText getInputSearchElement(final SwipeRefreshLayout refreshLayout) {
		EditText inputSearch = (EditText) refreshLayout
				.findViewById(R.id.inputSearch);

		if (inputSearch == null) {
			inputSearch = (EditText) getActivity().findViewById(
					R.id.inputSearch);
		}
		return inputSearch;
	}

	/**
	 * inputSearch is used without a null check, so R.id.inputSearch must exist in the layout or in
	 * the activity.
	 */
	protected void setupLayout(final SwipeRefreshLayout refreshLayout) {
		Log.d(TAG, "setupLayout");
		EditText inputSearch = getInputSearchElement(refreshLayout);
		// The saved query is restored before the text watcher is attached at the end, so this
		// setText does not start a search.
		if (!"".equals(query)) {
			inputSearch.setText(query);
		}

		// The font comes from the assets "fonts/" folder, with the file name held in a string
		// resource.
		String fontPath = "fonts/"
				+ getResources().getString(R.string.font_regular);
		Typeface tf = Typeface.createFromAsset(context.getAssets(), fontPath);
		inputSearch.setTypeface(tf);

		noReg = (TextView) refreshLayout.findViewById(R.id.no_reg);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Pull-to-refresh is enabled only when the first visible row's top is at 0, i.e.
				// the list is scrolled to the top. With no rows there is no child 0, so the
				// gesture stays disabled.
				if (view.getChildAt(0) != null
						&& view.getChildAt(0).getTop() == 0) {
					refreshLayout.setEnabled(true);
				} else {
					refreshLayout.setEnabled(false);
				}
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row position is looked up in adapterStations.
				loadStationMap(position, adapterStations);
			}
		});

		inputSearch.addTextChangedListener(textWatcher());

		// These two tabs choose whether the rows show bike counts or free-slot counts.
		final TextView showBicycles = (TextView) refreshLayout
				.findViewById(R.id.show_bicycles);
		final TextView showSlots = (TextView) refreshLayout
				.findViewById(R.id.show_slots);

		showBicycles.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showStationsByType(ConstantsMain.BIKES, showBicycles, showSlots);
			}
		});
		showSlots.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showStationsByType(ConstantsMain.SLOTS, showBicycles, showSlots);
			}
		});
	}

	/**
	 * Show all stations by type Bicycles or Slots .
	 */
	private void showStationsByType(final int type, final TextView showBicycles, final TextView showSlots) {
		// The type is stored first so that adapters rebuilt later keep it. The current query is
		// then run again over the adapter's own contents so the rows redraw, and finally the
		// chosen tab is highlighted. A type other than BIKES or SLOTS changes the filter but
		// neither background.
		imageFilter = type;
		stationAdapter.setImageFilter(type);

		if (listView != null) {
			if (listView.getAdapter() instanceof AdapterListStation) {

				searchStations(((AdapterListStation) listView
						.getAdapter()).getObjects(), query);

			} else if (listView.getAdapter() instanceof PublicTransportArrayAdapter) {

				searchStations(((PublicTransportArrayAdapter) listView
						.getAdapter()).getTransport(), query);
			}
		}

		if (type == ConstantsMain.BIKES) {
			showBicycles.setBackground(ContextCompat.getDrawable(context,
					R.drawable.route_marker_bottom));
			showSlots.setBackground(ContextCompat.getDrawable(context,
					R.color.tab_stations_background));

		} else if (type == ConstantsMain.SLOTS) {
			showSlots.setBackground(ContextCompat.getDrawable(context,
					R.drawable.route_marker_bottom));
			showBicycles.setBackground(ContextCompat.getDrawable(context,
					R.color.tab_stations_background));

		}
	}

	private TextWatcher textWatcher() {
		Log.d(TAG, "textWatcher");
		// On each change the query is stored and the full unfiltered source for the current flag
		// is filtered, so deleting characters widens the results again. Exceptions are logged and
		// swallowed, which leaves the previous rows showing.
		return new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				try {
					query = s.toString();
					isSearching = !query.equals("");

					if (TRANSPORT.equals(flag)) {
						searchStations(originalTransport,
								query);
					} else {
						searchStations(originalStations, query);
					}

				} catch (Exception ex) {
					Log.e(TAG, "onTextChanged error: " + ex.toString());
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			public void afterTextChanged(Editable s) {
			}

		};
	}

	@Override
	public void onListItemClick(ListView l, final View v, int position, long id) {
		Log.d(TAG, "onListItemClick");
		super.onListItemClick(l, v, position, id);
		// The keyboard is hidden first; then the map opens for the station at this position in the
		// adapter's current objects.
		UtilsMain.hideKeyboard(v, context);
		loadStationMap(position, stationAdapter.getObjects());
	}

	@Override
	public void onRefresh() {
		Log.d(TAG, "onRefresh");
		// The pending periodic tick is removed and a forced update is posted on a new Handler.
		// forceUpdateStations then schedules updateStations again one interval later, so the
		// periodic loop carries on counting from the refresh.
		if (handler != null) {
			handler.removeCallbacks(updateStations);
		}
		handler = new Handler();
		handler.post(forceUpdateStations);
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
		// True on the first resume and after onPause cleared the handler. Posting updateStations
		// right away runs one update check now and then every interval.
		if (handler == null) {
			Log.d(TAG, "if handler");
			handler = new Handler();
			handler.post(updateStations);
			viewIsCreatedForFirstTime = true;

			Log.d(TAG, "end if handler");

		}
	}

	@Override
	public void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
		// Stops the periodic loop. Clearing handler lets onResume start it again and makes
		// onFavoriteChanged ignore events while paused.
		if (handler != null) {
			handler.removeCallbacks(updateStations);
		}
		handler = null;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		// cancel(true) makes the task deliver onCancelled, which clears its running flag, instead
		// of onPostExecute, so a finished request no longer updates the views.
		if (loadAllStationsTask != null) {
			loadAllStationsTask.cancel(true);
		}
		if (loadFilteredStationsTask != null) {
			loadFilteredStationsTask.cancel(true);
		}
		listView.invalidateViews();
		// Balances the bus registration made in onCreate.
		BusProvider.getInstance().unregister(this);
		super.onDestroy();
	}


	/**
	 * Disable swipe.
	 */
	public void disableSwipe() {
		// The scroll listener enables the gesture again whenever the list reaches the top.
		this.refreshLayout.setEnabled(false);
	}

	/**
	 * Reads all stored stations on a background thread. Back on the UI thread it seeds
	 * originalStations and fills the adapter through searchStations with the current query.
	 */
	class TaskLoadStation extends AsyncTask<String, Void, Void> {

		Context context;

		public TaskLoadStation(Context context) {
			this.context = context;
		}

		@Override
		protected Void doInBackground(String... params) {

			Log.d(TAG, "TaskLoadStation: doInBackground");
			// Uses the context passed to the task, not the static field, which may still be null
			// when onCreate starts this task.
			RealmDBStations db = new RealmDBStations(
					context);
			adapterStations = db.getAllStations();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Log.d(TAG, "TaskLoadStation: onPostExecute");
			super.onPostExecute(result);

			// addAll appends, so running this task twice would duplicate every station in the
			// search source. It is only started from onCreate. It runs here, on the UI thread,
			// where the search reads the list.
			originalStations.addAll(adapterStations);

			stationAdapter.notifyDataSetChanged();
			// searchStations clears the adapter and adds back the stations that match the query;
			// an empty query adds them all.
			searchStations(adapterStations, query);

			if (spinner != null) {
				spinner.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Gets a token, refetches the station list when due, always refreshes the status, then reloads
	 * every station from Realm. On the UI thread it recomputes distances and either rebuilds or
	 * filters the list.
	 */
	class LoadAllStationsAsync extends AsyncTask<String, Void, Void> {

		private String token;
		@SuppressWarnings("unused")
		private TokenUtils tokenUtils = new TokenUtils();
		private boolean running = true;

		@Override
		protected Void doInBackground(String... arg0) {
			Log.d(TAG, "LoadAllStationsAsync: doInBackground");
			Log.d(TAG, "***StationFragmentMain(LoadAllStationsAsync) --> check si el usario está logIn --> " + TokenUtils.canUseUserToken(StationFragmentMain.context));
			try {
				// The user's own access token is preferred; otherwise a client credentials token
				// is obtained.
				if (TokenUtils
						.canUseUserToken(StationFragmentMain.context)) {
					this.token = SharedPreferencesUtils
							.getUserAccessToken(StationFragmentMain.context);
				} else {
					this.token = TokenUtils
							.validateClientCredentialsToken(StationFragmentMain.context.getApplicationContext());
				}

				RealmDBStations realmDBStations = new RealmDBStations(
						StationFragmentMain.context);

				// The full station list is requested only when validateTimeStamp is true or the
				// app was updated; the status is requested on every run.
				if (realmDBStations.validateTimeStamp()
						|| appHasBeenUpdated()) {
					Log.d("TEMPORARY", "REQUEST STATIONS");
					requestStations(token);
				}
				requestStatus(token);

				// Read after both requests so the list reflects what they wrote to Realm.
				adapterStations = realmDBStations.getAllStations();

			} catch (Exception exception) {
				Log.e("StationsFragment", "Error " + exception.toString());
			}

			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			this.running = false;
		}

		@Override
		protected void onPostExecute(Void result) {
			Log.d(TAG, "LoadAllStationsAsync: onPostExecute");
			super.onPostExecute(result);

			try {
				// False after cancellation, so the views are left alone.
				if (this.running) {
					// Stores whether any records were loaded. An empty result also sets areRecords
					// to false and constructs a StationController with the context.
					if (adapterStations.size() == 0) {
						SharedPreferencesUtils.saveRecordsLoaded(
								StationFragmentMain.context, false);
						areRecords = false;
						new StationController(StationFragmentMain.context);
					} else {
						SharedPreferencesUtils.saveRecordsLoaded(
								StationFragmentMain.context, true);
					}
					// gps is replaced here, before its distance controller is used just below.
					setUpSortingToAdapter(stationAdapter);// <---- Metodo pt setear el tipo de busqueda a realizar.

					// Method to calculate the distance to each station.
					// ------------------------------------------------------------------------ //
					gps.getDistanceController().updateDistance(gps.getAdapter(), gps.getCurrentLat(), gps.getCurrentLon());
					adapterStations = gps.getDistanceController().getDistancesStation(adapterStations, gps.getCurrentLat(), gps.getCurrentLon());
					// ------------------------------------------------------------------------ //

					if (!isSearching) {
						loadAdapter(adapterStations);
					} else {
						searchStations(adapterStations, query);
					}

					if (spinner != null) {
						spinner.setVisibility(View.GONE);
					}
					refreshLayout.setRefreshing(false);
					if (refreshLayout != null) {
						if (adapterStations != null && adapterStations.size() == 0) {
							noReg.setVisibility(View.VISIBLE);
						}
					}
				}

			} catch (Exception ex) {
				Log.e(TAG, "Error " + ex.toString());
			}
		}

	}

	/**
	 * Like LoadAllStationsAsync, but the Realm query depends on flag: favorites for FAVORITES,
	 * everything for ALL. With TRANSPORT the previous adapterStations is kept.
	 */
	class LoadFilteredStationsAsync extends AsyncTask<String, Void, Void> {

		private TokenUtils tokenUtils = new TokenUtils();
		String token;
		private boolean running = true;
		private final String TAG = LoadFilteredStationsAsync.class.getName();

		@Override
		protected Void doInBackground(String... arg0) {
			Log.d(TAG, "doInBackground");
			try {
				Log.d(TAG, "***StationFragmentMain(LoadFilteredStationsAsync) --> check si el usario está logIn --> " + TokenUtils.canUseUserToken(StationFragmentMain.context));
				if (TokenUtils
						.canUseUserToken(StationFragmentMain.context)) {
					token = SharedPreferencesUtils
							.getUserAccessToken(StationFragmentMain.context);
				} else {
					token = TokenUtils.validateClientCredentialsToken(StationFragmentMain.context.getApplicationContext());
				}

				RealmDBStations realmDBStations = new RealmDBStations(
						StationFragmentMain.context);


				if (realmDBStations.validateTimeStamp()
						|| appHasBeenUpdated()) {
					Log.d("TEMPORARY", "REQUEST STATIONS");
					requestStations(token);
				}

				requestStatus(token);
				if (flag.equals(FAVORITES)) {
					adapterStations = realmDBStations.findFavorites();
				} else if (flag.equals(ALL)) {
					adapterStations = realmDBStations.getAllStations();
				}

				// This runs on the background thread; loadAdapterPubTrans moves the adapter swap
				// onto the UI thread itself.
				if (listView.getAdapter() instanceof PublicTransportArrayAdapter) {
					loadAdapterPubTrans(originalTransport);
				}

			} catch (Exception e) {
				Log.e(TAG, "Error " + e.toString());
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			this.running = false;
		}

		@Override
		protected void onPostExecute(Void result) {
			Log.d(TAG, "onPostExecute");
			super.onPostExecute(result);
			try {
				if (this.running) {


					// Distances are attached only when gps exists, searchType is set and the list
					// is non-empty. originalStations then becomes the same list object as
					// adapterStations, until a non-empty station search reassigns adapterStations.
					if (gps != null && getSearchType() != null && adapterStations.size() != 0) {
						adapterStations = gps.getDistanceController().getDistancesStation(adapterStations, gps.getCurrentLat(), gps.getCurrentLon());
					}
					// The search filters the stations just loaded.
					originalStations = adapterStations;

					// An empty list while no search is active shows the no-records text. An empty
					// search result hides it here, but searchStations then calls
					// calculateDistance, which shows it again because the adapter is empty.
					if (adapterStations != null && adapterStations.size() == 0 && !isSearching) {
						if (refreshLayout != null) {
							noReg.setVisibility(View.VISIBLE);
						}
					} else {
						noReg.setVisibility(View.GONE);
					}
					searchStations(adapterStations,
							query);
				}
			} catch (Exception ex) {
				Log.e(TAG, "Error " + ex.toString());
			}

			Log.d("asda", "LoadFilteredStationsAsync post execute");
			// Runs outside the try, so the spinner is hidden even when loading threw.
			spinner.setVisibility(View.GONE);

		}
	}

	/**
	 * The URL is the API host, then the status path, then the token. getJson and loadStatus catch
	 * their own exceptions, so a failed request or parse does not set error here; a failed request
	 * reaches loadStatus as a null array.
	 */
	public boolean requestStatus(String token) {
		Log.d(TAG,"***StationFragmentMain requestStatus method");
		boolean error = false;
		Log.d(TAG, "requestStatus");
		try {
			ConfigUtil configUtil = new ConfigUtil(context.getApplicationContext());

			JSONArray stationsStatus = getJson(JSON_TYPE_STATIONS_STATUS,
					configUtil.getAPI_HOST()+

							configUtil.getURL_STATUS()
							+ token);

			loadStatus(stationsStatus);

		} catch (Exception e) {
			Log.e("requestStatus", "Unable to request Status: " + e);
			FirebaseUtils.sendDataToCrashlytics(e);
			error = true;
		}
		return error;
	}

	private boolean requestStations(String token) {
		Log.d(TAG,"***StationFragmentMain requestStations method");
		boolean error = false;
		// Start time for the request duration log; it is reset before the Realm write so that
		// write is timed separately.
		long stime = System.currentTimeMillis();

		try {
			RealmDBStations realmDBStations = new RealmDBStations(context);
			ConfigUtil configUtil = new ConfigUtil(context.getApplicationContext());


			JSONArray jsonArray = getJson(JSON_TYPE_STATIONS,
					configUtil.getAPI_HOST()+

							configUtil.getURL_STATIONS()
							+ token);


			Log.d("calls","response of stations call"+jsonArray);

			if("ecobicimalmo".matches("ecobicimalmo")){
				for(int i = 0;i<jsonArray.length();i++){
					jsonArray.getJSONObject(i).put("name", jsonArray.getJSONObject(i).get("id")+" "+jsonArray.getJSONObject(i).get("name"));
				}
			}
			else if("ecobicimalmo".matches("ecobicizaragoza")){
				for(int i = 0;i<jsonArray.length();i++){
					jsonArray.getJSONObject(i).put("name", jsonArray.getJSONObject(i).get("id")+" - "+jsonArray.getJSONObject(i).get("name"));
				}
			}


			Log.d(TAG,
					"Execution time requestStations: "
							+ (System.currentTimeMillis() - stime) + " ms");
			stime = System.currentTimeMillis();
			// An empty store is filled from the JSON text; otherwise the existing records are
			// updated from the array. If getJson returned null, using jsonArray throws, and the
			// catch returns true without writing anything.
			if (realmDBStations.getAllStations().isEmpty()) {
				realmDBStations.createStationsFromJson(jsonArray.toString());
				Log.d(TAG, "requestStations: Create Stations");
			} else {
				realmDBStations.updateStationsFromJson(jsonArray);
				Log.d(TAG, "requestStations: Update Stations");
			}

			Log.d(TAG,
					"Execution time saveStations: "
							+ (System.currentTimeMillis() - stime) + " ms");

		} catch (Exception e) {
			// The anonymous Object's enclosing method supplies "requestStations" as the method
			// name for the log.
			ExceptionHandler.printExceptionStackTrace("TaskLoadStationsAndStatus",
					new Object() {
					}.getClass().getEnclosingMethod().getName(), e);
			error = true;
		}
		return error;
	}

	/**
	 * Static, so it uses the static context. The local "statusRefreshed" broadcast is sent only
	 * after updateJSONStatus returns, because both are inside the try; a failure is logged and
	 * sends nothing.
	 */
	private static void loadStatus(JSONArray jsonArray) {
		long stime = SystemClock.uptimeMillis();

		try {
			RealmDBStations realmDBStations = new RealmDBStations(context);
			realmDBStations.updateJSONStatus(jsonArray);
			sendStatusRefreshedMessage();
			Log.d("requestStatus", "LoadedStatus");
		} catch (Exception e) {
			Log.e("loadStatus", "Unable to request Stations's Status: " + e);
		}
		long etime = SystemClock.uptimeMillis();
		Log.d(TAG, "Excution time: " + (etime - stime) + " ms");
	}



	/**
	 * The whole response body is parsed as one JSONObject and the array under key is returned. Any
	 * failure, such as a network error, invalid JSON or a missing key, is logged and yields null.
	 */
	private static JSONArray getJson(String key, String url) {
		JSONArray jsonArray = null;
		HTTPDataHandler httpDataHandler = new HTTPDataHandler();

		try {

			JSONObject jsonObject = new JSONObject(
					httpDataHandler.getHTTPData(url));
			// The URL carries the access token, so only the requested key is logged
			Log.d("URL", "-> request for " + key);
			Log.d("URL response", "-> " + jsonObject);
			jsonArray = jsonObject.getJSONArray(key);
		} catch (Exception e) {
			Log.e(TAG, "Unable to request : " + e.getMessage());
		}
		return jsonArray;
	}

	private static void sendStatusRefreshedMessage() {
		Log.d("sender", "Broadcasting message: statusRefreshed");
		// Receivers registered with LocalBroadcastManager for the "statusRefreshed" action get
		// this intent, with a text under "message".
		Intent intent = new Intent("statusRefreshed");
		intent.putExtra("message", "Status refreshed!");
		LocalBroadcastManager.getInstance(StationFragmentMain.context).sendBroadcast(
				intent);

	}



	// ------------------------------------------------------------------------ //
	/**
	 * Update Station.
	 */
	private Runnable updateStations = new Runnable() {
		@Override
		public void run() {
			// The Realm timestamp check runs on a new thread. When the list is due, the task
			// starts and the current time is saved right away, so ticks within the next interval
			// skip the request.
			Thread thread = new Thread() {
				@Override
				public void run() {
					Log.d(TAG, "Thread: updateStations from StationList");
					super.run();
					RealmDBStations realmDBStations = new RealmDBStations(StationFragmentMain.context);
					loadFilteredStationsTask = new LoadFilteredStationsAsync();

					if (realmDBStations.validateTimeStampOfStationsList(StationFragmentMain.context))
					{
						loadFilteredStationsTask.execute();

						long currentTimeOfStationsListUpdate = Calendar.getInstance().getTimeInMillis();

						realmDBStations.writeStationRefreshBikesAndSlotsOnlyTimeOnSharedPreferences(currentTimeOfStationsListUpdate);
					}
					else
					{
						// This code runs on the worker thread, so the visibility change is posted
						// back to the spinner's UI thread.
						spinner.post(new Runnable() {
							@Override public void run() {
								spinner.setVisibility(View.GONE);
							}
						});
					}
				}
			};
			thread.start();

			// Each run schedules the next one, which forms the loop. The interval is read again
			// each time, so a changed setting applies from the next tick.
			handler.postDelayed(this, SettingsPreferences.getRefreshTime(context));
			Log.d(TAG, "WS Update adapterStations");
		}
	};

	/**
	 * Force the Update Station.
	 */
	private Runnable forceUpdateStations = new Runnable() {
		@Override
		public void run() {
			Log.d("---MAPS", " Force Update Stations");
			// Starts the task without checking the timestamp, then records the current time so the
			// periodic check treats the list as fresh.
			Thread thread = new Thread() {
				@Override
				public void run() {
					Log.d(TAG, "Thread: updateStations from StationList");
					super.run();
					loadFilteredStationsTask = new LoadFilteredStationsAsync();
					loadFilteredStationsTask.execute();

					RealmDBStations realmDBStations = new RealmDBStations(StationFragmentMain.context);
					long currentTimeOfStationsListUpdate = Calendar.getInstance().getTimeInMillis();
					realmDBStations.writeStationRefreshBikesAndSlotsOnlyTimeOnSharedPreferences(currentTimeOfStationsListUpdate);
				}
			};
			thread.start();

			// Restarts the periodic countdown from now. With a 60000 ms interval and a pull at 25
			// s, the next tick comes at 85 s rather than 60 s.
			handler.removeCallbacks(updateStations);
			handler.postDelayed(updateStations, SettingsPreferences.getRefreshTime(context));
		}
	};

	/**
	 * Update adapterStations.
	 */
	private Runnable refreshFragment = new Runnable() {
		@Override
		public void run() {
			// Replaces adapterStations with the favorites from Realm; the adapter itself is not
			// touched here.
			Log.d(TAG, "refreshFragment");
			loadStationFavorite();
		}
	};
	// ------------------------------------------------------------------------ //

	public void loadStationMap(int position, List<StationRealm> listaAdapterStations) {
		Log.d(TAG, "loadStationMap");
		// Latitude, longitude and name of the chosen station are saved first for the map to center
		// on. Then FlavorMapFragment replaces the container on the back stack, so Back returns
		// here. Any exception, such as a position out of range, is logged with no navigation, and
		// preferences written before it stay written.
		try {

			// Save the selected station so the map can center on it.
			SharedPreferencesUtils
					.saveStationLat(
							context,
							String.valueOf(listaAdapterStations.get(position).getLocation().getLat()));

			SharedPreferencesUtils
					.saveStationLon(
							context,
							String.valueOf(listaAdapterStations.get(position).getLocation().getLon()));

			SharedPreferencesUtils
					.saveStationCenterName(
							context,
							listaAdapterStations.get(position).getName());

			Fragment mapFragment = new FlavorMapFragment();
			FragmentManager fm = getActivity()
					.getSupportFragmentManager();

			Bundle bundle = new Bundle();
			bundle.putString("nameMarker", listaAdapterStations
					.get(position).getName());
			bundle.putString("typeLoad", "fromMenu");
			bundle.putString(TAG, TAG);

			mapFragment.setArguments(bundle);
			FragmentTransaction ft = fm.beginTransaction();

			ft.replace(R.id.container, mapFragment);
			ft.addToBackStack(null);
			ft.commit();

			getActivity().setTitle(
					getResources().getString(R.string.stationsMap));

		} catch (Exception e) {
			Log.e(TAG, "Unable to load Map: " + e);
		}
	}

	/**
	 * Load list with stations
	 *
	 * @param listStations
	 *            stations to show
	 */
	public void loadAdapter(
			final ArrayList<StationRealm> listStations) {
		// Runs on the UI thread, so background code may call it. The list is copied so the new
		// adapter does not share the caller's list. The new adapter becomes stationAdapter, which
		// later searches fill.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "loadAdapter");
				ArrayList<StationRealm> newArray = new ArrayList<StationRealm>(
						listStations);

				stationAdapter = new AdapterListStation(context,
						R.layout.station_row, newArray, imageFilter);

				listView.setAdapter(stationAdapter);
				setListAdapter(stationAdapter);
				stationAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * load adapter with public transport
	 *
	 * @param pubTransports
	 *            arraylist of transports
	 */
	public void loadAdapterPubTrans(
			final ArrayList<PublicTransportRealm> pubTransports) {
		// Same as loadAdapter, but for public transport. publicTransportArrayAdapter is replaced,
		// and searchStations uses this field for non-empty queries.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Log.d(TAG, "loadAdapterPubTrans");
				ArrayList<PublicTransportRealm> newArray = new ArrayList<PublicTransportRealm>(
						pubTransports);

				publicTransportArrayAdapter = new PublicTransportArrayAdapter(
						getActivity(), R.layout.pub_transport_row, newArray);

				listView.setAdapter(publicTransportArrayAdapter);
				setListAdapter(publicTransportArrayAdapter);
				publicTransportArrayAdapter.notifyDataSetChanged();

			}
		});
	}

	/**
	 * Fills the current adapter with the given stations or public transports
	 * whose name contains the search text.
	 *
	 * @param newStations
	 *            stations or public transports to filter
	 * @param string
	 *            search text, empty to show all
	 */
	public void searchStations(ArrayList<?> newStations, String string) {
		// The first element decides the type, so an empty list always takes the station branch.
		// Matching compares upper-cased strings with contains: the query "ce" matches "Central",
		// since "CENTRAL" contains "CE".
		Log.d(TAG, "searchStations");
		// Copying first keeps every element for the loops even when newStations is the same list
		// the adapter's clear() empties.
		ArrayList<?> backupStations = new ArrayList(newStations);

		if (!string.equals("")) {
			if (newStations.size() > 0
					&& newStations.get(0) instanceof PublicTransportRealm) {
				publicTransportArrayAdapter.clear();
				for (PublicTransportRealm pubTran : (ArrayList<PublicTransportRealm>) backupStations) {

					String pubTranName = pubTran.getName();
					String query = string.toUpperCase();
					pubTranName = pubTranName.toUpperCase();

					if (pubTranName.contains(query)) {
						publicTransportArrayAdapter.add(pubTran);
					}
				}

				publicTransportArrayAdapter.notifyDataSetChanged();
			} else {
				stationAdapter.clear();

				for (StationRealm station :  (ArrayList<StationRealm>) backupStations) {

					String stationName = station.getName();
					String query = string.toUpperCase();
					stationName = stationName.toUpperCase();

					if (stationName.contains(query)) {
						stationAdapter.add(station);
					}

				}

				// Row clicks index adapterStations, so it is set to the filtered rows.
				this.adapterStations = stationAdapter.getObjects();
				stationAdapter.notifyDataSetChanged();
			}
		} else {
			if (newStations.size() > 0
					&& newStations.get(0) instanceof PublicTransportRealm) {
				// With an empty query the transport adapter comes from the ListView rather than
				// the field, so the ListView must hold a PublicTransportArrayAdapter here.
				PublicTransportArrayAdapter publicAdapter = (PublicTransportArrayAdapter) listView
						.getAdapter();
				publicAdapter.clear();
				for (PublicTransportRealm pubTran : (ArrayList<PublicTransportRealm>) backupStations) {
					publicAdapter.add(pubTran);
				}
				publicAdapter.notifyDataSetChanged();
			} else {
				stationAdapter.clear();
				for (StationRealm station : (ArrayList<StationRealm>)  backupStations) {
					stationAdapter.add(station);
				}
				stationAdapter.notifyDataSetChanged();
			}
		}

		// Updates the records flag, gps and the no-records text for whatever adapter the ListView
		// now holds.
		calculateDistance(listView.getAdapter());

	}

	public String getFlag() {
		return flag;
	}

	/**
	 * Only stores the value. The shown list changes on the next LoadFilteredStationsAsync run, and
	 * the text watcher uses it on the next keystroke.
	 */
	public void setFlag(String flag) {
		this.flag = flag;
	}

	private void loadStationFavorite() {
		Log.d(TAG, "loadStationFavorite");

		// Reads Realm on the calling thread, which is the handler's UI thread when called from
		// refreshFragment.
		RealmDBStations realmDBStations = new RealmDBStations(context);
		adapterStations = realmDBStations.findFavorites();
	}

	/**
	 * Computes no distances itself. It saves whether adapterStations has records, rebuilds gps for
	 * the given adapter, and stops the refresh indicator. It then shows noReg when that adapter is
	 * empty and picks the message by flag. Other adapter types leave the visibility as it was.
	 */
	protected void calculateDistance(final Object adapterList) {
		Log.d(TAG, "calculateDistance");

		if (adapterStations.size() == 0) {
			SharedPreferencesUtils.saveRecordsLoaded(
					StationFragmentMain.context, false);
			areRecords = false;
		} else {
			SharedPreferencesUtils.saveRecordsLoaded(
					StationFragmentMain.context, true);
		}

		setUpSortingToAdapter(adapterList);

		refreshLayout.setRefreshing(false);
		if (refreshLayout != null) {
			if (adapterList instanceof AdapterListStation) {
				if (((AdapterListStation) adapterList).getObjects().size() == 0) {
					noReg.setVisibility(View.VISIBLE);
				} else {
					noReg.setVisibility(View.INVISIBLE);
				}
			} else if (adapterList instanceof PublicTransportArrayAdapter) {
				if (((PublicTransportArrayAdapter) adapterList).getTransport()
						.size() == 0) {
					noReg.setVisibility(View.VISIBLE);
				} else {
					noReg.setVisibility(View.INVISIBLE);
				}
			}

			if (flag.equals(ALL)) {
				noReg.setText(R.string.no_reg_stations);
			} else if (flag.equals(FAVORITES)) {
				noReg.setText(R.string.no_reg_fav_station);
			} else if (flag.equals(TRANSPORT)) {
				noReg.setText(R.string.no_reg_transport);
			}
		}
	}

	/**
	 * Metodo para setear el tipo de busqueda.
	 */
	private void setUpSortingToAdapter(Object adapterList) {
		// A new StationsGPSController bound to this adapter is built on every call; an
		// unrecognized searchType keeps the previous gps, which may still be null.
		if (getSearchType() != null) {
			if (getSearchType().equals("DISTANCE")) {//Por distancia
				gps = new StationsGPSController(getActivity(), adapterList, "DISTANCE");
			} else if (getSearchType().equals("STATION")) {//alfabetico estaciones
				gps = new StationsGPSController(getActivity(), adapterList, "STATION");
			} else if (getSearchType().equals("STATE")) {//Estado, slot o bicicleta
				gps = new StationsGPSController(getActivity(), adapterList, "STATE");
			}
		} else {
			gps = new StationsGPSController(getActivity(), adapterList);
		}
	}

	@Subscribe
	public void onFavoriteChanged(FavoriteEvent event) {
		// The handler is cleared while the fragment is paused
		if (handler != null) {
			// Posting with zero delay defers the favorites reload to the handler's next pass
			// instead of running it inside the bus dispatch.
			handler.postDelayed(refreshFragment, 0);
		}
	}

	public String getSearchType() {
		return searchType;
	}

	/**
	 * Takes effect on the next setUpSortingToAdapter call.
	 */
	public void setSearchType(String searchType) {
		this.searchType = searchType;
	}

	private boolean appHasBeenUpdated() {
		// A true value from preferences forces the full station list to be refetched even when the
		// timestamp check does not.
		return SharedPreferencesUtils.getHasApplicationBeenUpdated(context);
	}

}
