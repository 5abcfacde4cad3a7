package com.jaltatia.ecobici.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.jaltatia.ecobici.R;

/**
 * User settings, kept in the ConstantsMain.SettingsSP preferences file.
 */
public class SettingsPreferences {

    private static final String REFRESH_TIME = "REFRESH_TIME";
    private static final String DISTANCE_UNITS = "DISTANCE_UNITS";
    private static final String START_UP_SCREEN = "START_UP_SCREEN";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(ConstantsMain.SettingsSP, Context.MODE_PRIVATE);
    }

    /**
     * Time between two station status refreshes, in milliseconds.
     */
    public static long getRefreshTime(Context context) {
        return getPreferences(context).getLong(REFRESH_TIME, ConstantsMain.STATUS_REFRESH_TIME);
    }

    /**
     * "METERS" or "MILES".
     */
    public static String getDistanceUnits(Context context) {
        return getPreferences(context).getString(DISTANCE_UNITS, "METERS");
    }

    /**
     * Drawer item id of the screen shown when the app starts; the map by default.
     */
    public static int getStartUpScreen(Context context) {
        return getPreferences(context).getInt(START_UP_SCREEN, R.id.nav_map);
    }
}
