/*
 * Reads and writes single values in three private preference files, opened by name on each call;
 * no value is cached in this class. Every setter opens its own editor and applies at once, so
 * values written by separate setters, such as a token and its lifetime, are separate writes, and
 * the caller decides their order. Getters fall back to fixed defaults ("", 0, false, or true for
 * the tutorial flag), so an empty file reads as logged out, never loaded and not yet shown.
 */
package com.jaltatia.ecobici.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.jaltatia.ecobici.BuildConfig;

/**
 * Getters and setters over the ConstantsMain preference keys. Tokens and the login flag live in
 * TokensSP; dialog, tutorial and privacy flags in DialogSP; station data and the stored version code
 * in AppDataSP.
 */
public class SharedPreferencesUtils {

    /**
     * Android hands back the same SharedPreferences object for the same file name within one
     * process, so repeated calls reopen nothing.
     */
    private static SharedPreferences getPreferences(Context c, String file) {
        return c.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    /**
     * A fresh Editor per call; apply() updates the in-memory values at once and writes to disk in
     * the background, so a following get sees the value right away.
     */
    private static SharedPreferences.Editor edit(Context c, String file) {
        return getPreferences(c, file).edit();
    }

    /* ******************************** TOKENS ******************************** */

    public static String getClientCredentialsAccessToken(Context c) {
        // Empty string when no client token was ever saved.
        return getPreferences(c, ConstantsMain.TokensSP).getString(ConstantsMain.CLIENT_CREDENTIALS_ACCESS_TOKEN, "");
    }

    public static void saveClientCredentialsAccessToken(Context c, String token) {
        edit(c, ConstantsMain.TokensSP).putString(ConstantsMain.CLIENT_CREDENTIALS_ACCESS_TOKEN, token).apply();
    }

    /**
     * Lifetime in seconds, as sent by the server.
     */
    public static int getClientCredentialsExpiresIn(Context c) {
        // Zero when nothing was stored, so a missing lifetime gives a token that has no time left.
        return getPreferences(c, ConstantsMain.TokensSP).getInt(ConstantsMain.CLIENT_CREDENTIALS_EXPIRES_IN, 0);
    }

    public static void saveClientCredentialsExpiresIn(Context c, int expiresIn) {
        edit(c, ConstantsMain.TokensSP).putInt(ConstantsMain.CLIENT_CREDENTIALS_EXPIRES_IN, expiresIn).apply();
    }

    /**
     * Time the token was received, in milliseconds.
     */
    public static long getClientCredentialsRefreshTime(Context c) {
        // Zero when never set, i.e. a receive time at the epoch, far in the past.
        return getPreferences(c, ConstantsMain.TokensSP).getLong(ConstantsMain.CLIENT_CREDENTIALS_REFRESH_TIME, 0);
    }

    public static void saveClientCredentialsRefreshTime(Context c, long refreshTime) {
        edit(c, ConstantsMain.TokensSP).putLong(ConstantsMain.CLIENT_CREDENTIALS_REFRESH_TIME, refreshTime).apply();
    }

    public static String getUserAccessToken(Context c) {
        // "" when logged out or never logged in; the account test checks for "" after a failed
        // login and after logout.
        return getPreferences(c, ConstantsMain.TokensSP).getString(ConstantsMain.USER_ACCESS_TOKEN, "");
    }

    public static void saveUserAccessToken(Context c, String token) {
        edit(c, ConstantsMain.TokensSP).putString(ConstantsMain.USER_ACCESS_TOKEN, token).apply();
    }

    public static String getUserRefreshToken(Context c) {
        // Same "" default as the access token.
        return getPreferences(c, ConstantsMain.TokensSP).getString(ConstantsMain.USER_ACCESS_REFRESH_TOKEN, "");
    }

    public static void saveUserRefreshToken(Context c, String token) {
        edit(c, ConstantsMain.TokensSP).putString(ConstantsMain.USER_ACCESS_REFRESH_TOKEN, token).apply();
    }

    /**
     * Lifetime in seconds, as sent by the server.
     */
    public static int getUserTimeExpiresIn(Context c) {
        // The account test reads 3600 here after a successful login.
        return getPreferences(c, ConstantsMain.TokensSP).getInt(ConstantsMain.USER_ACCESS_EXPIRES_IN_TOKEN, 0);
    }

    public static void saveUserTimeExpiresIn(Context c, int expiresIn) {
        edit(c, ConstantsMain.TokensSP).putInt(ConstantsMain.USER_ACCESS_EXPIRES_IN_TOKEN, expiresIn).apply();
    }

    /**
     * Time the user token was saved, in milliseconds.
     */
    public static long getUserRefreshTime(Context c) {
        // An age past the lifetime makes the next use refresh both tokens: the account test moves
        // this 3601 s back against a 3600 s lifetime and then finds new tokens and a receive time
        // within the last minute.
        return getPreferences(c, ConstantsMain.TokensSP).getLong(ConstantsMain.USER_ACCESS_REFRESH_TIME, 0);
    }

    public static void saveUserRefreshTime(Context c, long refreshTime) {
        edit(c, ConstantsMain.TokensSP).putLong(ConstantsMain.USER_ACCESS_REFRESH_TIME, refreshTime).apply();
    }

    public static boolean getUserIsLogged(Context c) {
        // False by default, so a fresh install counts as logged out.
        return getPreferences(c, ConstantsMain.TokensSP).getBoolean(ConstantsMain.IS_LOGGED, false);
    }

    public static void saveIsUserLogged(Context c, boolean isLogged) {
        edit(c, ConstantsMain.TokensSP).putBoolean(ConstantsMain.IS_LOGGED, isLogged).apply();
    }

    /* ******************************** DIALOGS ******************************** */

    public static boolean isPrivacyPolicyShown(Context c) {
        // False until setPrivacyPolicyShown runs.
        return getPreferences(c, ConstantsMain.DialogSP).getBoolean(ConstantsMain.PRIVACY_POLICY_SHOWN, false);
    }

    /**
     * One-way: only true is ever written, and no method here clears the flag.
     */
    public static void setPrivacyPolicyShown(Context c) {
        edit(c, ConstantsMain.DialogSP).putBoolean(ConstantsMain.PRIVACY_POLICY_SHOWN, true).apply();
    }

    public static boolean getBackLocationPopUpShowed(Context c) {
        // Default false, so the pop-up counts as not yet shown.
        return getPreferences(c, ConstantsMain.DialogSP).getBoolean(ConstantsMain.POP_UP_SHOWED, false);
    }

    public static void saveBackLocationPopUpShowed(Context c, boolean showed) {
        edit(c, ConstantsMain.DialogSP).putBoolean(ConstantsMain.POP_UP_SHOWED, showed).apply();
    }

    /**
     * False once the user asked not to see the tutorial dialog again.
     */
    public static boolean getShowDialog(Context c) {
        // Default true, so the tutorial is offered until false is saved.
        return getPreferences(c, ConstantsMain.DialogSP).getBoolean(ConstantsMain.SHOWDIALOG, true);
    }

    public static void saveShowDialog(Context c, boolean show) {
        edit(c, ConstantsMain.DialogSP).putBoolean(ConstantsMain.SHOWDIALOG, show).apply();
    }

    /**
     * Number of times the tutorial dialog was shown.
     */
    public static int getCountDialog(Context c) {
        // Zero on a fresh install; callers write back the updated number through saveCountDialog.
        return getPreferences(c, ConstantsMain.DialogSP).getInt(ConstantsMain.COUNTDIALOG, 0);
    }

    public static void saveCountDialog(Context c, int count) {
        edit(c, ConstantsMain.DialogSP).putInt(ConstantsMain.COUNTDIALOG, count).apply();
    }

    /**
     * Date ("yyyy-MM-dd") the tutorial dialog was last shown, "" if never.
     */
    public static String getCurrentDateDialog(Context c) {
        // An empty string means the dialog was never shown, not a date.
        return getPreferences(c, ConstantsMain.DialogSP).getString(ConstantsMain.CURRENTDATEDIALOG, "");
    }

    public static void saveCurrentDateDialog(Context c, String date) {
        edit(c, ConstantsMain.DialogSP).putString(ConstantsMain.CURRENTDATEDIALOG, date).apply();
    }

    /* ******************************** APP DATA ******************************** */

    public static long getStationRefreshTimestamp(Context c) {
        // Zero when stations were never refreshed, which reads as the oldest possible refresh.
        return getPreferences(c, ConstantsMain.AppDataSP).getLong(ConstantsMain.STATION_REFRESH_TIMESTAMP, 0);
    }

    public static void saveStationRefreshTimestamp(Context c, long timestamp) {
        edit(c, ConstantsMain.AppDataSP).putLong(ConstantsMain.STATION_REFRESH_TIMESTAMP, timestamp).apply();
    }

    /**
     * Latitude of the station the map must centre on, "" when none.
     */
    public static String getStationLat(Context c) {
        // Coordinates are kept as strings, so an empty string stands for "no target" and callers
        // must check it before parsing.
        return getPreferences(c, ConstantsMain.AppDataSP).getString(ConstantsMain.STATION_LAT, "");
    }

    public static void saveStationLat(Context c, String lat) {
        edit(c, ConstantsMain.AppDataSP).putString(ConstantsMain.STATION_LAT, lat).apply();
    }

    public static String getStationLon(Context c) {
        // Same "" default as the latitude; the pair is written by separate setters.
        return getPreferences(c, ConstantsMain.AppDataSP).getString(ConstantsMain.STATION_LON, "");
    }

    public static void saveStationLon(Context c, String lon) {
        edit(c, ConstantsMain.AppDataSP).putString(ConstantsMain.STATION_LON, lon).apply();
    }

    public static void saveStationCenterName(Context c, String name) {
        // Written here but read by no getter in this class.
        edit(c, ConstantsMain.AppDataSP).putString(ConstantsMain.STATION_CENTER_NAME, name).apply();
    }

    /**
     * Latitude of the public transport stop the map must centre on, "" when none.
     */
    public static String getPublicTransportLatitude(Context c) {
        // Kept as a string like the station latitude, with the same "" meaning none.
        return getPreferences(c, ConstantsMain.AppDataSP).getString(ConstantsMain.PUB_TRANSPORT_LAT, "");
    }

    public static void savePublicTransportLatitude(Context c, String lat) {
        edit(c, ConstantsMain.AppDataSP).putString(ConstantsMain.PUB_TRANSPORT_LAT, lat).apply();
    }

    public static String getPublicTransportLongitude(Context c) {
        // Read together with the latitude; each is empty when no stop is set.
        return getPreferences(c, ConstantsMain.AppDataSP).getString(ConstantsMain.PUB_TRANSPORT_LON, "");
    }

    public static void savePublicTransportLongitude(Context c, String lon) {
        edit(c, ConstantsMain.AppDataSP).putString(ConstantsMain.PUB_TRANSPORT_LON, lon).apply();
    }

    public static void saveRecordsLoaded(Context c, boolean loaded) {
        // Only a setter exists here; nothing in this class reads the flag back.
        edit(c, ConstantsMain.AppDataSP).putBoolean(ConstantsMain.RECORDS_LOADED, loaded).apply();
    }

    public static void saveStoredVersionCode(Context c, int versionCode) {
        // Saving the current build's code ends the "updated" state reported by
        // getHasApplicationBeenUpdated.
        edit(c, ConstantsMain.AppDataSP).putInt(ConstantsMain.STORED_VERSION_CODE, versionCode).apply();
    }

    /**
     * True while the stored version code differs from this build's, i.e. until the reset after an
     * update saves the new code. Nothing stored counts as this build (a fresh install is no update).
     */
    public static boolean getHasApplicationBeenUpdated(Context c) {
        // The default equals the current code, so a missing key gives false. Example: stored 41
        // and build 42 gives true; after saveStoredVersionCode(c, 42) it gives false.
        return getPreferences(c, ConstantsMain.AppDataSP).getInt(ConstantsMain.STORED_VERSION_CODE, BuildConfig.VERSION_CODE) != BuildConfig.VERSION_CODE;
    }
}
