/*
 * Refreshes the locally stored bike stations and their live status in the background.
 * doInBackground picks one access token, the stored user token when TokenUtils.canUseUserToken
 * allows it and otherwise one from TokenUtils.validateClientCredentialsToken, then runs
 * requestStations and requestStatus in that order with it. Station data is fetched only when
 * realmDBStations.validateTimeStamp() is true or the app-updated flag is set, and is then created
 * or merged in RealmDBStations. Status is fetched on every run, stored, and announced with a local
 * broadcast. Both fetches go through getJson, which returns null instead of throwing, and
 * onPostExecute hides the optional spinner view.
 */
package com.jaltatia.ecobici.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jaltatia.ecobici.realmdb.RealmDBStations;
import com.jaltatia.ecobici.util.ConfigUtil;
import com.jaltatia.ecobici.util.ExceptionHandler;
import com.jaltatia.ecobici.util.FirebaseUtils;
import com.jaltatia.ecobici.util.HTTPDataHandler;
import com.jaltatia.ecobici.util.SharedPreferencesUtils;
import com.jaltatia.ecobici.util.SpinnerCallbacks;
import com.jaltatia.ecobici.util.TokenUtils;
import com.jaltatia.ecobici.BuildConfig;

import java.lang.ref.WeakReference;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskLoadStationsAndStatus extends AsyncTask<String, Void, Void> {


    private static final String TAG = TaskLoadStationsAndStatus.class.getName();
    private TokenUtils tokenUtils = new TokenUtils();
    /**
     * Static, so every instance shares it and each constructor replaces it; the static helpers
     * loadStatus and sendStatusRefreshedMessage can reach a context only through it.
     */
    private static WeakReference<Context> contextRef;
    private static final String JSON_TYPE_STATIONS = "stations";
    /**
     * Chosen once per run in doInBackground and passed to both requests, where it becomes the last
     * part of each URL.
     */
    private String token;

    private static final String JSON_TYPE_STATIONS_STATUS = "stationsStatus";


    /**
     * Null when the context-only constructor is used; onPostExecute checks for that before
     * touching the view.
     */
    private WeakReference<View> spinnerRefreshInfoRef;

    /**
     * Optional; when set, showSpinner is called before a station fetch and at the start of every
     * status fetch.
     */
    private SpinnerCallbacks spinnerCallbacks;

    public TaskLoadStationsAndStatus(Context context, View spinnerRefreshInfo) {

        contextRef = new WeakReference<>(context);
        this.spinnerRefreshInfoRef = new WeakReference<>(spinnerRefreshInfo);

    }


    public TaskLoadStationsAndStatus(Context context) {

        contextRef = new WeakReference<>(context);
        this.spinnerRefreshInfoRef = null;

    }

    public void setSpinnerCallbacks(SpinnerCallbacks spinnerCallbacks){
        this.spinnerCallbacks = spinnerCallbacks;
    }

    @Override
    protected Void doInBackground(String... strings) {

        try {

            Log.d(TAG, "***TaskLoadStationAndStatus check if the user is logged -->" + TokenUtils.canUseUserToken(contextRef.get().getApplicationContext()));
            // A usable user token wins; otherwise the client-credentials token comes from
            // TokenUtils.validateClientCredentialsToken.
            if (TokenUtils.canUseUserToken(contextRef.get().getApplicationContext())) {

                token = SharedPreferencesUtils.getUserAccessToken(contextRef.get().getApplicationContext());

                Log.d(TAG, "***TaskLoadStationAndStatus utiliza token de user token");

            } else {

                token = TokenUtils.validateClientCredentialsToken(contextRef.get().getApplicationContext());

                Log.d(TAG, "***TaskLoadStationAndStatus utiliza token de clientCredentials token");
            }

            Log.d(TAG, "***TaskLoadStationAndStatus request stations");

            // Stations are requested before status with the same token; the error flags both
            // methods return are not read here.
            requestStations(token);

            Log.d(TAG, "***TaskLoadStationAndStatus request status");

            requestStatus(token);



        } catch (Exception e) {
            Log.e("onCreate", "Error validating token");

        }

        return null;
    }


    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // Only a view that is still referenced and currently visible is hidden; the spinner
        // callbacks are not told to hide anything.
        if (null != spinnerRefreshInfoRef && null!=spinnerRefreshInfoRef.get() && spinnerRefreshInfoRef.get().getVisibility() == View.VISIBLE)
            spinnerRefreshInfoRef.get().setVisibility(View.GONE);

    }

    /////////////////////////// get stations and status requests ///////////////////////////

    private boolean requestStations(String token) {

        Log.d(TAG, "***TaskLoadStationAndStatus requestStations");

        boolean stationExceptionError = false;
        // start meassuring time
        long startMillis = System.currentTimeMillis();


        try {
            RealmDBStations realmDBStations = new RealmDBStations(contextRef.get());

            // The || short-circuits: appHasBeenUpdated, which wipes stored stations and tokens,
            // runs only when validateTimeStamp() returns false.
            if (realmDBStations.validateTimeStamp() || appHasBeenUpdated()){

                if (null!=spinnerCallbacks)
                    spinnerCallbacks.showSpinner();

                JSONArray jsonStation = null;
                ConfigUtil configUtil = new ConfigUtil(contextRef.get().getApplicationContext());
                StringBuilder tempStationsStringBuilder = new StringBuilder(configUtil.getAPI_HOST());

                // The URL is API host + stations path + token. getJson returns null on any fetch
                // or parse failure; the loop below then throws, and the catch returns true without
                // saving the refresh timestamp.
                jsonStation = getJson(JSON_TYPE_STATIONS, tempStationsStringBuilder.append(configUtil.getURL_STATIONS()).append(token).toString());



                Log.d("---MAPS", "calls: llamada jsonStation: " + jsonStation);



                // The first branch is taken, and it prefixes each station name with its id and a
                // space, so id 12 with name "Central" becomes "12 Central"; the second branch
                // would join them with " - ".
                if ("ecobicimalmo".matches("ecobicimalmo")) {
                    for (int i = 0; i < jsonStation.length(); i++) {
                        jsonStation.getJSONObject(i).put("name", jsonStation.getJSONObject(i).get("id") + " " + jsonStation.getJSONObject(i).get("name"));
                    }
                } else if ("ecobicimalmo".matches("ecobicizaragoza")) {
                    for (int i = 0; i < jsonStation.length(); i++) {
                        jsonStation.getJSONObject(i).put("name", jsonStation.getJSONObject(i).get("id") + " - " + jsonStation.getJSONObject(i).get("name"));
                    }
                    Log.d(TAG, "calls: llamada jsonStation: " + jsonStation.toString());
                }

                // print how much time it took requesting the stations
                Log.d(TAG, "Execution time requestStations: " + (System.currentTimeMillis() - startMillis) + " ms");

                // start meassuring time
                long saveStartMillis = System.currentTimeMillis();


                // An empty store is created from the JSON text; otherwise the array is merged into
                // the stations already stored.
                if (realmDBStations.getAllStations().isEmpty()) {
                    realmDBStations.createStationsFromJson(jsonStation.toString());
                    Log.d(TAG, "requestStations: Create Stations");
                    Log.d("TEMPORARY","request stations method CREATE STATIONS save this stations --> " + jsonStation.toString());
                    Log.d("TEMPORARY"," request stations method CREATE STATIONS saved stations--> " + realmDBStations.getAllStations());
                } else {
                    realmDBStations.updateStationsFromJson(jsonStation);
                    Log.d(TAG, "requestStations: Update Stations");
                    Log.d("TEMPORARY","request stations method UPDATE STATIONS save this stations --> " + jsonStation.toString());
                    Log.d("TEMPORARY","request stations method UPDATE STATIONS saved stations --> " + realmDBStations.getAllStations());
                }

                // print how much time it took saving the stations
                Log.d(TAG, "Execution time saveStations: " + (System.currentTimeMillis() - saveStartMillis) + " ms");

                // Saved only once the stations are stored, so a failed or unreadable fetch is
                // tried again on the next run.
                SharedPreferencesUtils.saveStationRefreshTimestamp(contextRef.get(), Calendar.getInstance().getTimeInMillis());
            }

        } catch (Exception ex) {

            Log.d(TAG, "---MAPS requestStationsCatch ex -->" + ex.getMessage());

            stationExceptionError = true;
            // The anonymous class exists only so getEnclosingMethod() can supply this method's
            // name for the log.
            ExceptionHandler.printExceptionStackTrace("TaskLoadStationsAndStatus", new Object() {
            }
                    .getClass().getEnclosingMethod().getName(),ex);
        }

        return stationExceptionError;
    }

    /**
     * Only acts when the updated flag is set. It deletes the stored stations, logs the user out,
     * clears every token and refresh time, zeroes the station timestamp and stores the current version
     * code. The token already chosen in doInBackground is still used for this run.
     */
    private boolean appHasBeenUpdated() {
         if (SharedPreferencesUtils.getHasApplicationBeenUpdated(contextRef.get())){
             Log.d("---MAPS ", "appHasBeeUpdated: true");
             RealmDBStations realmDBStations = new RealmDBStations(contextRef.get());

             realmDBStations.deleteAllStations();

             SharedPreferencesUtils.saveIsUserLogged(contextRef.get(), false);
             SharedPreferencesUtils.saveUserAccessToken(contextRef.get(), "");
             SharedPreferencesUtils.saveUserRefreshToken(contextRef.get(), "");
             SharedPreferencesUtils.saveUserRefreshTime(contextRef.get(), 0);
             SharedPreferencesUtils.saveUserTimeExpiresIn(contextRef.get(), 0);
             SharedPreferencesUtils.saveClientCredentialsRefreshTime(contextRef.get(), 0);

             SharedPreferencesUtils.saveClientCredentialsExpiresIn(contextRef.get(), 0);
             SharedPreferencesUtils.saveClientCredentialsAccessToken(contextRef.get(), "");
             SharedPreferencesUtils.saveStationRefreshTimestamp(contextRef.get(), 0);
             SharedPreferencesUtils.saveStoredVersionCode(contextRef.get(), BuildConfig.VERSION_CODE);

             return true;
         }else{
             Log.d("---MAPS ", "appHasBeeUpdated: false");

             return false;
         }
    }

    /**
     * Runs on every call, unlike the station fetch. Returns true only when an exception reaches
     * this catch; getJson and loadStatus catch their own, so a failed fetch or store does not set
     * the flag.
     */
    public boolean requestStatus(String token) {

        // Shown before any network work starts.
        if (null!=spinnerCallbacks)
            spinnerCallbacks.showSpinner();

        // start meassuring time
        long startMillis = System.currentTimeMillis();

        Log.d("---MAPS", "requestStatus");
        boolean statusExceptionError = false;

        try {


            JSONArray jsonStatus = null;
            ConfigUtil configUtil = new ConfigUtil(contextRef.get().getApplicationContext());
            StringBuilder tempStationsStatusStringBuilder = new StringBuilder(configUtil.getAPI_HOST());
            // Same URL scheme as the stations request: API host + status path + token; the array
            // is read under the "stationsStatus" key.
            jsonStatus = getJson(JSON_TYPE_STATIONS_STATUS, tempStationsStatusStringBuilder.append(configUtil.getURL_STATUS()).append(token).toString());
            Log.d("calls", " Status JSON --> " + jsonStatus);
            Log.d("---MAPS", "calls Status JSON --> " + jsonStatus);

            // print how much time it took to get the stations status
            Log.d(TAG, "Execution time requestStatus: " + (System.currentTimeMillis() - startMillis) + " ms");

            loadStatus(jsonStatus);
        } catch (Exception ex) {
            Log.e("requestStatus", "Unable to request Status: " + ex);
            statusExceptionError = true;
        }

        return statusExceptionError;
    }

    ////////////////////////// load Status and getJson methods /////////////////////////////////

    private static void loadStatus(JSONArray jsonStatus) {

        // start meassuring time
        long startLoadStatus = System.currentTimeMillis();

        try {
            // Status is written, then the refresh time, then the broadcast; an exception at any
            // step skips the later ones, so listeners hear only after both writes succeed.
            RealmDBStations realmDBStations = new RealmDBStations(contextRef.get());
            realmDBStations.updateJSONStatus(jsonStatus);
            realmDBStations.writeStationRefreshBikesAndSlotsOnlyTimeOnSharedPreferences(Calendar.getInstance().getTimeInMillis());

            sendStatusRefreshedMessage();

        } catch (Exception ex) {
            ExceptionHandler.printExceptionStackTrace("TaskLoadStationsAndStatus", new Object() {
            }
                    .getClass().getEnclosingMethod().getName(),ex);
        }

        // print how much time it took saving the status
        Log.d(TAG, "Execution time saveStatus: " + (System.currentTimeMillis() - startLoadStatus) + " ms");
    }

    /**
     * Sends a local broadcast with action "statusRefreshed" and a "message" extra; only receivers
     * registered for that action with LocalBroadcastManager in this app receive it.
     */
    private static void sendStatusRefreshedMessage() {
        Log.d("sender", "Broadcasting message: statusRefreshed");
        Log.d(TAG, "sendStatusRefreshedMessage");
        Intent intent = new Intent("statusRefreshed");
        // You can also include some extra data.
        intent.putExtra("message", "Status refreshed!");
        LocalBroadcastManager.getInstance(contextRef.get()).sendBroadcast(intent);
    }

    /**
     * Fetches the URL, parses the body as a JSON object and returns the array under the key named
     * by type, e.g. "stations" or "stationsStatus". Returns null on any failure (network error,
     * non-JSON body, missing key) after reporting it to Crashlytics and ExceptionHandler.
     */
    private static JSONArray getJson(String type, String url) {
        JSONArray json = null;
        HTTPDataHandler httpDataHandler = new HTTPDataHandler();
        String stringData;
        try {
            // the url carries the access token, so only the requested type is logged
            Log.d("URL", "-> " + type);
            stringData = httpDataHandler.getHTTPData(url);
            JSONObject jObj = new JSONObject(stringData);
            Log.d("URL response", "-> " + jObj);
            json = jObj.getJSONArray(type);
        } catch (Exception e) {
            Log.d("---MAPS"," calls: exception in getJSON of stations -> " + e.toString());
            FirebaseUtils.sendDataToCrashlytics(e);
            ExceptionHandler.printExceptionStackTrace("TaskLoadStationsAndStatus", new Object() {
            }
                    .getClass().getEnclosingMethod().getName(),e);
        }
        return json;
    }
}
