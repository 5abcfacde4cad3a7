package com.jaltatia.ecobici.realmdb;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.jaltatia.ecobici.events.FavoriteEvent;
import com.jaltatia.ecobici.modelrealm.LocationRealm;
import com.jaltatia.ecobici.modelrealm.StationRealm;
import com.jaltatia.ecobici.util.BusProvider;
import com.jaltatia.ecobici.util.Constants;
import com.jaltatia.ecobici.util.ConstantsMain;
import com.jaltatia.ecobici.util.SettingsPreferences;
import com.jaltatia.ecobici.util.SharedPreferencesUtils;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.exceptions.RealmMigrationNeededException;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes StationRealm rows: the stations list and status from the backend, and the
 * user's favourites. Every method opens the instance itself if the constructor left it null.
 */
public class RealmDBStations {
    Realm realm = null;
    private static final String TAG = "RealmDBStations";
    Context context;

    /**
     * A needed migration deletes the default Realm file, and every stored station with it. realm
     * then stays null until a later method opens it.
     */
    public RealmDBStations(Context ctx) {
        try {
            context = ctx;
            Realm.init(ctx);
            realm = Realm.getDefaultInstance();
        } catch (RealmMigrationNeededException e) {
            Log.i(TAG, "migration needed");
            try {
                Realm.deleteRealm(new RealmConfiguration.Builder().build());
            } catch (Exception ex) {
                Log.i(TAG, "migration incomplete");
            }
            Log.i(TAG, "migration complete");
        }
    }

    /**
     * Unmanaged copies of every station, ordered by id as stored (a String, so "10" comes before
     * "2"). Empty on failure.
     */
    public ArrayList<StationRealm> getAllStations() {
        ArrayList<StationRealm> listStations = new ArrayList<>();
        try {
            if (realm == null) {
                Realm.init(context);
                realm = Realm.getDefaultInstance();
            }

            RealmResults<StationRealm> result = realm.where(StationRealm.class).findAll().sort("id");
            for (StationRealm station : result) {
                listStations.add(copyStation(station));
            }
        } catch (Exception ex) {
            Log.e(TAG, "getAllStations: " + ex.getMessage());
        }
        return listStations;
    }

    /**
     * Unmanaged copies of the stations with favorite == 1, ordered like getAllStations.
     */
    public ArrayList<StationRealm> findFavorites() {
        ArrayList<StationRealm> listStations = new ArrayList<>();
        try {
            if (realm == null) {
                Realm.init(context);
                realm = Realm.getDefaultInstance();
            }

            RealmResults<StationRealm> result = realm.where(StationRealm.class).equalTo("favorite", 1).findAll().sort("id");
            for (StationRealm station : result) {
                listStations.add(copyStation(station));
            }
        } catch (Exception ex) {
            Log.e(TAG, "findFavorites: " + ex.getMessage());
        }
        return listStations;
    }

    /**
     * Sets favorite on the stored station with the same id and on the object passed, then posts a
     * FavoriteEvent. An unknown id cancels the transaction and nothing is posted.
     */
    public void updateFavorite(StationRealm station, int favorite) {
        try {
            if (realm == null) {
                Realm.init(context);
                realm = Realm.getDefaultInstance();
            }

            realm.beginTransaction();

            StationRealm stored = realm.where(StationRealm.class).equalTo("id", station.getId()).findFirst();
            stored.setFavorite(favorite);

            realm.commitTransaction();

            station.setFavorite(favorite);
            BusProvider.getInstance().post(new FavoriteEvent());
        } catch (Exception ex) {
            if (realm != null && realm.isInTransaction()) realm.cancelTransaction();
            Log.e(TAG, "updateFavorite: " + ex.getMessage());
        }
    }

    /**
     * Stores one station per object of the JSON array text, with no bikes, no slots, status "" and
     * not favourite until the status arrives. Any failure rolls back the whole batch.
     */
    public void createStationsFromJson(String json) {
        try {
            if (realm == null) {
                Realm.init(context);
                realm = Realm.getDefaultInstance();
            }

            JSONArray jsonStations = new JSONArray(json);

            realm.beginTransaction();

            for (int x = 0; x < jsonStations.length(); x++) {
                JSONObject jsonObject = jsonStations.getJSONObject(x);
                StationRealm station = new StationRealm();
                station.setId(jsonObject.getString("id"));
                setStationData(station, jsonObject);
                station.setBikes(0);
                station.setSlots(0);
                station.setStatus("");
                station.setFavorite(0);

                realm.copyToRealm(station);
            }

            realm.commitTransaction();
        } catch (Exception ex) {
            if (realm != null && realm.isInTransaction()) realm.cancelTransaction();
            Log.e(TAG, "createStationsFromJson: " + ex.getMessage());
        }
    }

