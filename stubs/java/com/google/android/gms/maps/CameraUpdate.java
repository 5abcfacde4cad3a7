package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * Stand-in for Google Play services maps' CameraUpdate: a change that GoogleMap applies to its
 * current CameraPosition (made by CameraUpdateFactory).
 */
public final class CameraUpdate {

    interface Change {
        CameraPosition apply(CameraPosition current);
    }

    final Change change;

    CameraUpdate(Change change) {
        this.change = change;
    }
}
