package com.jaltatia.ecobici.model;

import android.content.Context;

/**
 * Created by the stations list when no stations are stored (LoadAllStationsAsync, which nothing
 * starts); the code shows nothing more for it to do.
 */
public class StationController {

    private Context context;

    public StationController(Context context) {
        this.context = context;
    }
}
