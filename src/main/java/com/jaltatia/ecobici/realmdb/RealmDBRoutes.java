/*
 * Keeps recorded routes in the default Realm and builds summaries and lists from them. A period
 * value limits queries to the current week or month of the current year, or takes every route;
 * summaries total distance, calories, time and CO saved, and lists can be narrowed to favorites.
 * addRoute gives each new row the next id and sets its date header flag, and deleteRoute restores
 * the header for that date inside the same transaction. Readers return unmanaged copies that
 * outlive the Realm, and every method cancels and logs on failure instead of throwing.
 */
package com.jaltatia.ecobici.realmdb;

import android.content.Context;
import android.util.Log;

import com.jaltatia.ecobici.modelrealm.RouteRealm;
import com.jaltatia.ecobici.modelrealm.RouteTotalRealm;
import com.jaltatia.ecobici.util.MixUtils;
import com.jaltatia.ecobici.util.SettingsPreferences;
import com.jaltatia.ecobici.util.ConstantsMain;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.exceptions.RealmMigrationNeededException;

import java.text.DecimalFormat;
import java.util.Calendar;

public class RealmDBRoutes {
    /**
     * Shared by all methods and opened lazily when null; close does not reset it.
     */
    Realm realm = null;
    private final long DAY_IN_MILLIS = 86400400;
    private static final String TAG = "RealmDBRoutes";
    Context context;

