/*
 * Chooses the map marker for a station or a CAC entry. Stations of type "BIKE" and "BIKE,TPV" get
 * a bundled drawable whose colour follows either the count of available bikes or of free slots,
 * depending on the mode string, and a closed station gets the black variant. CAC icons are decoded
 * from files unpacked into the app's private directory. When no icon was chosen, the blank station
 * drawable is used; an exception is logged and skips that fallback, so null can be returned.
 */
package com.jaltatia.ecobici.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.modelrealm.CacRealm;
import com.jaltatia.ecobici.modelrealm.StationRealm;

import java.io.File;

public class Utils {

    /**
     * The station type is compared exactly against "BIKE", "BIKE,TPV" and "CAC". Any other type,
     * or a mode other than "BIKE" or "SLOT", leaves icon null and ends at the blank fallback.
     */
    public static BitmapDescriptor selectIcon(StationRealm station, String mode, Context context) {

        BitmapDescriptor icon = null;

        try {
            if (station.getStationType().equals("BIKE")) {
                // A null status counts as open, so the icon then follows availability.
                if (station.getStatus() != null && station.getStatus().equals("CLS")) {
                    icon = BitmapDescriptorFactory.fromResource(R.drawable.station_map_black);
                } else {
                    if (mode.equals("BIKE")) {
                        int bikes = station.getBikes();
                        icon = getIconStation(bikes);
                    } else if (mode.equals("SLOT")) {
                        int slots = station.getSlots();
                        icon = getIconStation(slots);
                    }
                }

            } else if (station.getStationType().equals("BIKE,TPV")) {
                if (station.getStatus() != null && station.getStatus().equals("CLS")) {
                    icon = BitmapDescriptorFactory.fromResource(R.drawable.tpv_black);
                } else {
                    if (mode.equals("BIKE")) {
                        int bikes = station.getBikes();
                        icon = getIconTpv(bikes);
                    } else if (mode.equals("SLOT")) {
                        int slots = station.getSlots();
                        icon = getIconTpv(slots);
                    }
                }

            } else if (station.getStationType().equals("CAC")) {
                // The icon file name comes from the station and is looked up under unzipped/cacs
                // in the directory getDir returns for "filesdir"; a file that is missing or cannot
                // be decoded makes decodeFile return null.
                String path = context.getDir("filesdir", Context.MODE_PRIVATE) + "/unzipped/cacs/" + station.getIcon();
                Bitmap bitmap = BitmapFactory.decodeFile(new File(path).getPath());
                icon = bitmap != null ? BitmapDescriptorFactory.fromBitmap(bitmap) : null;
            }

            if (icon == null) {
                icon = BitmapDescriptorFactory.fromResource(R.drawable.station_blank);
            }

        } catch (Exception e) {
            Log.e("VeloMapFragment", "Error " + e.toString());
        }
        return icon;
    }

    /**
     * Uses the same file lookup and blank fallback as the CAC branch of the station overload.
     */
    public static BitmapDescriptor selectIcon(CacRealm cac, String mode, Context context) {

        BitmapDescriptor icon = null;

        try {
            String path = context.getDir("filesdir", Context.MODE_PRIVATE) + "/unzipped/cacs/" + cac.getIcon();
            Bitmap bitmap = BitmapFactory.decodeFile(new File(path).getPath());
            icon = bitmap != null ? BitmapDescriptorFactory.fromBitmap(bitmap) : null;

            if (icon == null) {
                icon = BitmapDescriptorFactory.fromResource(R.drawable.station_blank);
            }

        } catch (Exception e) {
            Log.e("VeloMapFragment", "Error " + e.toString());
        }
        return icon;
    }

    private static BitmapDescriptor getIconStation(int 	valor ) {

        BitmapDescriptor icon = null;

        // Thresholds: more than 4 is green, exactly 0 is red, and 1 to 4 is orange. A negative
        // count falls through to the last test and is orange too; for example, 3 bikes gives
        // orange.
        if (valor > 4) {
            icon = BitmapDescriptorFactory.fromResource(R.drawable.station_map_green);
        } else if (valor == 0) {
            icon = BitmapDescriptorFactory.fromResource(R.drawable.station_map_red);
        } else if (valor < 5) {
            icon = BitmapDescriptorFactory.fromResource(R.drawable.station_map_orange);
        }

        return icon;
    }

    private static BitmapDescriptor getIconTpv(int 	valor ) {

        BitmapDescriptor icon = null;

        // Uses the same thresholds as getIconStation, with the drawables for bike-plus-terminal
        // stations.
        if (valor > 4) {
            icon = BitmapDescriptorFactory.fromResource(R.drawable.tpv_green);
        } else if (valor == 0) {
            icon = BitmapDescriptorFactory.fromResource(R.drawable.tpv_red);
        } else if (valor < 5) {
            icon = BitmapDescriptorFactory.fromResource(R.drawable.tpv_orange);
        }

        return icon;
    }
}