    /**
     * Updates name, address, type and location of the stored stations by id and adds the new ones.
     * Bikes, slots, status and favourites are kept; stations missing from the array stay stored.
     */
    public void updateStationsFromJson(JSONArray jsonStations) {
        try {
            if (realm == null) {
                Realm.init(context);
                realm = Realm.getDefaultInstance();
            }

            realm.beginTransaction();

            for (int x = 0; x < jsonStations.length(); x++) {
                JSONObject jsonObject = jsonStations.getJSONObject(x);
                String id = jsonObject.getString("id");
                StationRealm station = realm.where(StationRealm.class).equalTo("id", id).findFirst();

                if (station != null) {
                    setStationData(station, jsonObject);
                } else {
                    station = new StationRealm();
                    station.setId(id);
                    setStationData(station, jsonObject);
                    station.setStatus("");
                    realm.copyToRealm(station);
                }
            }

            realm.commitTransaction();
        } catch (Exception ex) {
            if (realm != null && realm.isInTransaction()) realm.cancelTransaction();
            Log.e(TAG, "updateStationsFromJson: " + ex.getMessage());
        }
    }

    /**
     * Sets bikes, slots and status of the stored stations by id; ids not stored are skipped. A
     * null array or a bad entry cancels the whole update and the exception is thrown on, so the
     * callers do not announce a refreshed status.
     */
    public void updateJSONStatus(JSONArray jsonStatus) throws JSONException {
        try {
            if (realm == null) {
                Realm.init(context);
                realm = Realm.getDefaultInstance();
            }

            realm.beginTransaction();

            for (int x = 0; x < jsonStatus.length(); x++) {
                JSONObject jsonObject = jsonStatus.getJSONObject(x);
                StationRealm station = realm.where(StationRealm.class).equalTo("id", jsonObject.getString("id")).findFirst();

                if (station != null) {
                    station.setBikes(jsonObject.getInt("bikes"));
                    station.setSlots(jsonObject.getInt("slots"));
                    station.setStatus(jsonObject.getString("status"));
                }
            }

            realm.commitTransaction();
        } catch (Exception ex) {
            if (realm != null && realm.isInTransaction()) realm.cancelTransaction();
            Log.e(TAG, "updateJSONStatus: " + ex.getMessage());
            throw ex;
        }
    }

    /**
     * Removes every stored station, favourites included.
     */
    public void deleteAllStations() {
        try {
            if (realm == null) {
                Realm.init(context);
                realm = Realm.getDefaultInstance();
            }

            realm.beginTransaction();

            realm.where(StationRealm.class).findAll().deleteAllFromRealm();

            realm.commitTransaction();
        } catch (Exception ex) {
            if (realm != null && realm.isInTransaction()) realm.cancelTransaction();
            Log.e(TAG, "deleteAllStations: " + ex.getMessage());
        }
    }

    /**
     * True when the stations list is due: none stored, or the last fetch is older than
     * NEXT_STATIONS_REFRESH_DEFAULT.
     */
    public boolean validateTimeStamp() {
        long timeNow = Calendar.getInstance().getTimeInMillis();
        long timeStationsRefresh = SharedPreferencesUtils.getStationRefreshTimestamp(context);

        return getAllStations().isEmpty() || timeNow - timeStationsRefresh > Constants.NEXT_STATIONS_REFRESH_DEFAULT;
    }

    /**
     * True when bikes and slots are due: the last status refresh of the stations list is older
     * than the refresh time in the settings.
     */
    public boolean validateTimeStampOfStationsList(Context ctx) {
        SharedPreferences preferences = ctx.getSharedPreferences(ConstantsMain.StationsBikesAndSlotsSP, Context.MODE_PRIVATE);
        long timeBikesAndSlotsRefresh = preferences.getLong(ConstantsMain.STATION_BIKES_AND_SLOTS_ONLY_REFRESH_TIMESTAMP, 0);
        long timeNow = Calendar.getInstance().getTimeInMillis();

        return timeNow - timeBikesAndSlotsRefresh > SettingsPreferences.getRefreshTime(ctx);
    }

    public void writeStationRefreshBikesAndSlotsOnlyTimeOnSharedPreferences(long time) {
        SharedPreferences preferences = context.getSharedPreferences(ConstantsMain.StationsBikesAndSlotsSP, Context.MODE_PRIVATE);
        preferences.edit().putLong(ConstantsMain.STATION_BIKES_AND_SLOTS_ONLY_REFRESH_TIMESTAMP, time).apply();
    }

    /**
     * Name, address, type and location from one object of the stations list.
     */
    private void setStationData(StationRealm station, JSONObject jsonObject) throws JSONException {
        station.setName(jsonObject.isNull("name") ? "" : jsonObject.getString("name"));
        station.setAddress(jsonObject.isNull("address") ? "" : jsonObject.getString("address"));
        station.setStationType(jsonObject.isNull("stationType") ? "" : jsonObject.getString("stationType"));

        JSONObject jsonLocation = jsonObject.getJSONObject("location");
        LocationRealm location = new LocationRealm();
        location.setLat(jsonLocation.getDouble("lat"));
        location.setLon(jsonLocation.getDouble("lon"));
        station.setLocation(location);
    }

    private StationRealm copyStation(StationRealm record) {
        StationRealm station = new StationRealm();
        station.setId(record.getId());
        station.setName(record.getName());
        station.setAddress(record.getAddress());
        station.setStationType(record.getStationType());
        station.setStatus(record.getStatus());
        station.setBikes(record.getBikes());
        station.setSlots(record.getSlots());
        station.setIcon(record.getIcon());
        station.setFavorite(record.getFavorite());
        station.setDistance(record.getDistance());

        LocationRealm location = new LocationRealm();
        location.setLat(record.getLocation().getLat());
        location.setLon(record.getLocation().getLon());
        station.setLocation(location);
        return station;
    }
}