    /**
     * On a needed migration the Realm file is deleted instead and realm stays null, so the next
     * method call opens a fresh, empty file.
     */
    public RealmDBRoutes(Context ctx) {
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
     * TOTAL_ROUTES_WEEK and TOTAL_ROUTES_MONTH limit the totals to the current week or month of
     * the current year; any other value takes every route. Returns null only if an error comes
     * before the result object is built; a later error returns it partly filled.
     */
    public RouteTotalRealm findTotalRoutes(int period) {
        RouteTotalRealm rTotal = null;
        try {
            if (realm == null) {
                Realm.init(context);
                realm = Realm.getDefaultInstance();
            }

            if (realm != null) {
                Calendar c = Calendar.getInstance();
                Integer year = c.get(Calendar.YEAR);
                Number currentTotal = 0;
                Number currentTotalDistance = 0;
                Number currentTotalCal = 0;
                Number currentTotalTime = null;
                Number currentTotalCO = 0;

                realm.beginTransaction();

                RealmResults<RouteRealm> resultados;

                switch (period) {
                    case ConstantsMain.TOTAL_ROUTES_WEEK:
                        // WEEK_OF_YEAR follows the default locale's week rules, so stored week
                        // values match only if computed the same way.
                        Integer week = c.get(Calendar.WEEK_OF_YEAR);
                        resultados = realm.where(RouteRealm.class).equalTo("week", week).equalTo("year", year).findAll();
                        break;
                    case ConstantsMain.TOTAL_ROUTES_MONTH:
                        // Calendar.MONTH counts January as 0, so rows match only if their month
                        // field uses the same zero-based count.
                        Integer month = c.get(Calendar.MONTH);
                        resultados = realm.where(RouteRealm.class).equalTo("month", month).equalTo("year", year).findAll();
                        break;
                    default:
                        resultados = realm.where(RouteRealm.class).findAll();
                        break;
                }

                rTotal = new RouteTotalRealm();

                // findAll does not return null; with no rows every sum is 0 and size is 0, giving
                // zero totals.
                if (resultados != null) {
                    currentTotalDistance = resultados.sum("distance");
                    currentTotal = resultados.size();
                    currentTotalCal = resultados.sum("calories");
                    currentTotalTime = resultados.sum("time");
                    currentTotalCO = resultados.sum("coSaved");

                    rTotal.setTotalDistance(currentTotalDistance.doubleValue());
                    rTotal.setTotalRoutes(currentTotal.intValue());
                    // Keeps at most two decimals with half-even rounding: 123.456 becomes "123.46
                    // cal" and 80 becomes "80 cal".
                    rTotal.setTotalCalories(new DecimalFormat("###.##").format(currentTotalCal) + " cal");
                    rTotal.setTotalTime(MixUtils.formatTime(currentTotalTime.longValue()));


                    // Any distance-unit setting other than METERS gets the imperial CO2 text.
                    if (SettingsPreferences.getDistanceUnits(context).equals("METERS")) {
                        rTotal.setTotalCOSaved(MixUtils.getCO2SavedString(currentTotalCO.doubleValue()));
                    } else {
                        rTotal.setTotalCOSaved(MixUtils.formatCO2SavedToImperial(currentTotalCO.doubleValue()));
                    }
                }

                realm.commitTransaction();
            }
        } catch (Exception ex) {
            if (realm != null && realm.isInTransaction()) realm.cancelTransaction();
            Log.e(TAG, "getTotalRoutes: " + ex.getMessage());
        }
        return rTotal;
    }

    /**
     * Removes every route in one transaction; on failure none is removed.
     */
    public void deleteRoutes() {
        try {
            if(realm == null){
                Realm.init(context);
                realm = Realm.getDefaultInstance();
            }

            realm.beginTransaction();

            RealmResults<RouteRealm> result = realm.where(RouteRealm.class).findAll();

            // Delete all matches
            result.deleteAllFromRealm();

            realm.commitTransaction();
        } catch (Exception ex) {
            if (realm != null && realm.isInTransaction()) realm.cancelTransaction();
            Log.e(TAG, "deleteAllRoutes: " + ex.getMessage());
        }
    }

    /**
     * Copies favorites (favorite equal to 1) for the same periods as findTotalRoutes into
     * unmanaged objects, so the list stays valid after close; an error part-way returns the routes
     * copied so far.
     */
    public RealmList<RouteRealm> findFavorites(int period) {
        RealmList<RouteRealm> listRoutes = new RealmList<>();

        try {
            if (realm == null) {
                Realm.init(context);
                realm = Realm.getDefaultInstance();
            }

            if (realm != null) {
                realm.beginTransaction();

                RealmResults<RouteRealm> routesRealm;

                Calendar c = Calendar.getInstance();
                Integer year = c.get(Calendar.YEAR);

                switch (period) {
                    case ConstantsMain.TOTAL_ROUTES_WEEK:
                        Integer week = c.get(Calendar.WEEK_OF_YEAR);
                        routesRealm = realm.where(RouteRealm.class).equalTo("week", week).equalTo("year", year).equalTo("favorite", 1).findAll();
                        break;
                    case ConstantsMain.TOTAL_ROUTES_MONTH:
                        Integer month = c.get(Calendar.MONTH);
                        routesRealm = realm.where(RouteRealm.class).equalTo("month", month).equalTo("year", year).equalTo("favorite", 1).findAll();
                        break;
                    default:
                        routesRealm = realm.where(RouteRealm.class).equalTo("favorite", 1).findAll();
                        break;
                }

                // Field-by-field copy: a field added to RouteRealm must also be copied here, in
                // findRoutes and in findRoute, or the copies lose it.
                for (RouteRealm record : routesRealm) {
                    RouteRealm rRealm = new RouteRealm();
                    rRealm.setId(record.getId());
                    rRealm.setCalories(record.getCalories());
                    rRealm.setCoSaved(record.getCoSaved());
                    rRealm.setDate(record.getDate());
                    rRealm.setDay(record.getDay());
                    rRealm.setDistance(record.getDistance());
                    rRealm.setFavorite(record.getFavorite());
                    rRealm.setFavoriteName(record.getFavoriteName());
                    rRealm.setHeader(record.getHeader());
                    rRealm.setMonth(record.getMonth());
                    rRealm.setPath(record.getPath());
                    rRealm.setSpeedAv(record.getSpeedAv());
                    rRealm.setSpeedMax(record.getSpeedMax());
                    rRealm.setTime(record.getTime());
                    rRealm.setTimeStamp(record.getTimeStamp());
                    rRealm.setWeek(record.getWeek());
                    rRealm.setYear(record.getYear());
                    rRealm.setBikeType(record.getBikeType());
                    listRoutes.add(rRealm);
                }

                realm.commitTransaction();
            }
        } catch (Exception ex) {
            if (realm != null && realm.isInTransaction()) realm.cancelTransaction();
            Log.e(TAG, "RealmDBRoutes: " + ex.getMessage());
        }

        return listRoutes;
    }

    /**
     * Same periods and copying as findFavorites, without the favorite filter.
     */
    public RealmList<RouteRealm> findRoutes(int period) {
        RealmList<RouteRealm> listRoutes = new RealmList<>();

        try {
            if (realm == null) {
                Realm.init(context);
                realm = Realm.getDefaultInstance();
            }

            realm.beginTransaction();

            Calendar c = Calendar.getInstance();
            RealmResults<RouteRealm> routesRealm;
            Integer year = c.get(Calendar.YEAR);

            switch (period) {
                case ConstantsMain.TOTAL_ROUTES_WEEK:
                    Integer week = c.get(Calendar.WEEK_OF_YEAR);
                    routesRealm = realm.where(RouteRealm.class).equalTo("week", week).equalTo("year", year).findAll();
                    break;
                case ConstantsMain.TOTAL_ROUTES_MONTH:
                    Integer month = c.get(Calendar.MONTH);
                    routesRealm = realm.where(RouteRealm.class).equalTo("month", month).equalTo("year", year).findAll();
                    break;
                default:
                    routesRealm = realm.where(RouteRealm.class).findAll();
                    break;
            }

            for (RouteRealm record : routesRealm) {
                RouteRealm rRealm = new RouteRealm();
                rRealm.setId(record.getId());
                rRealm.setCalories(record.getCalories());
                rRealm.setCoSaved(record.getCoSaved());
                rRealm.setDate(record.getDate());
                rRealm.setDay(record.getDay());
                rRealm.setDistance(record.getDistance());
                rRealm.setFavorite(record.getFavorite());
                rRealm.setFavoriteName(record.getFavoriteName());
                rRealm.setHeader(record.getHeader());
                rRealm.setMonth(record.getMonth());
                rRealm.setPath(record.getPath());
                rRealm.setSpeedAv(record.getSpeedAv());
                rRealm.setSpeedMax(record.getSpeedMax());
                rRealm.setTime(record.getTime());
                rRealm.setTimeStamp(record.getTimeStamp());
                rRealm.setWeek(record.getWeek());
                rRealm.setYear(record.getYear());
                rRealm.setBikeType(record.getBikeType());
                listRoutes.add(rRealm);
            }

            realm.commitTransaction();
        } catch (Exception ex) {
            if (realm != null && realm.isInTransaction()) realm.cancelTransaction();
            Log.e(TAG, "RealmDBRoutes: " + ex.getMessage());
        }

        return listRoutes;
    }

    /**
     * Stores a copy of rRoute under a new id and returns that id, or 0 if the write fails. The new
     * row is the header for its date only if no stored route has that date yet. A null
     * favoriteName is stored as "".
     */
    public int addRoute(RouteRealm rRoute) {
        // Ids start at 1, so 0 can only mean failure.
        int id = 0;
        try {
            if (realm == null) {
                Realm.init(context);
                realm = Realm.getDefaultInstance();
            }

            realm.beginTransaction();

            RouteRealm rr = new RouteRealm();

            // Next id is the current max plus one: max 7 gives 8, and an empty table gives 1.
            id = realm.where(RouteRealm.class).max("id") == null ? 1 : realm.where(RouteRealm.class).max("id").intValue() + 1;
            rr.setId(id);
            rr.setCalories(rRoute.getCalories());
            rr.setCoSaved(rRoute.getCoSaved());
            rr.setDate(rRoute.getDate());
            rr.setDay(rRoute.getDay());
            rr.setDistance(rRoute.getDistance());
            rr.setFavorite(rRoute.getFavorite());
            rr.setFavoriteName(rRoute.getFavoriteName() != null ? rRoute.getFavoriteName() : "");
            // The list shows the routes in stored order, oldest first, so the first route of a
            // date keeps the header and later ones of that date get none.
            rr.setHeader(realm.where(RouteRealm.class).equalTo("date", rRoute.getDate()).findFirst() == null ? 1 : 0);
            rr.setMonth(rRoute.getMonth());
            rr.setPath(rRoute.getPath());
            rr.setSpeedAv(rRoute.getSpeedAv());
            rr.setSpeedMax(rRoute.getSpeedMax());
            rr.setTime(rRoute.getTime());
            rr.setTimeStamp(rRoute.getTimeStamp());
            rr.setWeek(rRoute.getWeek());
            rr.setYear(rRoute.getYear());
            rr.setBikeType(rRoute.getBikeType());

            // Stores a managed copy; rr and rRoute stay unmanaged.
            realm.copyToRealm(rr);

            realm.commitTransaction();
        } catch (Exception ex) {
            if (realm != null && realm.isInTransaction()) realm.cancelTransaction();
            Log.e(TAG, "RealmDBRoutes: " + ex.getMessage());
            // Nothing was stored.
            id = 0;
        }
        return id;
    }

    /**
     * Sets header = 1 on the first remaining route with that date, in stored order. The caller
     * must already hold an open write transaction.
     */
    private void updateFirstHeader(String date) {
        try {
            if(realm == null){
                Realm.init(context);
                realm = Realm.getDefaultInstance();
            }

            RealmResults<RouteRealm> result = realm.where(RouteRealm.class).equalTo("date", date).findAll();
            result.sort("date");
            // Runs at most once: zero times when no route of that date remains, so nothing
            // changes, otherwise only for the first result.
            for (int l = 0; l < Math.min(1, result.size()); l++) {
                // Setting a field on a managed row inside the caller's transaction updates the
                // stored row directly.
                result.get(l).setHeader(1);
                // Update all
                realm.copyToRealmOrUpdate(result);
            }
        } catch (Exception ex) {
            // Cancelling here aborts the caller's transaction too, so in deleteRoute the deletion
            // is rolled back.
            if (realm != null && realm.isInTransaction()) realm.cancelTransaction();
            Log.e(TAG, "updateFirstHeader: " + ex.getMessage());
        }
    }

    /**
     * Deletion and header update share one transaction, so they commit together; date should be
     * the deleted route's date. An unknown id makes findFirst return null, the delete throws
     * inside the try, and nothing changes.
     */
    public void deleteRoute(int id, String date) {
        try {
            if(realm == null){
                Realm.init(context);
                realm = Realm.getDefaultInstance();
            }

            realm.beginTransaction();
            RouteRealm r = realm.where(RouteRealm.class).equalTo("id", id).findFirst();
            r.deleteFromRealm();

            updateFirstHeader(date);

            realm.commitTransaction();
        } catch (Exception ex) {
            if (realm != null && realm.isInTransaction()) realm.cancelTransaction();
            Log.e(TAG, "RealmDBRoutes: " + ex.getMessage());
        }
    }

    /**
     * If no row has that id, the blank object created before the failing read is returned, not
     * null; null comes back only when opening the Realm or starting the transaction fails.
     */
    public RouteRealm findRoute(int id) {
        RouteRealm rRealm = null;
        try {
            if(realm == null){
                Realm.init(context);
                realm = Realm.getDefaultInstance();
            }

            realm.beginTransaction();

            RouteRealm rRemote = realm.where(RouteRealm.class).equalTo("id", id).findFirst();
            rRealm = new RouteRealm();
            rRealm.setId(rRemote.getId());
            rRealm.setYear(rRemote.getYear());
            rRealm.setWeek(rRemote.getWeek());
            rRealm.setTimeStamp(rRemote.getTimeStamp());
            rRealm.setCalories(rRemote.getCalories());
            rRealm.setCoSaved(rRemote.getCoSaved());
            rRealm.setDate(rRemote.getDate());
            rRealm.setDay(rRemote.getDay());
            rRealm.setMonth(rRemote.getMonth());
            rRealm.setPath(rRemote.getPath());
            rRealm.setSpeedAv(rRemote.getSpeedAv());
            rRealm.setSpeedMax(rRemote.getSpeedMax());
            rRealm.setTime(rRemote.getTime());
            rRealm.setDistance(rRemote.getDistance());
            rRealm.setFavorite(rRemote.getFavorite());
            rRealm.setFavoriteName(rRemote.getFavoriteName());
            rRealm.setHeader(rRemote.getHeader());
            rRealm.setBikeType(rRemote.getBikeType());

            realm.commitTransaction();
        } catch (Exception ex) {
            if (realm != null && realm.isInTransaction()) realm.cancelTransaction();
            Log.e(TAG, "findRoute: " + ex.getMessage());
        }

        return rRealm;
    }

    /**
     * An unknown id throws inside the try and cancels the transaction, so nothing is marked.
     */
    public void addFavorite(int id, String name) {
        try {
            if(realm == null){
                Realm.init(context);
                realm = Realm.getDefaultInstance();
            }

            realm.beginTransaction();

            RouteRealm rr = realm.where(RouteRealm.class).equalTo("id", id).findFirst();
            rr.setFavorite(1);
            rr.setFavoriteName(name);

            realm.commitTransaction();
        } catch (Exception ex) {
            if (realm != null && realm.isInTransaction()) realm.cancelTransaction();
            Log.e(TAG, ex.getMessage());
        }
    }

    /**
     * Clears only the flag; the favorite name stays stored, while findFavorites no longer returns
     * the route.
     */
    public void deleteFavorite(int id) {
        try {
            if(realm == null){
                Realm.init(context);
                realm = Realm.getDefaultInstance();
            }

            realm.beginTransaction();

            RouteRealm rr = realm.where(RouteRealm.class).equalTo("id", id).findFirst();
            rr.setFavorite(0);

            realm.commitTransaction();
        } catch (Exception ex) {
            if (realm != null && realm.isInTransaction()) realm.cancelTransaction();
            Log.e(TAG, ex.getMessage());
        }
    }

    /**
     * The reference is kept after closing, so later calls on this instance fail and are only
     * logged rather than reopening the Realm.
     */
    public void close() {
        if (realm != null) {
            realm.close();
        }
    }
}
